/*
 * Lets the user pick one of four intervals from radio buttons and stores the choice in Preferences
 * as the ordinal of the RulePending enum. The constructor inflates and binds the layout, then
 * reads the stored ordinal to pre-check the matching button. A click on any choice saves it at
 * once, closes the dialog and shows a confirmation toast, while Cancel closes without saving.
 * RulePending pairs each choice with a localized label and an interval in milliseconds for code
 * that reads the stored setting.
 */
package com.lanvora.crm.atracker.ui.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.lanvora.crm.atracker.R;
import com.lanvora.crm.atracker.TrackerApplication;
import com.lanvora.crm.atracker.miscellaneous.Preferences;

import java.util.concurrent.TimeUnit;

public class RulePendingDialog extends BaseCustomDialog {

    @BindView(R.id.choice_3m) RadioButton mChoice3m;
    @BindView(R.id.choice_10m) RadioButton mChoice10m;
    @BindView(R.id.choice_h) RadioButton mChoiceHour;
    @BindView(R.id.choice_d) RadioButton mChoiceDay;

    /**
     * Current selection; it stays null until an in-range stored ordinal or a click sets it.
     */
    private RulePending mRulePending;

    public RulePendingDialog(Context context) {
        super(context);
        final View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_rule_pending, null);
        // Binding must come before setDecisions, which calls setChecked on the bound radio fields.
        ButterKnife.bind(this, dialogView);

        setTitle(R.string.activities_pending_synchronization_period);
        setCustomView(dialogView);

        setDecisions();

        setNegativeButton(R.string.cancel_btn, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                cancel();
            }
        });
    }

    private void setDecisions() {
        final int rulePending = Preferences.getGRulePending();
        // An ordinal of 4 or more, for example one saved with an enum that had more constants,
        // leaves every button unchecked and mRulePending null.
        if (rulePending < RulePendingDialog.RulePending.values().length) {
            mRulePending = RulePendingDialog.RulePending.values()[rulePending];
            switch (mRulePending) {
                case MIN3:
                    mChoice3m.setChecked(true);
                    break;
                case MIN10:
                    mChoice10m.setChecked(true);
                    break;
                case HOUR:
                    mChoiceHour.setChecked(true);
                    break;
                case DAY:
                    mChoiceDay.setChecked(true);
                    break;
            }
        }
    }

    /**
     * All four buttons share this handler, which saves and closes on the first tap; there is no
     * separate OK step.
     */
    @OnClick({R.id.choice_3m, R.id.choice_10m, R.id.choice_h, R.id.choice_d})
    void onRadioButtonClick(View view) {
        // Exclusivity is enforced here: each button is checked only if it is the clicked view, so
        // exactly one stays checked whatever container holds them.
        mChoice3m.setChecked(view == mChoice3m);
        mChoice10m.setChecked(view == mChoice10m);
        mChoiceHour.setChecked(view == mChoiceHour);
        mChoiceDay.setChecked(view == mChoiceDay);

        if (mChoice3m.isChecked()) {
            mRulePending = RulePendingDialog.RulePending.MIN3;
        } else if (mChoice10m.isChecked()) {
            mRulePending = RulePendingDialog.RulePending.MIN10;
        } else if (mChoiceHour.isChecked()) {
            mRulePending = RulePendingDialog.RulePending.HOUR;
        } else if (mChoiceDay.isChecked()) {
            mRulePending = RulePendingDialog.RulePending.DAY;
        }

        // The setting is stored by ordinal, so reordering or inserting constants in RulePending
        // changes what existing saved values mean.
        Preferences.setGRulePending(mRulePending.ordinal());

        cancel();

        // mContext is read from BaseCustomDialog and is used to load the toast text.
        TrackerApplication.showToast(mContext.getString(R.string.activities_pending_updated));
    }
    public enum RulePending {
        /**
         * Labels are resolved through the application context when the enum is first initialised,
         * so that context must exist by then; MIN10, for example, carries 10 × 60 000 = 600 000
         * ms.
         */
        MIN3(TrackerApplication.getAppContext().getString(R.string.dialog_rule_pending_3m), TimeUnit.MINUTES.toMillis(3)),
        MIN10(TrackerApplication.getAppContext().getString(R.string.dialog_rule_pending_10m), TimeUnit.MINUTES.toMillis(10)),
        HOUR(TrackerApplication.getAppContext().getString(R.string.dialog_rule_pending_hour), TimeUnit.HOURS.toMillis(1)),
        DAY(TrackerApplication.getAppContext().getString(R.string.dialog_rule_pending_day), TimeUnit.DAYS.toMillis(1))
        ;

        private final String name;
        private final long intervalInMillis;

        RulePending(String name, long intervalInMillis) {
            this.name = name;
            this.intervalInMillis = intervalInMillis;
        }

        public long getIntervalInMillis() {
            return intervalInMillis;
        }

        /**
         * Returns the localized label rather than the constant name, so anything that displays the
         * constant shows the user-facing text.
         */
        @Override
        public String toString() {
            return name;
        }
    }
}
