package com.lanvora.crm.atracker.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.lanvora.crm.atracker.R;
import com.lanvora.crm.atracker.StartApp;
import com.lanvora.crm.atracker.TrackerApplication;
import com.lanvora.crm.atracker.miscellaneous.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** J1: the start asks for a rating once the period has passed, and never after the user opts out. */
@RunWith(RobolectricTestRunner.class)
public class RateDialogTest {

    @Test
    public void rateDialogShownAfterThePeriodUntilOptedOut() {
        // Clearing the first-run flag keeps the pre-config screen out of every launch below.
        Preferences.dontShowPreconfigAnymore();
        StartApp.launch();
        assertNull("not on the first start", rateDialog());

        // Four days back is still too early and six days back is due, so the period lies between
        // them.
        Preferences.setRateDialogShownTime(new Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(4)));
        StartApp.launch();
        assertNull("not before the period", rateDialog());

        Preferences.setRateDialogShownTime(new Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(6)));
        StartApp.launch();
        AlertDialog dialog = rateDialog();
        assertNotNull("due after the period", dialog);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Posted work from the click, such as the dismissal, only runs once the main looper idles.
        shadowOf(getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertFalse(Preferences.getRateDialogNeedToShow());

        StartApp.launch();
        assertNull("not after opting out", rateDialog());
    }

    private static AlertDialog rateDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only the latest dialog is checked: a showing dialog with another message counts as no
        // rate dialog, so any dialog shown after it hides it.
        if (dialog == null || !dialog.isShowing()) {
            return null;
        }
        TextView message = dialog.findViewById(android.R.id.message);
        boolean rate = message != null && TrackerApplication.getAppContext().getString(R.string.dialog_values_rate_dialog_text)
                .equals(message.getText().toString());
        return rate ? (AlertDialog) dialog : null;
    }
}
