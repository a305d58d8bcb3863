package com.lanvora.crm.atracker.connection;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanvora.crm.atracker.R;
import com.lanvora.crm.atracker.StandIn;
import com.lanvora.crm.atracker.StartApp;
import com.lanvora.crm.atracker.connection.auth.AuthType;
import com.lanvora.crm.atracker.data.PhoneActivityInfo;
import com.lanvora.crm.atracker.miscellaneous.Preferences;
import com.lanvora.crm.atracker.ui.activity.MainActivity;
import com.lanvora.crm.atracker.ui.fragment.CreateCrmFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


import static com.lanvora.crm.atracker.StartApp.idle;
import static com.lanvora.crm.atracker.StartApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J4, J5: from the start (other CRM, drawer Login, connection settings, form, Connect) each sign-in
 * path logs in, then a call is found (participant search) and tracked as a completed phone call.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInPathsTest {

    private static final String ANN = "02a047af-51d2-400e-9f44-0fbef6ec0a97";
    private static final String DANA = "66c70181-b4f0-4b21-9307-e7ac63855754";
    private static final String CONTOSO = "32cd71b8-94b3-4928-b008-30975f65c035";

    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        StandIn.start();
        StandIn.get("/standin/reset");
    }

    @After
    public void restoreMode() throws Exception {
        StandIn.get("/standin/mode?mode=2011");
    }

    @Test
    public void crm40() throws Exception {
        StandIn.get("/standin/mode?mode=spla");
        login(0, "CONTOSO\\dana", AuthType.SPLA);
        findAndTrackCall();
    }

    @Test
    public void office365() throws Exception {
        login(R.id.office_365_creds, "dana@contoso.example", AuthType.Office365);
        findAndTrackCall();
    }

    /** Live ID (Passport) finds organizations through the 2011 discovery, so every later call is a 2011 one. */
    @Test
    public void liveId() throws Exception {
        login(R.id.live_id_creds, "dana@contoso.example", AuthType.Passport);
        findAndTrackCall();
    }

    @Test
    public void adfs() throws Exception {
        StandIn.get("/standin/mode?mode=adfs");
        login(0, "CONTOSO\\dana", AuthType.ADFS);
        findAndTrackCall();
    }

    /** A refused token or ticket stops the sign-in with the message of its cause. */
    @Test
    public void tokenAndTicketFaults() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Preferences.setUseCrmOnline(true);
        for (AuthType online : new AuthType[]{AuthType.Office365, AuthType.Passport}) {
            Preferences.setAuthType(online);
            LoginOperation login = new LoginOperation("crm.dynamics.com", online, "dana@contoso.example", "wrong", true, false, null);
            assertFalse(login.execute(context));
            assertTrue(login.getErrorMessage(), login.getErrorMessage().startsWith(context.getString(R.string.connection_couldnt_retrieve_security_token)));
        }

        Preferences.setUseCrmOnline(false);
        Preferences.setCryptedUserName("CONTOSO\\dana");
        Preferences.setCryptedPassword("wrong");
        StandIn.get("/standin/mode?mode=adfs");
        assertEquals(context.getString(R.string.connection_autentication_failed_any), signInFault(AuthType.ADFS, "contoso"));

        Preferences.setCryptedPassword("pass@word1");
        StandIn.get("/standin/mode?mode=spla");
        assertEquals(context.getString(R.string.connection_organization_not_exist, "northwind"), signInFault(AuthType.SPLA, "northwind"));
        Preferences.setCryptedUserName("CONTOSO\\lena");
        assertEquals(context.getString(R.string.connection_user_not_found_in_crm, "CONTOSO\\lena"), signInFault(AuthType.SPLA, "fabrikam"));
        Preferences.setCryptedUserName("CONTOSO\\dana");
        Preferences.setCryptedPassword("wrong");
        assertEquals(context.getString(R.string.connection_could_not_retreive_ticket, "Operation failed: 401 Unauthorized"), signInFault(AuthType.SPLA, "contoso"));
    }

    /** The sign-in that each later request makes with the stored organization; returns its error. */
    private static String signInFault(AuthType type, String organization) {
        Preferences.setAuthType(type);
        Preferences.setOrganizationName(organization);
        LoginOperation login = new LoginOperation(StandIn.URL, type, Preferences.getCryptedUserName(),
                Preferences.getCryptedPassword(), false, true, null);
        assertFalse(login.execute(RuntimeEnvironment.getApplication()));
        return login.getErrorMessage();
    }

    /** credentials: 0 for on-premise (URL typed), else the CRM online credentials radio. */
    private void login(int credentials, String user, AuthType expected) throws Exception {
        Activity preConfig = StartApp.launch();
        preConfig.findViewById(R.id.preconfig_other_crm).performClick();
        main = (MainActivity) StartApp.start(shadowOf(preConfig).getNextStartedActivity());
        main.onDrawerItemClick(main.findViewById(R.id.drawer_item_login));
        idle();
        shadowOf(main).clickMenuItem(R.id.menu_settings);
        Dialog settings = ShadowDialog.getLatestDialog();
        settings.findViewById(credentials == 0 ? R.id.crm_onpremise_option : R.id.crm_online_option).performClick();
        if (credentials != 0) {
            settings.findViewById(credentials).performClick();
        }
        ((AlertDialog) settings).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(credentials == 0 ? View.VISIBLE : View.GONE, main.findViewById(R.id.url_edit).getVisibility());
        if (credentials == 0) {
            ((EditText) main.findViewById(R.id.url_edit)).setText(StandIn.URL);
        }
        ((EditText) main.findViewById(R.id.username_edit)).setText(user);
        ((EditText) main.findViewById(R.id.password_edit)).setText("pass@word1");
        View connect = main.findViewById(R.id.connect_btn);
        assertTrue(connect.isEnabled());
        connect.performClick();
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.list_organizations) != null);
        RecyclerView organizations = ShadowDialog.getLatestDialog().findViewById(R.id.list_organizations);
        assertEquals(2, organizations.getAdapter().getItemCount());
        organizations.getChildAt(0).performClick();
        waitFor(() -> Preferences.getConnectionState() == Preferences.ConnectionState.SUCCESS);
        assertTrue(ShadowToast.showedToast(main.getString(R.string.connection_state_successful)));
        assertEquals(expected, Preferences.getAuthType());
        assertEquals("Contoso Ltd", Preferences.getOrganizationFriendlyName());
    }

    private void findAndTrackCall() throws Exception {
        PhoneActivityInfo call = new PhoneActivityInfo(1, "+15550102233", null, null,
                PhoneActivityInfo.DirectionType.INCOMING, System.currentTimeMillis(), 125);
        main.openFragment(new CreateCrmFragment().setActivityInfo(call, null, null), false);
        idle();
        main.findViewById(R.id.participant_text).performClick();
        idle();
        ((EditText) main.findViewById(R.id.find_object_edit_text)).setText("ann");
        main.findViewById(R.id.find_object_button).performClick();
        ExpandableListView results = main.findViewById(R.id.list_view);
        waitFor(() -> results.getVisibility() == View.VISIBLE);
        assertEquals(1, results.getExpandableListAdapter().getGroupCount());
        results.expandGroup(0);
        results.performItemClick(null, results.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 0)), 0);
        idle();
        assertEquals("Ann Lee", ((TextView) main.findViewById(R.id.participant_text)).getText().toString());
        ((CheckBox) main.findViewById(R.id.is_make_completed)).setChecked(true);
        shadowOf(main).clickMenuItem(R.id.save);
        waitFor(() -> ShadowToast.showedToast(main.getString(R.string.create_activity_success_message)));

        JsonArray calls = JsonParser.parseString(StandIn.get("/standin/records?entity=phonecall")).getAsJsonArray();
        assertEquals(1, calls.size());
        JsonObject tracked = calls.get(0).getAsJsonObject();
        assertEquals("Call from +15550102233", tracked.get("subject").getAsString());
        assertEquals(ANN, tracked.getAsJsonArray("from").get(0).getAsJsonObject().get("id").getAsString());
        assertEquals(DANA, tracked.getAsJsonArray("to").get(0).getAsJsonObject().get("id").getAsString());
        assertEquals(1, tracked.get("statecode").getAsInt());
        assertEquals(CONTOSO, tracked.get("organizationid").getAsString());
    }
}
