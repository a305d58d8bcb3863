package com.lanvora.crm.atracker.mail;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.lanvora.crm.atracker.R;
import com.lanvora.crm.atracker.StandIn;
import com.lanvora.crm.atracker.StartApp;
import com.lanvora.crm.atracker.miscellaneous.CrashUtils;
import com.lanvora.crm.atracker.ui.activity.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;

import static com.lanvora.crm.atracker.StartApp.idle;
import static com.lanvora.crm.atracker.StartApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J17 (drawer Send log, mail through the SMTP stand-in or the device mail app) and J1's crash dialog. */
@RunWith(RobolectricTestRunner.class)
public class SendLogTest {

    /**
     * Each test starts the StandIn server and clears what it recorded, so mail() only sees this
     * test's messages.
     */
    @Before
    public void server() throws Exception {
        StandIn.start();
        StandIn.get("/standin/reset");
    }

    /**
     * smtpDownOffersTheDeviceMailApp stops the server, so it is started again for the tests that
     * follow.
     */
    @After
    public void serverBackUp() throws Exception {
        StandIn.start();
    }

    @Test
    public void sendLogMailsDeviceDetailsAndNote() throws Exception {
        AlertDialog dialog = openSendLog(main());
        send(dialog, "ann@example.com", "Calls from Bob are not tracked");
        // Sending is asynchronous, so this polls the recorded mail until the note shows up.
        waitFor(() -> mail().contains("Calls from Bob are not tracked"));
        String mail = mail();
        assertTrue(mail, mail.contains("ann@example.com"));
        assertTrue(mail, mail.contains("Model:") && mail.contains(Build.MODEL));
        // The support address is the recipient, and the user's own address is only part of the
        // message.
        assertTrue(mail, mail.contains("support@mail.example"));
        // The toast is checked last because it can come after the mail reaches the server.
        waitFor(() -> "Message sent. Thank you!".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void rejectedAddressIsNotSent() throws Exception {
        MainActivity main = main();
        String[][] cases = {{"ann@customer", "The e-mail address is not valid."},
                {"", "Please enter your e-mail address."}};
        // Each rejected address shows its own toast and reopens the form with the typed address
        // and note still in it.
        for (String[] c : cases) {
            send(openSendLog(main), c[0], "note for " + c[0]);
            idle();
            assertEquals(c[1], ShadowToast.getTextOfLatestToast());
            // The dialog opens again with what was typed.
            Dialog again = ShadowDialog.getLatestDialog();
            assertTrue(again.isShowing());
            assertEquals(c[0], ((EditText) again.findViewById(R.id.user_email)).getText().toString());
            assertEquals("note for " + c[0], ((EditText) again.findViewById(R.id.mail_description)).getText().toString());
            again.dismiss();
        }
        // This gives any send that slipped through time to reach the server before the check that
        // nothing was recorded.
        Thread.sleep(1000);
        assertEquals("[]", mail().trim());
    }

    @Test
    public void smtpDownOffersTheDeviceMailApp() throws Exception {
        MainActivity main = main();
        // With the server stopped, the send fails and the app offers the device mail app instead.
        StandIn.stop();
        send(openSendLog(main), "ann@example.com", "Sent while the server is down");
        // The test waits for the dialog with this exact message, because dialogs shown earlier are
        // still in the shadow's list.
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(android.R.id.message) != null
                && "The message could not be sent. Open an e-mail app instead?".equals(String.valueOf(
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText())));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The positive button starts a chooser that wraps an ACTION_SEND with one recipient.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Lanvora CRM Tracker: support request", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(1, send.getStringArrayExtra(Intent.EXTRA_EMAIL).length);
    }

    @Test
    public void crashRecordedLastTimeOffersToSendTheLog() throws Exception {
        // As TrackerApplication.handleUncaughtException records it before the process ends.
        CrashUtils.notifyApplicationCrashed();

        MainActivity main = main();
        // Other dialogs can be showing at the same time, so the crash dialog is picked out by its
        // title.
        AlertDialog crash = (AlertDialog) ShadowDialog.getShownDialogs().stream().filter(d -> d.isShowing()
                && d.findViewById(R.id.alertTitle) != null
                && "Application crashed".equals(((TextView) d.findViewById(R.id.alertTitle)).getText().toString()))
                .findFirst().orElseThrow(() -> new AssertionError("no crash dialog"));
        // The crash record is cleared once the dialog has been shown, so the offer comes only once
        // per recorded crash.
        assertFalse(CrashUtils.checkApplicationCrash());
        crash.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The positive button leads to the send-log form, which is recognised by its address
        // field.
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.user_email) != null);
    }

    /** The start, pre-config "other CRM", then the call log screen. */
    private static MainActivity main() {
        // A configured app may open straight on MainActivity, and otherwise the pre-config screen
        // is shown first.
        Activity top = StartApp.launch();
        if (top instanceof MainActivity) {
            return (MainActivity) top;
        }
        top.findViewById(R.id.preconfig_other_crm).performClick();
        return (MainActivity) StartApp.start(shadowOf(top).getNextStartedActivity());
    }

    private static AlertDialog openSendLog(MainActivity main) {
        // The drawer item opens a first dialog, and its positive button leads to the form dialog
        // returned here.
        main.onDrawerItemClick(main.findViewById(R.id.drawer_item_send_log));
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void send(AlertDialog dialog, String address, String note) {
        ((EditText) dialog.findViewById(R.id.user_email)).setText(address);
        ((EditText) dialog.findViewById(R.id.mail_description)).setText(note);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static String mail() {
        try {
            // An IOException reads as "", so waitFor keeps polling instead of failing while the
            // server cannot be reached.
            return StandIn.get("/standin/mail");
        } catch (IOException e) {
            return "";
        }
    }
}
