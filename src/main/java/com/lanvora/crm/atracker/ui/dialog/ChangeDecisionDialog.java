/*
 * Lets the user choose, separately for calls and for messages, whether a tracking rule should ask,
 * not track, or track all. It starts from the given rule's two rule types and mirrors radio group
 * changes into a shared Decisions object. It exposes that object and an OK callback so the caller
 * can read the result when OK is pressed. Cancel always dismisses; OK either runs the caller's
 * Runnable or dismisses.
 */
package com.lanvora.crm.atracker.ui.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.lanvora.crm.atracker.R;
import com.lanvora.crm.atracker.data.TrackingRule;

public class ChangeDecisionDialog extends BaseCustomDialog {

    /**
     * Mutable holder for the two choices. NOT_SPECIFIED means no button in that group is checked.
     */
    public static class Decisions {
        public TrackingRule.RuleType callsDecision = TrackingRule.RuleType.NOT_SPECIFIED;
        public TrackingRule.RuleType messagesDecision = TrackingRule.RuleType.NOT_SPECIFIED;
    }

    @BindView(R.id.radio_group_calls)       RadioGroup mCallsDecisionGroup;
    @BindView(R.id.radio_group_messages)    RadioGroup mMessagesDecisionGroup;

    private Decisions mCurrentDecisions;
    private Runnable mOnClickListener;

    public ChangeDecisionDialog(Context context, TrackingRule currentRule, final ViewGroup parent) {
        super(context);

        LayoutInflater factory = LayoutInflater.from(context);
        // The parent supplies layout parameters only. attachToRoot is false, so the content is not
        // added to the parent and is set as the dialog's custom view instead.
        View contentView = factory.inflate(R.layout.dialog_change_decision, parent, false);

        ButterKnife.bind(this, contentView);
        setCustomView(contentView);

        mCurrentDecisions = new Decisions();
        // With a null rule, both decisions stay NOT_SPECIFIED and neither group shows a checked
        // button.
        if (currentRule != null) {
            mCurrentDecisions.callsDecision = currentRule.getCallsRuleType();
            mCurrentDecisions.messagesDecision = currentRule.getMessagesRuleType();
        }

        // The listeners go on before renderDecisions, so each check() call there also fires
        // onCheckedChanged, which writes back the same value it was rendered from.
        attachRadioGroupsListeners();
        renderDecisions();
        renderButtons();
    }

    private void attachRadioGroupsListeners() {
        mCallsDecisionGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // A checkedId not listed here, such as -1 after the group is cleared, leaves the
                // decision as it was. The listener never sets NOT_SPECIFIED.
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
        });

        mMessagesDecisionGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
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
        });
    }

    private void renderDecisions() {
        // NOT_SPECIFIED, and any other type, hits default and leaves the group unchecked.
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
            default:break;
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
            default:break;
        }
    }

    private void renderButtons() {
        setPositiveButton(R.string.ok_btn, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // When a listener is set, OK does not dismiss the dialog itself. The Runnable is
                // read at click time, so setListener may be called after construction.
                if (mOnClickListener != null) {
                    mOnClickListener.run();
                } else {
                    dismiss();
                }
            }
        });
        setNegativeButton(R.string.cancel_btn, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dismiss();
            }
        });
    }

    /**
     * Returns the live object rather than a copy, so later radio changes also show up in a
     * reference taken earlier.
     */
    public Decisions getSelectedDecisions() {
        return mCurrentDecisions;
    }

    public void setListener(Runnable listener) {
        mOnClickListener = listener;
    }
}
