package com.lanvora.crm.atracker.rules;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.lanvora.crm.atracker.Device;
import com.lanvora.crm.atracker.R;
import com.lanvora.crm.atracker.StandIn;
import com.lanvora.crm.atracker.StartApp;
import com.lanvora.crm.atracker.data.PhoneActivity;
import com.lanvora.crm.atracker.data.PhoneActivityInfo;
import com.lanvora.crm.atracker.data.TrackingRule;
import com.lanvora.crm.atracker.db.manager.SyncDatabaseManager;
import com.lanvora.crm.atracker.listener.IncomingSmsService;
import com.lanvora.crm.atracker.miscellaneous.Preferences;
import com.lanvora.crm.atracker.miscellaneous.TrackingRulesImporter;
import com.lanvora.crm.atracker.miscellaneous.UpgradeDataHelper;
import com.lanvora.crm.atracker.ui.activity.AskDecisionActivity;
import com.lanvora.crm.atracker.ui.activity.MainActivity;
import com.lanvora.crm.atracker.ui.dialog.TrackDecisionDialog;
import com.lanvora.crm.atracker.ui.fragment.CreateCrmFragment;
import com.lanvora.crm.atracker.ui.fragment.GlobalRuleFragment;
import com.lanvora.crm.atracker.ui.fragment.TrackingRulesFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import static com.lanvora.crm.atracker.data.TrackingRule.RuleType.ASK_ME;
import static com.lanvora.crm.atracker.data.TrackingRule.RuleType.DO_NOT_TRACK;
import static com.lanvora.crm.atracker.data.TrackingRule.RuleType.NOT_SPECIFIED;
import static com.lanvora.crm.atracker.data.TrackingRule.RuleType.TRACK_ALL;
import static com.lanvora.crm.atracker.StartApp.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J12 rules screen, J13 global rules, J14 ask decision on an incoming SMS or a logged call, J9's voice note. */
@RunWith(RobolectricTestRunner.class)
public class TrackingRulesTest {

    /**
     * Every contact and message in these tests is keyed on one of these two numbers.
     */
    private static final String ANN = "+15550102233";
    private static final String BOB = "+15550103344";

    private final Context app = RuntimeEnvironment.getApplication();
    private final SyncDatabaseManager db = new SyncDatabaseManager();

    /**
     * Pairs alternate column name and value, and each value is stored as its String.valueOf text;
     * an odd count throws ArrayIndexOutOfBoundsException. idle() after each insert lets the app
     * react before the next step.
     */
    private void put(String uri, Object... pairs) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) {
            values.put((String) pairs[i], String.valueOf(pairs[i + 1]));
        }
        app.getContentResolver().insert(Uri.parse(uri), values);
        idle();
    }

    /** The phone's providers, with two contacts. */
    private void phone() {
        Device.prepare();
        put("content://com.android.contacts/data", "contact_id", 1, "lookup", "ann-key", "display_name", "Ann Lee",
                "mimetype", "vnd.android.cursor.item/name", "number", ANN);
        put("content://com.android.contacts/data", "contact_id", 2, "lookup", "bob-key", "display_name", "Bob Stone",
                "mimetype", "vnd.android.cursor.item/name", "number", BOB);
    }

    private void sms(String from) {
        // Type 1 is an inbox message; the current time keeps it the newest row.
        put("content://sms/inbox", "address", from, "type", 1, "body", "Hello", "date", System.currentTimeMillis());
    }

    private void call(String number) {
        // Type 1 is an incoming call; the 42 s duration only needs to be nonzero.
        put("content://call_log/calls", "number", number, "type", 1, "date", System.currentTimeMillis(), "duration", 42);
    }

    /** Android creating the service the app started. */
    private void startSmsService() {
        // This consumes the next queued service start, so it must follow the start it expects, and
        // no other start may be queued first.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(IncomingSmsService.class.getName(), service.getComponent().getClassName());
        // A started service is only queued, never created, so the test builds and starts it here.
        Robolectric.buildService(IncomingSmsService.class, service).create().startCommand(0, 1);
    }

    /** Lets the main looper and the loaders' background threads run until the condition holds (up to 10 s). */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 100 rounds: 10 s of real sleep for background threads, and 50 s of main-looper
        // time. The final assert fails the test if the condition never held.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The intents of the notifications the app posts for new messages (Android Q+), which the user then clears. */
    private List<Intent> messageNotifications() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Intent> intents = new ArrayList<>();
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            // String.valueOf turns a missing text into "null", so a notification without text
            // never matches.
            if (app.getString(R.string.notification_sms).equals(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)))) {
                intents.add(shadowOf(notification.contentIntent).getSavedIntent());
            }
        }
        // All notifications are cleared, matched or not, so each call sees only those posted since
        // the previous call.
        manager.cancelAll();
        return intents;
    }

    /** The user taps the notification the app posts to ask (Android Q+): the activity it opens, or null. */
    private Activity tapAskNotification() {
        List<Intent> intents = messageNotifications();
        // Only the first matching notification is opened; any others were already cleared by
        // messageNotifications().
        return intents.isEmpty() ? null : StartApp.start(intents.get(0));
    }

    private static AlertDialog shownDialog() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The latest dialog may already be dismissed, so it is checked as still showing before a
        // test uses it.
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static void answer(boolean remember, int button) {
        AlertDialog dialog = shownDialog();
        ((CheckBox) dialog.findViewById(R.id.decision_dialog_remember_check_box)).setChecked(remember);
        dialog.getButton(button).performClick();
        idle();
    }

    private TrackingRule rule(String key) {
        return db.getRuleByLookupKey(Preferences.getCurrentUserId(), key);
    }

    private static View top(MainActivity main) {
        // This throws NullPointerException when no fragment sits in activity_content.
        return main.getSupportFragmentManager().findFragmentById(R.id.activity_content).getView();
    }

    /** The README start, and "other CRM" on the pre-config screen. */
    private static MainActivity start() {
        Activity pre = StartApp.launch();
        pre.findViewById(R.id.preconfig_other_crm).performClick();
        // The pre-config click only queues MainActivity, and StartApp.start runs that intent.
        return (MainActivity) StartApp.start(shadowOf(pre).getNextStartedActivity());
    }

    /** Logs in to the stand-in CRM as a user of one organization. */
    private static MainActivity login() throws Exception {
        StandIn.start();
        MainActivity main = start();
        ((EditText) top(main).findViewById(R.id.url_edit)).setText(StandIn.URL);
        ((EditText) top(main).findViewById(R.id.username_edit)).setText("CONTOSO\\lena");
        ((EditText) top(main).findViewById(R.id.password_edit)).setText("pass@word1");
        top(main).findViewById(R.id.connect_btn).performClick();
        // Polls up to 200 times 100 ms, so 20 s, for the login to succeed.
        for (int i = 0; i < 200 && Preferences.getConnectionState() != Preferences.ConnectionState.SUCCESS; i++) {
            Thread.sleep(100);
            idle();
        }
        assertEquals(Preferences.ConnectionState.SUCCESS, Preferences.getConnectionState());
        return main;
    }

    private static void assertOpensTrackScreen(Intent intent, String number) {
        MainActivity main = (MainActivity) StartApp.start(intent);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.activity_content) instanceof CreateCrmFragment);
        // Checks the number carried in the intent's extra, not what the screen shows.
        assertEquals(number, ((PhoneActivityInfo) intent.getSerializableExtra(main.getString(R.string.call_info_intent_key))).getNumber());
    }

    private static View firstCallLogRow(MainActivity main) throws InterruptedException {
        main.onDrawerItemClick(main.findViewById(R.id.drawer_item_call_log));
        idle();
        RecyclerView list = top(main).findViewById(R.id.log_list);
        // The call log loads in the background, so the row is awaited before use.
        waitFor(() -> list.findViewHolderForAdapterPosition(0) != null);
        return list.findViewHolderForAdapterPosition(0).itemView;
    }

    private static String rowText(RecyclerView list, int position, int id) {
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(position);
        // Returns null while the row is not bound, so waitFor can poll it.
        return row == null ? null : ((TextView) row.itemView.findViewById(id)).getText().toString();
    }

    private static Object field(Object owner, String name) throws ReflectiveOperationException {
        // getDeclaredField looks only at the runtime class itself. A field declared in a
        // superclass throws NoSuchFieldException.
        java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @Test
    public void incomingSmsAsksRemembersAndAlwaysOpensTrackScreenNeverDoesNothing() throws Exception {
        phone();
        login();
        // The service runs before the first message, so every message after it gets a
        // notification.
        startSmsService();
        sms(ANN);
        sms(BOB);
        // two messages before a tap: each has its own notification, which asks about it
        Set<String> asked = new HashSet<>();
        for (Intent intent : messageNotifications()) {
            asked.add(intent.getStringExtra(app.getString(R.string.lookup_intent_key)));
        }
        assertEquals(new HashSet<>(Arrays.asList("ann-key", "bob-key")), asked);

        // The earlier notifications were cleared, so this tap opens the one for Ann's new message.
        sms(ANN);
        Activity ask = tapAskNotification();
        assertTrue(ask instanceof AskDecisionActivity);
        assertTrue(((TextView) shownDialog().findViewById(android.R.id.message)).getText().toString().contains("Ann Lee"));
        // Remembering "yes" stores a TRACK_ALL message rule, so Ann's next message does not ask
        // again.
        answer(true, DialogInterface.BUTTON_POSITIVE);
        assertEquals(TRACK_ALL, rule("ann-key").getMessagesRuleType());
        assertTrue(ask.isFinishing());
        assertOpensTrackScreen(shadowOf(ask).getNextStartedActivity(), ANN);

        sms(ANN);
        // Android Q+: an app in the background may not start the track screen; its notification opens it
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertOpensTrackScreen(messageNotifications().get(0), ANN);

        sms(BOB);
        ask = tapAskNotification();
        answer(true, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(DO_NOT_TRACK, rule("bob-key").getMessagesRuleType());
        assertTrue(ask.isFinishing());
        // Bob now has a remembered "no": no notification and no activity start.
        sms(BOB);
        assertNull(tapAskNotification());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void rulesDecideAskNeverAlwaysContactRuleOverGlobalAndUntrackedCallAsks() throws Exception {
        phone();
        call(ANN);
        // There is no login in this test, so the rules belong to the user id set before login.
        Activity pre = StartApp.launch();
        startSmsService();
        int user = Preferences.getCurrentUserId();
        // The third argument is the call rule and the fourth the message rule. Messages are
        // globally "never", so Bob is not asked.
        db.updateGlobalRule(user, ASK_ME, DO_NOT_TRACK);
        sms(BOB);
        assertNull(tapAskNotification());
        // Ann's own message rule "ask me" wins over the global "never".
        db.addRule(user, "ann-key", TRACK_ALL, ASK_ME);
        sms(ANN);
        assertTrue(tapAskNotification() instanceof AskDecisionActivity);

        db.updateGlobalRule(user, ASK_ME, TRACK_ALL);
        // Global messages now "always", but Ann's own "never" wins and nothing is posted.
        db.updateRule(rule("ann-key").getId(), TRACK_ALL, DO_NOT_TRACK);
        sms(ANN);
        assertNull(tapAskNotification());
        db.addRule(user, "bob-key", DO_NOT_TRACK, NOT_SPECIFIED);
        sms(BOB);
        // no message rule for Bob: the global "always", but without a login it asks
        assertTrue(tapAskNotification() instanceof AskDecisionActivity);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        pre.findViewById(R.id.preconfig_other_crm).performClick();
        MainActivity main = (MainActivity) StartApp.start(shadowOf(pre).getNextStartedActivity());
        // The row is Ann's logged call, which is not tracked, so tapping it opens the ask screen.
        firstCallLogRow(main).performClick();
        Intent ask = shadowOf(main).getNextStartedActivity();
        assertEquals(AskDecisionActivity.class.getName(), ask.getComponent().getClassName());
        ActivityController<AskDecisionActivity> asking = Robolectric.buildActivity(AskDecisionActivity.class, ask).setup();
        idle();
        AlertDialog configure = shownDialog();
        assertEquals(app.getString(R.string.rules_decision_dialog_configure_text),
                ((TextView) configure.findViewById(android.R.id.message)).getText().toString());
        // the screen is turned off and on: still the one dialog
        asking.pause().resume();
        idle();
        assertSame(configure, ShadowDialog.getLatestDialog());

        // a decision dialog without a listener: its cancel button, shown again, then back
        TrackDecisionDialog decision = new TrackDecisionDialog(asking.get(), "ann-key", true, null, null, "ann-key", PhoneActivity.Type.CALL);
        decision.show();
        shownDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        // Showing again after the negative button checks that the dialog can be reused.
        decision.show();
        shownDialog().cancel();
        idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void globalRulesScreenSavesChoices() {
        MainActivity main = start();
        main.onDrawerItemClick(main.findViewById(R.id.drawer_global_item_rules));
        idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.activity_content) instanceof GlobalRuleFragment);
        // Each click selects one choice on the screen, and nothing is saved before confirm.
        top(main).findViewById(R.id.not_track_calls).performClick();
        top(main).findViewById(R.id.track_all_messages).performClick();
        top(main).findViewById(R.id.confirm_button).performClick();
        idle();
        assertEquals(app.getString(R.string.global_rules_updated), ShadowToast.getTextOfLatestToast());
        TrackingRule global = db.getGlobalRule(Preferences.getCurrentUserId());
        assertEquals(DO_NOT_TRACK, global.getCallsRuleType());
        assertEquals(TRACK_ALL, global.getMessagesRuleType());
    }

    @Test
    public void rulesScreenListsDeletesWithUndoExportsImportsAndChangesRule() throws Exception {
        phone();
        MainActivity main = start();
        int user = Preferences.getCurrentUserId();
        db.addRule(user, "ann-key", TRACK_ALL, ASK_ME);
        // Bob's rule is keyed by his number rather than a lookup key, so his row shows the number.
        db.addRule(user, BOB, DO_NOT_TRACK, NOT_SPECIFIED);
        // "gone-key" matches no contact: it is not listed (2 rows), but it stays stored (3 rules
        // at the end).
        db.addRule(user, "gone-key", TRACK_ALL, TRACK_ALL);

        main.onDrawerItemClick(main.findViewById(R.id.drawer_item_rules));
        idle();
        TrackingRulesFragment screen = (TrackingRulesFragment) main.getSupportFragmentManager().findFragmentById(R.id.activity_content);
        RecyclerView list = top(main).findViewById(R.id.list_rules);
        waitFor(() -> list.getAdapter().getItemCount() == 2 && list.findViewHolderForAdapterPosition(1) != null);
        assertEquals(BOB, rowText(list, 0, R.id.tracking_rule_name));
        assertEquals("Ann Lee", rowText(list, 1, R.id.tracking_rule_name));
        assertEquals("Ask me for messages", rowText(list, 1, R.id.tracking_rule_messages_decision));

        ((ItemTouchHelper.Callback) field(list.getItemDecorationAt(0), "mCallback"))
                .onSwiped(list.findViewHolderForAdapterPosition(1), ItemTouchHelper.LEFT);
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        // After the delete, the lookup still returns a rule, with its message type NOT_SPECIFIED.
        assertEquals(NOT_SPECIFIED, rule("ann-key").getMessagesRuleType());
        ((Snackbar) field(field(screen, "undoComponent"), "mSnackBar")).getView()
                .findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        waitFor(() -> list.getAdapter().getItemCount() == 2 && list.findViewHolderForAdapterPosition(1) != null);
        assertEquals(ASK_ME, rule("ann-key").getMessagesRuleType());

        screen.onOptionsItemSelected(new RoboMenuItem(R.id.action_export));
        // The export goes to a fixed file under the public Documents folder; the import below
        // reads the same file back.
        File exported = new File(Environment.getExternalStoragePublicDirectory("Documents"), "LanvoraCrmCallTracker/TrackingRules.json");
        assertTrue(new String(Files.readAllBytes(exported.toPath())).contains("ann-key"));

        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        // Only the message choice changes; the call rule has to stay TRACK_ALL.
        shownDialog().findViewById(R.id.not_track_messages).performClick();
        shownDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> "Do not track messages".equals(rowText(list, 1, R.id.tracking_rule_messages_decision)));
        assertEquals(DO_NOT_TRACK, rule("ann-key").getMessagesRuleType());
        assertEquals(TRACK_ALL, rule("ann-key").getCallsRuleType());

        // the device's file picker: the user picks the exported file
        ResolveInfo picker = new ResolveInfo();
        picker.activityInfo = new ActivityInfo();
        picker.activityInfo.packageName = "com.example.files";
        picker.activityInfo.name = "Picker";
        // The activity is registered for exactly the importer's intent (default path and
        // octet-stream type), so it resolves.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_GET_CONTENT)
                .setDataAndType(TrackingRulesImporter.getDefaultPath(), "application/octet-stream"), picker);
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.action_import));
        Intent chooser = shadowOf(main).getNextStartedActivityForResult().intent;
        // The file was exported before the edit, so the import brings back ASK_ME. The count of 3
        // shows that rules are replaced, not added twice.
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(exported)));
        idle();
        assertEquals(ASK_ME, rule("ann-key").getMessagesRuleType());
        assertEquals(3, db.getRules(user).size());
    }

    /** The contacts' rows of this lookup key: mimetype and decision (data14) of each. */
    private List<String> contactRows(String key) {
        List<String> rows = new ArrayList<>();
        try (Cursor cursor = app.getContentResolver().query(Uri.parse("content://com.android.contacts/data"),
                new String[]{"mimetype", "data14"}, "lookup=?", new String[]{key}, "_id")) {
            while (cursor.moveToNext()) {
                rows.add(cursor.getString(0) + " " + cursor.getString(1));
            }
        }
        return rows;
    }

    @Test
    public void upgradeMovesDecisionsFromContactsIntoRules() {
        phone();
        // Decision rows use their own mimetype; data14 holds the decision.
        String tracking = UpgradeDataHelper.DECISION_INFO_MIMETYPE;
        put("content://com.android.contacts/data", "contact_id", 1, "lookup", "ann-key", "mimetype", tracking,
                "data14", 2, "data11", "contact", "data12", "Ann Lee", "data13", "c-ann");
        put("content://com.android.contacts/data", "contact_id", 2, "lookup", "bob-key", "mimetype", tracking, "data14", 1);
        int user = 3;
        // Ann has a rule already: her participant then lands on two rule rows, which counts as not saved
        db.addRule(user, "ann-key", ASK_ME, ASK_ME);
        // User 3 must match the rule added above. A connected state and data version 13 make the
        // v14 upgrade apply.
        Preferences.setCurrentUserId(user);
        Preferences.setConnectionState(Preferences.ConnectionState.SUCCESS);
        Preferences.setVersionOfData(13);

        assertFalse(UpgradeDataHelper.upgradeToV14IfNeed(app));
        assertEquals(DO_NOT_TRACK, rule("bob-key").getCallsRuleType());
        // Bob's decision moved into his rule. His contact row stays, with an empty mimetype and no
        // decision.
        assertEquals(Arrays.asList("vnd.android.cursor.item/name null", " null"), contactRows("bob-key"));
        // Ann's move failed, so her decision row is left as it was.
        assertEquals(Arrays.asList("vnd.android.cursor.item/name null", tracking + " 2"), contactRows("ann-key"));
    }

    private static Bundle heard(String words) {
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Collections.singletonList(words)));
        return results;
    }

    /** Taps the record button: the device's recognizer, ready for speech. */
    private static ShadowSpeechRecognizer listen(View recordButton) {
        recordButton.performClick();
        ShadowSpeechRecognizer recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        recognizer.triggerOnReadyForSpeech(new Bundle());
        return recognizer;
    }

    private static ShadowSpeechRecognizer speak(ShadowSpeechRecognizer recognizer, String words) {
        recognizer.triggerOnResults(heard(words));
        idle();
        return recognizer;
    }

    @Test
    public void voiceNoteFillsTrackScreenAndSendLogText() throws Exception {
        phone();
        call(BOB);
        // the device's speech recognition service
        ResolveInfo recognizer = new ResolveInfo();
        recognizer.serviceInfo = new ServiceInfo();
        recognizer.serviceInfo.packageName = "com.example.speech";
        recognizer.serviceInfo.name = "Recognizer";
        // With a RecognitionService registered, the device reports speech recognition as
        // available.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(RecognitionService.SERVICE_INTERFACE), recognizer);
        MainActivity main = login();

        firstCallLogRow(main).performClick();
        idle();
        EditText description = top(main).findViewById(R.id.description);
        ShadowSpeechRecognizer note = listen(top(main).findViewById(R.id.voice_note));
        // partial results, each the whole hypothesis so far, show as they come
        note.triggerOnPartialResults(heard("call back"));
        note.triggerOnPartialResults(heard("call back on monday"));
        String partial = description.getText().toString();
        // Each partial result replaces the text before it rather than being appended.
        assertTrue(partial, partial.contains("call back on monday") && !partial.contains("call back call back"));
        speak(note, "call back on monday");
        // The final result is stored with its first letter capitalized.
        assertTrue(description.getText().toString(), description.getText().toString().contains("Call back on monday"));

        main.onDrawerItemClick(main.findViewById(R.id.drawer_item_send_log));
        // The first dialog is confirmed; the dialog that follows holds the mail text and its
        // record button.
        shownDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        EditText mail = shownDialog().findViewById(R.id.mail_description);
        ShadowSpeechRecognizer sendLog = speak(listen(shownDialog().findViewById(R.id.record_btn)), "the app stops");
        assertEquals("The app stops", mail.getText().toString().trim());

        // each screen releases its recognizer when it goes away
        shownDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        main.onDrawerItemClick(main.findViewById(R.id.drawer_item_call_log));
        idle();
        assertTrue(sendLog.isDestroyed());
        assertTrue(note.isDestroyed());
    }
}
