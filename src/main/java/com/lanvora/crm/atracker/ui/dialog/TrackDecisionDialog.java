/*
 * Asks whether to track a call or message for a given look-up key, and can store the answer as a
 * tracking rule. Track and Cancel each build a RulesPair from the existing rule with only the slot
 * for the activity type replaced. If the remember box counts as selected, they write that pair
 * through SyncDatabaseManager. Then they dismiss, notify the listener and log an analytics event.
 * The listener is read at click time, so it must be set before a button is pressed to receive
 * callbacks.
 */
package com.lanvora.crm.atracker.ui.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.lanvora.crm.atracker.R;
import com.lanvora.crm.atracker.data.PhoneActivity;
import com.lanvora.crm.atracker.data.TrackingRule;
import com.lanvora.crm.atracker.db.manager.SyncDatabaseManager;
import com.lanvora.crm.atracker.listener.TrackDecisionListener;
import com.lanvora.crm.atracker.miscellaneous.Preferences;
import com.lanvora.crm.atracker.ui.flurry.Constants;
import com.lanvora.crm.atracker.ui.flurry.FlurryHelper;

import java.util.HashMap;

public class TrackDecisionDialog extends BaseCustomDialog {

    @BindView(R.id.decision_dialog_remember_check_box)
    CheckBox mRememberMeCheckBox;

    /**
     * May stay null; every callback site checks it first, so a dialog without a listener still
     * writes rules and logs events.
     */
    private TrackDecisionListener mTrackDecisionListener;

    public TrackDecisionDialog(Context context, String title, boolean customComponentVisible, ViewGroup parentView, final TrackingRule rule, final String lookUpKey, final PhoneActivity.Type activityType) {
        super(context);
        final SyncDatabaseManager syncDatabaseManager = new SyncDatabaseManager();
        // The layout is attached only when a title is given or the caller asks for it; with a null
        // title and a false flag it is still inflated and bound, but not set as the custom view.
        boolean isCustomViewVisible = title != null || customComponentVisible;

        LayoutInflater layoutInflater = LayoutInflater.from(context);
        // attachToRoot is false, so parentView only supplies layout parameters and the view is not
        // added to it.
        View dialogLayout = layoutInflater.inflate(R.layout.dialog_decision, parentView, false);
        ButterKnife.bind(this, dialogLayout);

        if (isCustomViewVisible) {
            setCustomView(dialogLayout);
        }

        setPositiveButton(R.string.track_btn, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                boolean isRememeberChoiceSelected = isRememberChoiceSelected();
                // Example: an existing rule with calls DO_NOT_TRACK and messages TRACK_ALL, on a
                // CALL, gives calls TRACK_ALL and messages TRACK_ALL; the pair is built even when
                // it will not be stored.
                RulesPair pairAfter = RulesPair.fromRule(rule, TrackingRule.RuleType.TRACK_ALL, activityType);

                if (isRememeberChoiceSelected) {
                    // With a rule, its row is updated by id; without one, a new rule is added for
                    // the current user and lookUpKey, with NOT_SPECIFIED for the other activity
                    // type.
                    if (rule != null) {
                        // update tracking rules
                        syncDatabaseManager.updateRule(rule.getId(), pairAfter.callsRuleType, pairAfter.messagesRuleType);
                    } else {
                        // add new rule
                        syncDatabaseManager.addRule(Preferences.getCurrentUserId(), lookUpKey, pairAfter.callsRuleType, pairAfter.messagesRuleType);
                    }
                }

                TrackDecisionDialog.this.dismiss();
                Preferences.ConnectionState connectionState = Preferences.getConnectionState();
                // Any connection state other than SUCCESS reports onFailure; the rule has already
                // been written by then and is not undone.
                if (connectionState != Preferences.ConnectionState.SUCCESS) {
                    if (mTrackDecisionListener != null) {
                        mTrackDecisionListener.onFailure();
                    }
                } else {
                    if (mTrackDecisionListener != null) {
                        mTrackDecisionListener.onSuccess();
                    }
                }

                HashMap<String, String> parameters = new HashMap<>();
                parameters.put(Constants.PARAMETER_APP_CONFIGURED, connectionState != Preferences.ConnectionState.SUCCESS ? Constants.PARAMETER_VALUE_APP_NOT_CONFIGURED : Constants.PARAMETER_VALUE_APP_CONFIGURED);
                FlurryHelper.logEvent(Constants.EVENT_TRACK_YES_CLICK, parameters);
            }
        });
        setNegativeButton(R.string.cancel_btn, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                boolean isRememeberChoiceSelected = isRememberChoiceSelected();
                // Mirrors the Track handler with DO_NOT_TRACK, but reports onCancel instead of
                // success or failure, and logs its event before the callback.
                RulesPair pairAfter = RulesPair.fromRule(rule, TrackingRule.RuleType.DO_NOT_TRACK, activityType);

                if (isRememeberChoiceSelected) {
                    if (rule != null) {
                        // update tracking rules
                        syncDatabaseManager.updateRule(rule.getId(), pairAfter.callsRuleType, pairAfter.messagesRuleType);
                    } else {
                        // add new rule
                        syncDatabaseManager.addRule(Preferences.getCurrentUserId(), lookUpKey, pairAfter.callsRuleType, pairAfter.messagesRuleType);
                    }
                }

                TrackDecisionDialog.this.dismiss();
                FlurryHelper.logEvent(Constants.EVENT_TRACK_NO_CLICK);
                if (mTrackDecisionListener != null) {
                    mTrackDecisionListener.onCancel();
                }
            }
        });

        // Cancelling without pressing a button writes no rule and logs no event; it only reports
        // onCancel.
        this.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                if (mTrackDecisionListener != null) {
                    mTrackDecisionListener.onCancel();
                }
            }
        });
    }

    public void setListener(TrackDecisionListener trackDecisionListener) {
        this.mTrackDecisionListener = trackDecisionListener;
    }

    private boolean isRememberChoiceSelected() {
        // Both conditions must hold: a checked box whose visibility is INVISIBLE or GONE does not
        // count as a remembered choice.
        return mRememberMeCheckBox.isChecked() && mRememberMeCheckBox.getVisibility() == View.VISIBLE;
    }

    private static class RulesPair {
        public TrackingRule.RuleType callsRuleType = TrackingRule.RuleType.NOT_SPECIFIED;
        public TrackingRule.RuleType messagesRuleType = TrackingRule.RuleType.NOT_SPECIFIED;

        /**
         * Starts from the rule's two types, or NOT_SPECIFIED for both when rule is null, then
         * replaces only one: CALL replaces the calls type, and every other activity type replaces
         * the messages type. Example: null rule, a non-call activity and DO_NOT_TRACK give calls
         * NOT_SPECIFIED and messages DO_NOT_TRACK.
         */
        public static RulesPair fromRule(TrackingRule rule, TrackingRule.RuleType after, PhoneActivity.Type activityType) {
            RulesPair rulesPair = new RulesPair();
            rulesPair.callsRuleType = rule != null ? rule.getCallsRuleType() : TrackingRule.RuleType.NOT_SPECIFIED;
            rulesPair.messagesRuleType = rule != null ? rule.getMessagesRuleType() : TrackingRule.RuleType.NOT_SPECIFIED;
            if (PhoneActivity.Type.CALL == activityType) {
                rulesPair.callsRuleType = after;
            } else {
                rulesPair.messagesRuleType = after;
            }
            return rulesPair;
        }

    }

}
