package com.lanvora.crm.atracker.rest;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.CallLog;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.lanvora.crm.atracker.Device;
import com.lanvora.crm.atracker.R;
import com.lanvora.crm.atracker.StandIn;
import com.lanvora.crm.atracker.StartApp;
import com.lanvora.crm.atracker.connection.rest.NetworkModule;
import com.lanvora.crm.atracker.connection.rest.auth.OAuth2;
import com.lanvora.crm.atracker.miscellaneous.Preferences;
import com.lanvora.crm.atracker.miscellaneous.Preferences.ConnectionState;
import com.lanvora.crm.atracker.ui.activity.MainActivity;
import com.lanvora.crm.atracker.ui.activity.PreConfigActivity;
import com.lanvora.crm.atracker.ui.fragment.CallLogFragment;
import com.lanvora.crm.atracker.ui.fragment.CreateCrmFragment;
import com.lanvora.crm.atracker.ui.fragment.FindRelatedObjectFragment;
import com.lanvora.crm.atracker.ui.fragment.Oauth2Fragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static com.lanvora.crm.atracker.StartApp.idle;
import static com.lanvora.crm.atracker.StartApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Dynamics 365 (J6) and tracking a call on that path (J9, J10, J11) against the sign-in and Web API stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class Dynamics365Test {

    private static final String ORG = "https://contoso.crm.dynamics.com";
    /**
     * These are the ids of the signed-in user and the found contact, which assertTracked expects
     * in "from" and "to".
     */
    private static final String DANA = "66c70181-b4f0-4b21-9307-e7ac63855754";
    private static final String ANN = "02a047af-51d2-400e-9f44-0fbef6ec0a97";

    @Before
    public void standIn() throws Exception {
        StandIn.start();
        StandIn.get("/standin/reset");
    }

    @Test
    public void signsInAndConnects() throws Exception {
        MainActivity main = connect();
        assertTrue(top(main) instanceof CallLogFragment);
        assertEquals(DANA, Preferences.getUserId());
        // The organization URL is stored with a trailing slash.
        assertEquals(ORG + "/", Preferences.getUrl());
        assertTrue(ShadowToast.showedToast(main.getString(R.string.connection_state_successful)));
    }

    /** The sign-in page carries a PKCE S256 challenge, and its code is exchanged with the verifier. */
    @Test
    public void signInUsesPkce() throws Exception {
        String page = new String(OAuth2.authPostParams(), StandardCharsets.US_ASCII);
        FormBody exchange = (FormBody) OAuth2.getInstance().retrieveToken("code").request().body();
        // The verifier is the last field of the token exchange form.
        assertEquals("code_verifier", exchange.name(exchange.size() - 1));
        byte[] challenge = MessageDigest.getInstance("SHA-256").digest(exchange.value(exchange.size() - 1).getBytes(StandardCharsets.US_ASCII));
        // For S256 the challenge is the unpadded base64url SHA-256 of the verifier's ASCII bytes,
        // appended last to the sign-in page's parameters.
        assertTrue(page, page.endsWith("&code_challenge_method=S256&code_challenge=" + Base64.getUrlEncoder().withoutPadding().encodeToString(challenge)));
    }

    /** A request's own headers pass the auth interceptor beside the authorization headers. */
    @Test
    public void authInterceptorKeepsTheRequestsHeaders() throws Exception {
        Preferences.saveAccessTokenType("Bearer");
        Preferences.saveAccessToken("token");
        try (MockWebServer server = new MockWebServer()) {
            server.enqueue(new MockResponse());
            new OkHttpClient.Builder().addInterceptor(NetworkModule.getAuthInterceptor()).build()
                    .newCall(new Request.Builder().url(server.url("/")).header("Prefer", "return=representation").build()).execute().close();
            RecordedRequest sent = server.takeRequest();
            // The interceptor adds Authorization as "<type> <token>" without dropping headers the
            // request already set.
            assertEquals("return=representation", sent.getHeader("Prefer"));
            assertEquals("Bearer token", sent.getHeader("Authorization"));
        }
    }

    @Test
    public void logsOutFromTheDrawer() throws Exception {
        MainActivity main = connect();
        main.onDrawerItemClick(main.findViewById(R.id.drawer_item_logout));
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btn_positive).performClick();
        // Logging out is asynchronous, so the test waits for the dialog to close before checking
        // the cleared state.
        waitFor(() -> !dialog.isShowing());
        assertEquals("You have been logged out.", ShadowToast.getTextOfLatestToast());
        assertEquals(ConnectionState.NONE, Preferences.getConnectionState());
        assertEquals("", Preferences.getUserId());
    }

    @Test
    public void signInErrorsKeepTheUserOnTheSignInScreen() throws Exception {
        MainActivity main = openSignIn();
        // A cancelled sign-in gives access denied, and the organization URL input stays hidden.
        handRedirect(main, "cancel=1");
        assertEquals(main.getString(R.string.dialog_error_access_denied_message), shownMessage());
        View orgView = top(main).getView().findViewById(R.id.organization_enter_url);
        assertEquals(View.GONE, orgView.getVisibility());

        handRedirect(main, "login=lena&password=pass@word1");
        waitFor(() -> orgView.getVisibility() == View.VISIBLE);
        // A URL outside the Dynamics domain is rejected before any request, so its message is read
        // without waiting.
        confirmUrl(main, "https://contoso.crm.example.com");
        assertEquals(main.getString(R.string.dialog_url_validation_error_message), shownMessage());
        confirmUrl(main, "https://fabrikam.crm.dynamics.com");
        // Checking the organization is asynchronous. shownMessage dismissed the previous dialog,
        // so a showing dialog here is a new one.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(main.getString(R.string.dialog_user_does_not_belong_to_org_message), shownMessage());
        confirmUrl(main, "https://nosuch.crm.dynamics.com");
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(main.getString(R.string.dialog_org_does_not_exist_message), shownMessage());
        assertEquals(View.VISIBLE, orgView.getVisibility());
        assertTrue(top(main) instanceof Oauth2Fragment);
        assertFalse(Preferences.getConnectionState() == ConnectionState.SUCCESS);
    }

    @Test
    public void lostAuthorizationReturnsToPreConfig() throws Exception {
        MainActivity main = connect();
        // With the token revoked, the save fails authorization, and the app returns to pre-config
        // without creating a record.
        StandIn.get("/standin/revoke");
        main.findViewById(R.id.fab).performClick();
        idle();
        ((EditText) main.findViewById(R.id.subject)).setText("Call");
        ((CheckBox) main.findViewById(R.id.is_make_completed)).setChecked(true);
        shadowOf(main).clickMenuItem(R.id.save);
        // An array is used so the lambda can hand out the started intent.
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertEquals(PreConfigActivity.class.getName(), next[0].getComponent().getClassName());
        StartApp.start(next[0]);
        assertEquals("Your session has expired. Please sign in again.", ShadowToast.getTextOfLatestToast());
        assertEquals(ConnectionState.NONE, Preferences.getConnectionState());
        assertEquals("[]", StandIn.get("/standin/records?entity=phonecall"));
    }

    @Test
    public void tracksCallWithFoundParticipant() throws Exception {
        MainActivity main = connectWithCall();
        fillActivity(main);
        waitFor(() -> top(main) instanceof CallLogFragment);
        assertEquals("Activity created in CRM.", ShadowToast.getTextOfLatestToast());
        assertTracked(StandIn.get("/standin/records?entity=phonecall"));
    }

    @Test
    public void callSavedOfflineIsPendingAndRetried() throws Exception {
        MainActivity main = connectWithCall();
        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network the app treats itself as offline and keeps the call as pending.
        shadowOf(cm).setActiveNetworkInfo(null);
        fillActivity(main);
        idle();
        assertEquals(main.getString(R.string.create_activity_logged_message), ShadowToast.getTextOfLatestToast());
        assertEquals("[]", StandIn.get("/standin/records?entity=phonecall"));

        // With the network restored, the pending screen's fab retries the saved call.
        shadowOf(cm).setActiveNetworkInfo(network);
        main.onDrawerItemClick(main.findViewById(R.id.drawer_item_pending));
        idle();
        RecyclerView pending = top(main).getView().findViewById(R.id.pendings_list);
        waitFor(() -> pending.getAdapter() != null && pending.getAdapter().getItemCount() == 1);
        top(main).getView().findViewById(R.id.fab).performClick();
        // get swallows errors, so polling goes on until the completed record (statecode 1)
        // appears.
        waitFor(() -> get("/standin/records?entity=phonecall").contains("\"statecode\":1"));
        assertTracked(StandIn.get("/standin/records?entity=phonecall"));
        waitFor(() -> pending.getAdapter().getItemCount() == 0);
    }

    private static void assertTracked(String records) {
        assertTrue(records, records.contains("\"subject\":\"Call to +1 555 010 2233\""));
        assertTrue(records, records.contains("\"from\":[{\"id\":\"" + DANA + "\",\"logicalname\":\"systemuser\"}]"));
        assertTrue(records, records.contains("\"to\":[{\"id\":\"" + ANN + "\",\"logicalname\":\"contact\"}]"));
        assertTrue(records, records.contains("\"directioncode\":true,\"statecode\":1"));
        // The 125-second call becomes 2 scheduled minutes.
        assertTrue(records, records.contains("\"scheduleddurationminutes\":2"));
    }

    /** Opens the call from the call log, finds its participant by the number and saves it completed. */
    private static void fillActivity(MainActivity main) throws Exception {
        RecyclerView list = main.findViewById(R.id.log_list);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1);
        // Without a measure and layout pass the RecyclerView has no child views to click.
        list.measure(1000, 1000);
        list.layout(0, 0, 1000, 1000);
        list.getChildAt(0).performClick();
        idle();
        assertEquals("Call to +1 555 010 2233", ((EditText) main.findViewById(R.id.subject)).getText().toString());
        main.findViewById(R.id.participant_text).performClick();
        idle();
        Fragment find = top(main);
        assertTrue(find instanceof FindRelatedObjectFragment);
        find.getView().findViewById(R.id.find_object_button).performClick();
        ExpandableListView results = find.getView().findViewById(R.id.list_view);
        waitFor(() -> results.getExpandableListAdapter().getGroupCount() == 1);
        results.expandGroup(0);
        // In the flat positions of an expanded group, 0 is the group header and 1 is its first
        // child.
        results.performItemClick(null, 1, 0);
        idle();
        assertTrue(top(main) instanceof CreateCrmFragment);
        assertEquals("Ann Lee", ((TextView) main.findViewById(R.id.participant_text)).getText().toString());
        ((CheckBox) main.findViewById(R.id.is_make_completed)).setChecked(true);
        shadowOf(main).clickMenuItem(R.id.save);
    }

    private static MainActivity connectWithCall() throws Exception {
        Device.prepare();
        ContentValues call = new ContentValues();
        call.put(CallLog.Calls.NUMBER, "+1 555 010 2233");
        call.put(CallLog.Calls.TYPE, CallLog.Calls.OUTGOING_TYPE);
        // The call is placed ten minutes in the past.
        call.put(CallLog.Calls.DATE, System.currentTimeMillis() - 600000);
        call.put(CallLog.Calls.DURATION, 125);
        RuntimeEnvironment.getApplication().getContentResolver().insert(CallLog.Calls.CONTENT_URI, call);
        return connect();
    }

    private static MainActivity connect() throws Exception {
        MainActivity main = openSignIn();
        handRedirect(main, "login=dana&password=pass@word1");
        // The organization URL input only becomes visible once the sign-in redirect has been
        // handled.
        waitFor(() -> top(main).getView().findViewById(R.id.organization_enter_url).getVisibility() == View.VISIBLE);
        confirmUrl(main, ORG);
        waitFor(() -> Preferences.getConnectionState() == ConnectionState.SUCCESS);
        idle();
        return main;
    }

    private static MainActivity openSignIn() {
        Activity pre = StartApp.launch();
        pre.findViewById(R.id.preconfig_dynamics_365).performClick();
        idle();
        MainActivity main = (MainActivity) StartApp.start(shadowOf(pre).getNextStartedActivity());
        assertTrue(top(main) instanceof Oauth2Fragment);
        return main;
    }

    /** The browser's part: posts the sign-in form and hands the redirect to the web client the app set. */
    private static void handRedirect(MainActivity main, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("https://login.microsoftonline.com/common/oauth2/authorize").openConnection();
        // Redirects are not followed, so the 302's Location can be handed to the web client as a
        // browser would.
        c.setInstanceFollowRedirects(false);
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(("redirect_uri=crmcalltracker://auth&" + form).getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(302, c.getResponseCode());
        WebView web = top(main).getView().findViewById(R.id.web_view);
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, c.getHeaderField("Location")));
        idle();
    }

    private static void confirmUrl(MainActivity main, String url) {
        ((EditText) main.findViewById(R.id.organization_enter_url_input)).setText(url);
        main.findViewById(R.id.btn_ok).performClick();
        idle();
    }

    private static String shownMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // Dismissing the dialog means a later wait for a showing dialog only matches a new one.
        dialog.dismiss();
        return shadowOf(dialog).getMessage().toString();
    }

    private static Fragment top(FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.activity_content);
    }

    private static String get(String path) {
        try {
            return StandIn.get(path);
        } catch (Exception e) {
            return "";
        }
    }
}
