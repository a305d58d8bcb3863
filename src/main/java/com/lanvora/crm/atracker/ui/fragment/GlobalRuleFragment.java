/*
 * Lets the current user view and change a single global tracking rule, with one choice for calls
 * and one for messages. The screen's state lives in mCurrentDecisions. onCreateView binds the
 * views, attaches radio listeners that write each checked button into that state, then loads the
 * stored rule, copies its two rule types in and checks the matching buttons. The confirm button
 * saves both current choices through SyncDatabaseManager under the current user id. The listeners
 * are attached before the stored rule is rendered, so the check calls in renderDecisions feed the
 * same values straight back into mCurrentDecisions.
 */
package com.lanvora.crm.atracker.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.lanvora.crm.atracker.R;
import com.lanvora.crm.atracker.TrackerApplication;
import com.lanvora.crm.atracker.data.TrackingRule;
import com.lanvora.crm.atracker.db.manager.SyncDatabaseManager;
import com.lanvora.crm.atracker.miscellaneous.Preferences;
import com.lanvora.crm.atracker.ui.activity.MainActivity;
import com.lanvora.crm.atracker.ui.dialog.ChangeDecisionDialog;

public class GlobalRuleFragment extends BaseFragment implements View.OnClickListener {

    @BindView(R.id.radio_group_calls)
    RadioGroup mCallsDecisionGroup;
    @BindView(R.id.radio_group_messages)
    RadioGroup mMessagesDecisionGroup;

    @BindView(R.id.confirm_button)
    TextView confirmButton;

    private SyncDatabaseManager syncDatabaseManager;

    /**
     * Working copy of the two choices; it is what the confirm button saves, whether the values
     * came from the stored rule or from radio clicks.
     */
    private ChangeDecisionDialog.Decisions mCurrentDecisions;
    /**
     * Rule last read for the current user; null when none is stored.
     */
    TrackingRule globalRule;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.fragment_global_rule, container, false);
        // Binding must come first, because every later step in this method uses the bound radio
        // groups or the confirm button.
        ButterKnife.bind(this, v);

        setHasOptionsMenu(true);

        syncDatabaseManager = new SyncDatabaseManager();

        mCurrentDecisions = new ChangeDecisionDialog.Decisions();

        confirmButton.setOnClickListener(this);

        attachRadioGroupsListeners();
        renderButtons();
        getGlobalRuleData();

        return v;
    }

    private void getGlobalRuleData() {
        globalRule = syncDatabaseManager.getGlobalRule(Preferences.getCurrentUserId());

        // With no stored rule, the decisions keep whatever a new Decisions starts with, and this
        // code checks no button.
        if(globalRule != null) {
            mCurrentDecisions.callsDecision = globalRule.getCallsRuleType();
            mCurrentDecisions.messagesDecision = globalRule.getMessagesRuleType();

            renderDecisions();
        }


    }

    private void renderButtons() {
    }

    private void attachRadioGroupsListeners() {
        mCallsDecisionGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        // Maps the checked button id to a rule type; any other id, such as the -1
                        // a RadioGroup reports when its check is cleared, leaves the calls choice
                        // unchanged.
                        switch (checkedId) {
                            case R.id.ask_me_calls:
                                mCurrentDecisions.callsDecision = TrackingRule.RuleType.ASK_ME;
                                break;
                            case R.id.not_track_calls:
                                mCurrentDecisions.callsDecision = TrackingRule.RuleType.DO_NOT_TRACK;
                                break;
                            case R.id.track_all_calls:
                                mCurrentDecisions.callsDecision = TrackingRule.RuleType.TRACK_ALL;
                                break;
                        }
                    }
                }
        );

        mMessagesDecisionGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        // Same mapping as the calls group, applied to the messages choice.
                        switch (checkedId) {
                            case R.id.ask_me_messages:
                                mCurrentDecisions.messagesDecision = TrackingRule.RuleType.ASK_ME;
                                break;
                            case R.id.not_track_messages:
                                mCurrentDecisions.messagesDecision = TrackingRule.RuleType.DO_NOT_TRACK;
                                break;
                            case R.id.track_all_messages:
                                mCurrentDecisions.messagesDecision = TrackingRule.RuleType.TRACK_ALL;
                                break;
                        }
                    }
                }
        );
    }

    /**
     * Inverse of the listener mapping. It is only reached from getGlobalRuleData after both fields
     * were copied from a non-null rule, since switching on a null enum would throw.
     */
    private void renderDecisions() {
        switch (mCurrentDecisions.callsDecision) {
            case ASK_ME:
                mCallsDecisionGroup.check(R.id.ask_me_calls);
                break;
            case DO_NOT_TRACK:
                mCallsDecisionGroup.check(R.id.not_track_calls);
                break;
            case TRACK_ALL:
                mCallsDecisionGroup.check(R.id.track_all_calls);
                break;
        }
        switch (mCurrentDecisions.messagesDecision) {
            case ASK_ME:
                mMessagesDecisionGroup.check(R.id.ask_me_messages);
                break;
            case DO_NOT_TRACK:
                mMessagesDecisionGroup.check(R.id.not_track_messages);
                break;
            case TRACK_ALL:
                mMessagesDecisionGroup.check(R.id.track_all_messages);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        if (v == confirmButton) {
            // Both choices are saved in one call. The toast appears only when the update reports
            // success; a false result shows nothing.
            if(syncDatabaseManager.updateGlobalRule(Preferences.getCurrentUserId(), mCurrentDecisions.callsDecision, mCurrentDecisions.messagesDecision)) {
                TrackerApplication.showToast(R.string.global_rules_updated);
            }
        }
    }

    @Override
    public int getActiveItemId() {
        return MainActivity.GLOBAL_DRAWER_ITEM_RULES;
    }

    @Override
    public int getTitle() {
        return R.string.global_rules_drawer_title;
    }
}
