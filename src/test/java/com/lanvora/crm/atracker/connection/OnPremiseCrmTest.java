package com.lanvora.crm.atracker.connection;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.CallLog;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.lanvora.crm.atracker.Device;
import com.lanvora.crm.atracker.R;
import com.lanvora.crm.atracker.StandIn;
import com.lanvora.crm.atracker.StartApp;
import com.lanvora.crm.atracker.db.tables.PhoneActivityTable;
import com.lanvora.crm.atracker.miscellaneous.Preferences;
import com.lanvora.crm.atracker.provider.PendingActivitiesProvider;
import com.lanvora.crm.atracker.service.PendingActivitiesService;
import com.lanvora.crm.atracker.ui.activity.MainActivity;
import com.lanvora.crm.atracker.ui.fragment.CreateCrmFragment;
import com.lanvora.crm.atracker.ui.fragment.FindRelatedObjectFragment;
import com.lanvora.crm.atracker.ui.fragment.LoginFragment;
import com.lanvora.crm.atracker.ui.fragment.PendingActivitiesFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J3, J9, J10, J11 from the start against the stand-in CRM's plain port (on-premise, SOAP 2011). */
@RunWith(RobolectricTestRunner.class)
public class OnPremiseCrmTest {

    private static final String RAVI = "db69c661-2320-4bf7-88f0-f6c392a60148";

    @Before
    public void setUp() throws Exception {
        StandIn.start();
        StandIn.get("/standin/reset");
        Device.prepare();
    }

    @After
    public void tearDown() throws Exception {
        StandIn.start();
    }

    private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(what, condition.getAsBoolean());
    }

    private static Fragment top(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.activity_content);
    }

    private static View row(RecyclerView list, int position) {
        int size = View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY);
        list.measure(size, size);
        list.layout(0, 0, 1000, 1000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static void layOut(View list) {
        int size = View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY);
        list.requestLayout();
        list.measure(size, size);
        list.layout(0, 0, 1000, 1000);
    }

    /** The found record's row: its group opened, the list laid out. */
    private static View foundRow(ExpandableListView list) {
        list.expandGroup(0);
        layOut(list);
        return list.getChildAt(1);
    }

    private static void setNetwork(boolean connected) {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /** From the start: other CRM, drawer Login, on-premise in the connection settings, the form filled in, Connect. */
    private static MainActivity connect(String url, String user, String password) {
        Activity preConfig = StartApp.launch();
        preConfig.findViewById(R.id.preconfig_other_crm).performClick();
        MainActivity main = (MainActivity) StartApp.start(shadowOf(preConfig).getNextStartedActivity());
        main.onDrawerItemClick(main.findViewById(R.id.drawer_item_login));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(top(main) instanceof LoginFragment);
        top(main).onOptionsItemSelected(new RoboMenuItem(R.id.menu_settings));
        AlertDialog settings = (AlertDialog) ShadowDialog.getLatestDialog();
        settings.findViewById(R.id.crm_onpremise_option).performClick();
        settings.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) main.findViewById(R.id.url_edit)).setText(url);
        ((EditText) main.findViewById(R.id.username_edit)).setText(user);
        ((EditText) main.findViewById(R.id.password_edit)).setText(password);
        main.findViewById(R.id.connect_btn).performClick();
        return main;
    }

    private static MainActivity login(String organization, String user) throws InterruptedException {
        MainActivity main = connect(StandIn.URL, user, "pass@word1");
        waitFor("organization picker", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.list_organizations) != null);
        RecyclerView list = ShadowDialog.getLatestDialog().findViewById(R.id.list_organizations);
        assertEquals(2, list.getAdapter().getItemCount());
        for (int i = 0; i < 2; i++) {
            if (((TextView) row(list, i).findViewById(R.id.txt_name)).getText().toString().equals(organization)) {
                row(list, i).performClick();
            }
        }
        waitFor("connected", () -> Preferences.getConnectionState() == Preferences.ConnectionState.SUCCESS);
        return main;
    }

    /** A call from Ann Lee's number 3 min 5 s long in the phone's call log, then logged in to Contoso, then its row tapped. */
    private static MainActivity trackCall(String user) throws InterruptedException {
        ContentValues call = new ContentValues();
        call.put(CallLog.Calls.NUMBER, "+1 555 010 2233");
        call.put(CallLog.Calls.TYPE, CallLog.Calls.INCOMING_TYPE);
        call.put(CallLog.Calls.DATE, System.currentTimeMillis() - 600_000);
        call.put(CallLog.Calls.DURATION, 185);
        RuntimeEnvironment.getApplication().getContentResolver().insert(CallLog.Calls.CONTENT_URI, call);
        MainActivity main = login("Contoso Ltd", user);
        main.onDrawerItemClick(main.findViewById(R.id.drawer_item_call_log));
        RecyclerView log = main.findViewById(R.id.log_list);
        waitFor("call log row", () -> log.getAdapter() != null && log.getAdapter().getItemCount() == 1);
        row(log, 0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(top(main) instanceof CreateCrmFragment);
        assertFalse("trial expired dialog", ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Call from +1 555 010 2233", ((EditText) main.findViewById(R.id.subject)).getText().toString());
        return main;
    }

    /** Searches in the participant screen; answers the groups found, e.g. "Contacts (1): Ann Lee". */
    private static List<String> search(MainActivity main, String text) throws InterruptedException {
        ((EditText) main.findViewById(R.id.find_object_edit_text)).setText(text);
        main.findViewById(R.id.find_object_button).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        waitFor("search done", () -> !progress.isShowing());
        ExpandableListAdapter adapter = ((ExpandableListView) main.findViewById(R.id.list_view)).getExpandableListAdapter();
        List<String> groups = new ArrayList<>();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            StringBuilder names = new StringBuilder(((Map<?, ?>) adapter.getGroup(g)).get("groupName") + ":");
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                Map<?, ?> child = (Map<?, ?>) adapter.getChild(g, c);
                names.append(' ').append(child.containsKey("fullname") ? child.get("fullname") : child.get("name"));
            }
            groups.add(names.toString());
        }
        return groups;
    }

    private static void save(MainActivity main) {
        top(main).onOptionsItemSelected(new RoboMenuItem(R.id.save));
    }

    @Test
    public void logsInToOnPremiseCrm() throws Exception {
        MainActivity main = login("Fabrikam Inc", "CONTOSO\\dana");
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("fabrikam", ((TextView) main.findViewById(R.id.drawer_name)).getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.drawer_item_logout).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.drawer_item_login).getVisibility());
    }

    @Test
    public void loginIssuesDialogOnWrongUrlPasswordOrStoppedServer() throws Exception {
        MainActivity main = connect("http://nowhere.invalid", "CONTOSO\\dana", "pass@word1");
        waitFor("login issues (wrong URL)", () -> ShadowDialog.getLatestDialog().findViewById(R.id.open_connection_settings_dialog) != null);
        ShadowDialog.getLatestDialog().dismiss();
        ((EditText) main.findViewById(R.id.url_edit)).setText(StandIn.URL);
        ((EditText) main.findViewById(R.id.username_edit)).setText("CONTOSO\\ravi");
        ((EditText) main.findViewById(R.id.password_edit)).setText("not-the-password");
        main.findViewById(R.id.connect_btn).performClick();
        waitFor("login issues (wrong password)", () -> ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.open_connection_settings_dialog) != null);
        assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.error_text)).getText().toString().startsWith("Authentication failed"));
        assertFalse(Preferences.getConnectionState() == Preferences.ConnectionState.SUCCESS);
        StandIn.stop();
        ShadowDialog.getLatestDialog().dismiss();
        ((EditText) main.findViewById(R.id.url_edit)).setText(StandIn.URL);
        main.findViewById(R.id.connect_btn).performClick();
        waitFor("login issues (server stopped)", () -> ShadowDialog.getLatestDialog().findViewById(R.id.open_connection_settings_dialog) != null);
    }

    @Test
    public void findsParticipantsByNameAndPhone() throws Exception {
        MainActivity main = trackCall("CONTOSO\\dana");
        main.findViewById(R.id.participant_text).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(top(main) instanceof FindRelatedObjectFragment);
        assertEquals("+1 555 010 2233", ((EditText) main.findViewById(R.id.find_object_edit_text)).getText().toString());
        assertEquals(List.of("Contacts (1): Ann Lee"), search(main, "+1 555 010 2233"));
        ExpandableListView list = main.findViewById(R.id.list_view);
        assertEquals("Phone: +1 555 010 2233", ((TextView) foundRow(list).findViewById(R.id.additional_info2)).getText().toString());
        layOut(list);
        assertEquals(List.of("Accounts (1): Fourth Coffee"), search(main, "555 020 2000"));
        // an account has a phone only: no second line left from the contact's row
        View account = foundRow(list);
        assertEquals("Phone: +1 555 020 2000", ((TextView) account.findViewById(R.id.additional_info1)).getText().toString());
        assertEquals(View.GONE, account.findViewById(R.id.additional_info2).getVisibility());
        assertEquals(List.of("Leads (1): Erin Park"), search(main, "Erin"));
        assertEquals(List.of("Users (1): Ravi Menon"), search(main, "Ravi"));

        // once a search has done its work off the UI thread, and until the list is told: the adapter still
        // holds what the list shows (the list checks this at layout)
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ((EditText) main.findViewById(R.id.find_object_edit_text)).setText("Nobody");
        main.findViewById(R.id.find_object_button).performClick();
        assertEquals(list.getCount(), list.getExpandableListAdapter().getGroupCount());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, list.getExpandableListAdapter().getGroupCount());
    }

    /** Logged in as a second user, Ravi: the call is his (owner and called party). */
    @Test
    public void tracksCallAsCompletedPhonecall() throws Exception {
        MainActivity main = trackCall("CONTOSO\\ravi");
        main.findViewById(R.id.participant_text).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        search(main, "Ann Lee");
        ExpandableListView list = main.findViewById(R.id.list_view);
        list.expandGroup(0);
        list.performItemClick(null, 1, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Ann Lee", ((TextView) main.findViewById(R.id.participant_text)).getText().toString());
        ((EditText) main.findViewById(R.id.description)).setText("Asked for a quote");
        main.findViewById(R.id.is_make_completed).performClick();
        save(main);
        waitFor("back on the call log", () -> !(top(main) instanceof CreateCrmFragment));
        String calls = StandIn.get("/standin/records?entity=phonecall");
        assertTrue(calls, calls.contains("\"subject\":\"Call from +1 555 010 2233\""));
        assertTrue(calls, calls.contains("Asked for a quote"));
        assertTrue(calls, calls.contains("\"directioncode\":false"));
        assertTrue(calls, calls.contains("\"actualdurationminutes\":3"));
        assertTrue(calls, calls.contains("\"statecode\":1"));
        assertTrue(calls, calls.contains("\"logicalname\":\"contact\"") && calls.contains("{\"id\":\"" + RAVI + "\",\"logicalname\":\"systemuser\"}"));
        assertTrue(calls, calls.contains("\"ownerid\":\"" + RAVI + "\""));
    }

    @Test
    public void failedTrackingIsErrorOnlineAndPendingOffline() throws Exception {
        MainActivity main = trackCall("CONTOSO\\dana");
        StandIn.stop();
        save(main);
        waitFor("error dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        assertTrue(top(main) instanceof CreateCrmFragment);
        setNetwork(false);
        save(main);
        waitFor("stored as pending", () -> !(top(main) instanceof CreateCrmFragment));
        assertEquals(1, PendingActivitiesProvider.getInstance().getPendingActivities(Preferences.getCurrentUserId()).size());
        StandIn.start();
        assertEquals("[]", StandIn.get("/standin/records?entity=phonecall").replaceAll("\\s", ""));
    }

    @Test
    public void pendingScreenSyncsDeletesAndAlarmRetries() throws Exception {
        MainActivity main = trackCall("CONTOSO\\dana");
        setNetwork(false);
        save(main);
        waitFor("stored as pending", () -> !(top(main) instanceof CreateCrmFragment));
        main.onDrawerItemClick(main.findViewById(R.id.drawer_item_pending));
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView pending = main.findViewById(R.id.pendings_list);
        waitFor("pending row", () -> pending.getAdapter().getItemCount() == 1);
        assertEquals("Call from +1 555 010 2233", ((TextView) row(pending, 0).findViewById(R.id.subject)).getText().toString());

        Field callback = ItemTouchHelper.class.getDeclaredField("mCallback");
        callback.setAccessible(true);
        ((ItemTouchHelper.Callback) callback.get(pending.getItemDecorationAt(0)))
                .onSwiped(pending.findViewHolderForAdapterPosition(0), ItemTouchHelper.LEFT);
        waitFor("deleted", () -> pending.getAdapter().getItemCount() == 0);
        waitFor("undo", () -> main.findViewById(R.id.snackbar_action) != null);
        main.findViewById(R.id.snackbar_action).performClick();
        waitFor("restored", () -> pending.getAdapter().getItemCount() == 1);

        // while the server is down the alarm's service notifies about week-old activities
        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        waitFor("alarm", () -> shadowOf(alarms).peekNextScheduledAlarm() != null);
        Intent serviceIntent = shadowOf(shadowOf(alarms).peekNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(PendingActivitiesService.class.getName(), serviceIntent.getComponent().getClassName());
        ContentValues old = new ContentValues();
        old.put(PhoneActivityTable._CREATE_TIME, System.currentTimeMillis() - TimeUnit.DAYS.toMillis(8));
        main.getContentResolver().update(PhoneActivityTable.CONTENT_URI, old, null, null);
        setNetwork(true);
        StandIn.stop();
        NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        Robolectric.buildService(PendingActivitiesService.class, serviceIntent).create().startCommand(0, 1);
        waitFor("notification", () -> shadowOf(notifications).getAllNotifications().size() == 1);
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        MainActivity opened = (MainActivity) StartApp.start(open);
        assertTrue(top(opened) instanceof PendingActivitiesFragment);
        // sync now, and the user leaves the screen before the sync fails (held back until then)
        synchronized (PendingActivitiesProvider.getInstance()) {
            opened.findViewById(R.id.fab).performClick();
            opened.onDrawerItemClick(opened.findViewById(R.id.drawer_item_call_log));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        }
        waitFor("sync failed", () -> opened.getString(R.string.pending_activities_sync_fail).equals(ShadowToast.getTextOfLatestToast()));

        StandIn.start();
        main.findViewById(R.id.fab).performClick();
        waitFor("sent", () -> pending.getAdapter().getItemCount() == 0);
        assertTrue(StandIn.get("/standin/records?entity=phonecall").contains("Call from +1 555 010 2233"));
    }
}
