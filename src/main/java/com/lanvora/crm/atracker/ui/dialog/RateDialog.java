/*
 * Asks the user to rate the app and records the answer in Preferences. Yes and No both mark the
 * prompt as never to be shown again, and Yes also opens the app's market page. Later stores a
 * future time instead. showIfRequired shows the dialog only while it is still wanted, is not
 * already showing and the stored time is more than one period in the past.
 */
package com.lanvora.crm.atracker.ui.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.lanvora.crm.atracker.R;
import com.lanvora.crm.atracker.logger.Logger;
import com.lanvora.crm.atracker.miscellaneous.Preferences;

import java.util.Date;

public class RateDialog extends BaseCustomDialog {

    /**
     * Five days in milliseconds: 5 × 24 × 60 × 60 × 1000 = 432,000,000, which fits in an int, so
     * the int multiplication does not overflow before it is widened to long.
     */
    private static long SHOW_DIALOG_PERIOD = 5 * 24 * 60 * 60 * 1000;

    public RateDialog(final Activity activity) {
        super(activity);

        setCancellable(false);
        setPositiveButton(R.string.yes_btn, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // The preference is set before the launch, so it is saved even when starting the
                // activity fails. Any such failure, for example no app handling the market URI, is
                // logged instead of being thrown.
                try {
                    Preferences.setNotShowRateDialogAnymore();
                    final Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("market://details?id=com.lanvora.crm.atracker"));
                    activity.startActivity(intent);
                } catch (Exception ex) {
                    Logger.logApplicationException(ex, "RateDialog.buttonYes.onClick(): Failed.");
                }
            }
        });
        setNegativeButton(R.string.no_btn, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Preferences.setNotShowRateDialogAnymore();
                dialog.dismiss();
            }
        });
        setLaterButton(R.string.later_btn, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Stores now plus one period, and showIfRequired adds another period on top. After
                // Later, the dialog therefore becomes eligible again only after two periods,
                // 864,000,000 ms or ten days.
                Preferences.setRateDialogShownTime(new Date(System.currentTimeMillis() + SHOW_DIALOG_PERIOD));
                dialog.dismiss();
            }
        });
        setTitle(R.string.app_name);
        setMessage(R.string.dialog_values_rate_dialog_text);
    }


    public void showIfRequired() {
        if (Preferences.getRateDialogNeedToShow() && !isShowing()
                && System.currentTimeMillis() > (Preferences.getRateDialogShownTime().getTime() + SHOW_DIALOG_PERIOD)) {
            show();
        }
    }

}
