package com.lanvora.crm.atracker.licensing;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.lanvora.crm.atracker.R;
import com.lanvora.crm.atracker.StandIn;
import com.lanvora.crm.atracker.StartApp;
import com.lanvora.crm.atracker.listener.LicenseSyncListener;
import com.lanvora.crm.atracker.miscellaneous.Preferences;
import com.lanvora.crm.atracker.ui.activity.MainActivity;
import com.lanvora.crm.atracker.ui.dialog.TrialExpiredDialog;
import com.lanvora.crm.atracker.ui.fragment.CreateCrmFragment;
import com.lanvora.crm.atracker.ui.fragment.PurchaseFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Date;

import static com.lanvora.crm.atracker.StartApp.idle;
import static com.lanvora.crm.atracker.StartApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J18: the 10-day trial, the refused licence-server check, the trial-expired dialog and the purchase screen. */
@RunWith(RobolectricTestRunner.class)
public class LicenseTest {

    @Before
    public void newProcess() throws Exception {
        // A fresh start of the app: the licence manager of an earlier test in this JVM is gone.
        Field instance = LicenseManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        LicenseManager.serverIsDown = false;
        StandIn.start();
    }

    @Test
    public void firstLaunchTrialLetsTrackingRunAndAboutShowsIt() throws Exception {
        MainActivity main = loggedIn();
        License stored = Preferences.getCurrentLicense();
        assertEquals(LicenseType.UNKNOWN, stored.getType());
        long days = (stored.getExpirationDate().getTime() - System.currentTimeMillis()) / 86400000L;
        assertEquals(9, days); // 10 days from the first launch, less the seconds gone since

        main.findViewById(R.id.fab).performClick();
        CreateCrmFragment create = shown(main, CreateCrmFragment.class);
        assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.isShowing() && d.findViewById(R.id.check_license) != null));
        String subject = "Trial call " + System.nanoTime();
        ((EditText) create.getView().findViewById(R.id.subject)).setText(subject);
        create.onOptionsItemSelected(new RoboMenuItem(R.id.save));
        waitFor(() -> {
            try {
                return StandIn.get("/standin/records?entity=phonecall").contains(subject);
            } catch (java.io.IOException e) {
                return false;
            }
        });

        // The licence server (unmapped *.example) refused: the trial stays as it was.
        Thread.sleep(1000);
        idle();
        assertEquals(LicenseType.UNKNOWN, Preferences.getCurrentLicense().getType());
        assertEquals(stored.getExpirationDate(), Preferences.getCurrentLicense().getExpirationDate());

        main.onDrawerItemClick(main.findViewById(R.id.drawer_item_about));
        idle();
        String about = ((TextView) main.findViewById(R.id.about_license)).getText().toString();
        assertTrue(about, about.startsWith("License: Trial, valid until "));
    }

    @Test
    public void expiredTrialShowsDialogThenPurchaseScreenWhereBillingIsUnavailable() throws Exception {
        expireLicense(LicenseType.UNKNOWN);
        MainActivity main = loggedIn();
        main.findViewById(R.id.fab).performClick();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Trial expired", ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());

        // Check license: no purchases (billing unavailable); the licence server refuses the trial.
        dialog.findViewById(R.id.check_license).performClick();
        waitFor(() -> "No purchases were found.".equals(ShadowToast.getTextOfLatestToast()));
        Thread.sleep(1000);
        idle();
        assertTrue(dialog.isShowing());
        assertFalse(Preferences.getCurrentLicense().isValid());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        PurchaseFragment purchase = shown(main, PurchaseFragment.class);
        purchase.getView().findViewById(R.id.purchase_6m).performClick();
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Purchase failed: Billing service unavailable"));
        assertFalse(Preferences.getCurrentLicense().isValid());
    }

    @Test
    public void expiredDialogWordingAndSyncFailureMessages() throws Exception {
        expireLicense(LicenseType.PURCHASED);
        Activity activity = StartApp.launch();
        License license = LicenseManager.getInstance(activity).getCurrentLicense();
        TrialExpiredDialog dialog = new TrialExpiredDialog(activity, null, license);
        dialog.show();
        Dialog shown = ShadowDialog.getLatestDialog();
        assertEquals("License expired", ((TextView) shown.findViewById(R.id.alertTitle)).getText().toString());

        String[][] cases = {{"NO_PURCHASES", "No purchases were found."}, {"LICENSE_EXPIRED", "Your license is not valid."},
                {"SERVER_DOWN", "The licensing server is unavailable. Please try again later."}};
        for (String[] c : cases) {
            dialog.onLicenseSyncFail(LicenseSyncListener.LicenseSyncReason.valueOf(c[0]));
            idle();
            assertEquals(c[1], ShadowToast.getTextOfLatestToast());
        }
    }

    private static void expireLicense(LicenseType type) {
        License expired = new License(type);
        expired.setExpirationDate(new Date(System.currentTimeMillis() - 86400000L));
        Preferences.setCurrentLicense(expired);
    }

    /** From the start: pre-config "other CRM", then the on-premise login as Dana, organization Contoso. */
    private static MainActivity loggedIn() throws Exception {
        Activity preConfig = StartApp.launch();
        preConfig.findViewById(R.id.preconfig_other_crm).performClick();
        MainActivity main = (MainActivity) StartApp.start(shadowOf(preConfig).getNextStartedActivity());
        ((EditText) main.findViewById(R.id.url_edit)).setText(StandIn.URL);
        ((EditText) main.findViewById(R.id.username_edit)).setText("CONTOSO\\dana");
        ((EditText) main.findViewById(R.id.password_edit)).setText("pass@word1");
        main.findViewById(R.id.connect_btn).performClick();
        waitFor(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            RecyclerView list = d == null || !d.isShowing() ? null : d.findViewById(R.id.list_organizations);
            if (list != null && list.getChildCount() > 0) {
                list.getChildAt(0).performClick();
            }
            return Preferences.getConnectionState() == Preferences.ConnectionState.SUCCESS;
        });
        idle();
        return main;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Fragment> T shown(MainActivity main, Class<T> type) throws InterruptedException {
        waitFor(() -> type.isInstance(main.getSupportFragmentManager().findFragmentById(R.id.activity_content)));
        return (T) main.getSupportFragmentManager().findFragmentById(R.id.activity_content);
    }
}
