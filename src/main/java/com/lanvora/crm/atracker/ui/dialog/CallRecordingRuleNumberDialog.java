/*
 * Lets the user pick one of six rule-number options and saves the pick as an enum ordinal in
 * Preferences. The constructor inflates the layout, binds the radio buttons through ButterKnife,
 * checks the stored option in setDecisions(), and adds a cancel button. The caller then calls
 * show(). A click on any option checks only that button, saves its ordinal, closes the dialog and
 * shows a toast, so there is no separate confirm step.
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

public class CallRecordingRuleNumberDialog extends BaseCustomDialog {

    @BindView(R.id.choice_no_limit)
    RadioButton mChoiceNoLimit;
    @BindView(R.id.choice_10)
    RadioButton mChoice10;
    @BindView(R.id.choice_25)
    RadioButton mChoice25;
    @BindView(R.id.choice_50)
    RadioButton mChoice50;
    @BindView(R.id.choice_75)
    RadioButton mChoice75;
    @BindView(R.id.choice_100)
    RadioButton mChoice100;
    /**
     * Null until setDecisions() finds a stored code within range or the user clicks an option.
     */
    private RuleNumber mRuleNumber;

    public CallRecordingRuleNumberDialog(final Context context) {
        super(context);

        View view = LayoutInflater.from(context).inflate(R.layout.dialog_call_recording_rule_number, null);
        // Binding has to come before setDecisions(), which reads the RadioButton fields that this
        // call fills in.
        ButterKnife.bind(this, view);

        setTitle(R.string.dialog_call_recording_rule_number_title);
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

        int numberCode = Preferences.getCrRuleNumber();
        // A stored code at or above the number of constants, for example 6 here, leaves every
        // option unchecked and mRuleNumber null.
        if (numberCode < RuleNumber.values().length) {
            mRuleNumber = RuleNumber.values()[numberCode];

            switch (mRuleNumber) {
                case NO_LIMIT: {
                    mChoiceNoLimit.setChecked(true);
                    break;
                }
                case N10: {
                    mChoice10.setChecked(true);
                    break;
                }
                case N25: {
                    mChoice25.setChecked(true);
                    break;
                }
                case N50: {
                    mChoice50.setChecked(true);
                    break;
                }
                case N75: {
                    mChoice75.setChecked(true);
                    break;
                }
                case N100: {
                    mChoice100.setChecked(true);
                    break;
                }
            }
        }
    }

    @OnClick({R.id.choice_no_limit, R.id.choice_10, R.id.choice_25, R.id.choice_50,
            R.id.choice_75, R.id.choice_100})
    void onRadioButtonClick(View radioButton) {
        // Each button is set from an identity test against the clicked view, so only that one ends
        // up checked, whatever was checked before.
        mChoiceNoLimit.setChecked(radioButton == mChoiceNoLimit);
        mChoice10.setChecked(radioButton == mChoice10);
        mChoice25.setChecked(radioButton == mChoice25);
        mChoice50.setChecked(radioButton == mChoice50);
        mChoice75.setChecked(radioButton == mChoice75);
        mChoice100.setChecked(radioButton == mChoice100);


        if (mChoiceNoLimit.isChecked()) {
            mRuleNumber = RuleNumber.NO_LIMIT;
        } else if (mChoice10.isChecked()) {
            mRuleNumber = RuleNumber.N10;
        } else if (mChoice25.isChecked()) {
            mRuleNumber = RuleNumber.N25;
        } else if (mChoice50.isChecked()) {
            mRuleNumber = RuleNumber.N50;
        } else if (mChoice75.isChecked()) {
            mRuleNumber = RuleNumber.N75;
        } else if (mChoice100.isChecked()) {
            mRuleNumber = RuleNumber.N100;
        }

        // The ordinal is the saved format, so the order of the constants matters: picking the 50
        // option stores 3, and reordering the enum would change what a saved 3 means.
        Preferences.setCrRuleNumber(mRuleNumber.ordinal());

        cancel();
        TrackerApplication.showToast(mContext.getString(R.string.call_recording_rule_updated));
    }

    public enum RuleNumber {
        /**
         * Each label is read from the application context when the enum class is first loaded.
         * getAppContext() must therefore be ready by then, and the labels stay in the locale
         * active at that moment.
         */
        NO_LIMIT(TrackerApplication.getAppContext().getString(R.string.dialog_call_rec_rule_number_no_limit)),
        N10(TrackerApplication.getAppContext().getString(R.string.dialog_call_rec_rule_number_10)),
        N25(TrackerApplication.getAppContext().getString(R.string.dialog_call_rec_rule_number_25)),
        N50(TrackerApplication.getAppContext().getString(R.string.dialog_call_rec_rule_number_50)),
        N75(TrackerApplication.getAppContext().getString(R.string.dialog_call_rec_rule_number_75)),
        N100(TrackerApplication.getAppContext().getString(R.string.dialog_call_rec_rule_number_100));

        private final String name;

        RuleNumber (String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            // Returns the localized label rather than the constant name.
            return name;
        }
    }
}
