/*
 * Lets the user pick one of seven rule-time periods and saves the pick as an enum ordinal in
 * Preferences. The constructor inflates the layout, binds the radio buttons through ButterKnife,
 * checks the stored period in setDecisions(), and adds a cancel button; the caller then calls
 * show(). A click on any period checks only that button, saves it, closes the dialog and shows a
 * toast, with no confirm step.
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

public class CallRecordingRuleTimeDialog extends BaseCustomDialog {

    @BindView(R.id.choice_never)
    RadioButton mChoiceNever;
    @BindView(R.id.choice_1d)
    RadioButton mChoice1d;
    @BindView(R.id.choice_7d)
    RadioButton mChoice7d;
    @BindView(R.id.choice_1m)
    RadioButton mChoice1m;
    @BindView(R.id.choice_3m)
    RadioButton mChoice3m;
    @BindView(R.id.choice_6m)
    RadioButton mChoice6m;
    @BindView(R.id.choice_1y)
    RadioButton mChoice1y;
    /**
     * Null until setDecisions() finds a stored code within range or the user clicks a period.
     */
    private RuleTime mRuleTime;

    public CallRecordingRuleTimeDialog(final Context context) {
        super(context);

        View view = LayoutInflater.from(context).inflate(R.layout.dialog_call_recording_rule_time, null);
        // Must run before setDecisions(), which calls setChecked on the RadioButton fields filled
        // in here.
        ButterKnife.bind(this, view);

        setTitle(R.string.dialog_call_recording_rule_time_title);
        setCustomView(view);

        setDecisions();

        setNegativeButton(R.string.cancel_btn, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                cancel();
            }
        });
    }

    private void setDecisions() {

        int timeCode = Preferences.getCrRuleTime();
        // With seven constants, codes 0 to 6 map to NEVER through YEAR; a code of 7 or more leaves
        // every option unchecked and mRuleTime null.
        if (timeCode < RuleTime.values().length) {
            mRuleTime = RuleTime.values()[timeCode];

            switch (mRuleTime) {
                case NEVER: {
                    mChoiceNever.setChecked(true);
                    break;
                }
                case DAY: {
                    mChoice1d.setChecked(true);
                    break;
                }
                case WEEK: {
                    mChoice7d.setChecked(true);
                    break;
                }
                case MONTH: {
                    mChoice1m.setChecked(true);
                    break;
                }
                case MONTH3: {
                    mChoice3m.setChecked(true);
                    break;
                }
                case MONTH6: {
                    mChoice6m.setChecked(true);
                    break;
                }
                case YEAR: {
                    mChoice1y.setChecked(true);
                    break;
                }
            }
        }
    }

    @OnClick({R.id.choice_never, R.id.choice_1d, R.id.choice_7d, R.id.choice_1m,
            R.id.choice_3m, R.id.choice_6m, R.id.choice_1y})
    void onRadioButtonClick(View radioButton) {
        // Each button is set from an identity test against the clicked view, so exactly the
        // clicked period stays checked, whatever was checked before.
        mChoiceNever.setChecked(radioButton == mChoiceNever);
        mChoice1d.setChecked(radioButton == mChoice1d);
        mChoice7d.setChecked(radioButton == mChoice7d);
        mChoice1m.setChecked(radioButton == mChoice1m);
        mChoice3m.setChecked(radioButton == mChoice3m);
        mChoice6m.setChecked(radioButton == mChoice6m);
        mChoice1y.setChecked(radioButton == mChoice1y);


        // After the loop above, only the clicked button is checked, so the first branch whose
        // button is checked picks the matching constant.
        if (mChoiceNever.isChecked()) {
            mRuleTime = RuleTime.NEVER;
        } else if (mChoice1d.isChecked()) {
            mRuleTime = RuleTime.DAY;
        } else if (mChoice7d.isChecked()) {
            mRuleTime = RuleTime.WEEK;
        } else if (mChoice1m.isChecked()) {
            mRuleTime = RuleTime.MONTH;
        } else if (mChoice3m.isChecked()) {
            mRuleTime = RuleTime.MONTH3;
        } else if (mChoice6m.isChecked()) {
            mRuleTime = RuleTime.MONTH6;
        } else if (mChoice1y.isChecked()) {
            mRuleTime = RuleTime.YEAR;
        }

        // The ordinal is the saved format: choosing the three-month option stores 4, so reordering
        // or inserting constants would change how saved codes are read.
        Preferences.setCrRuleTime(mRuleTime.ordinal());

        // Closing through cancel() also runs any cancel listener set on the base dialog, because
        // cancel() goes through the AlertDialog's cancel.
        cancel();
        TrackerApplication.showToast(mContext.getString(R.string.call_recording_rule_updated));
    }

    public enum RuleTime {
        /**
         * Each label is read from the application context when the enum class is first loaded, so
         * getAppContext() must be ready by then, and the labels keep the locale active at that
         * moment.
         */
        NEVER(TrackerApplication.getAppContext().getString(R.string.dialog_call_rec_rule_time_never)),
        DAY(TrackerApplication.getAppContext().getString(R.string.dialog_call_rec_rule_time_day)),
        WEEK(TrackerApplication.getAppContext().getString(R.string.dialog_call_rec_rule_time_7_days)),
        MONTH(TrackerApplication.getAppContext().getString(R.string.dialog_call_rec_rule_time_month)),
        MONTH3(TrackerApplication.getAppContext().getString(R.string.dialog_call_rec_rule_time_3_months)),
        MONTH6(TrackerApplication.getAppContext().getString(R.string.dialog_call_rec_rule_time_6_months)),
        YEAR(TrackerApplication.getAppContext().getString(R.string.dialog_call_rec_rule_time_year));

        private final String name;

        RuleTime (String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            // Returns the localized label so that the constant can be shown directly as text.
            return name;
        }
    }
}
