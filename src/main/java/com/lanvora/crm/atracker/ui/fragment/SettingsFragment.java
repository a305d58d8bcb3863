package com.lanvora.crm.atracker.ui.fragment;

import android.content.DialogInterface;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.lanvora.crm.atracker.Configuration;
import com.lanvora.crm.atracker.R;
import com.lanvora.crm.atracker.miscellaneous.Preferences;
import com.lanvora.crm.atracker.ui.activity.MainActivity;
import com.lanvora.crm.atracker.ui.dialog.BaseCustomDialog;
import com.lanvora.crm.atracker.ui.dialog.CallRecordingRuleNumberDialog;
import com.lanvora.crm.atracker.ui.dialog.CallRecordingRuleTimeDialog;
import com.lanvora.crm.atracker.ui.dialog.CallRecordingSourceDialog;
import com.lanvora.crm.atracker.ui.dialog.RulePendingDialog;
import com.lanvora.crm.atracker.ui.dialog.SignatureDialog;

/**
 * Application settings: the signature added to descriptions, the retry period of pending
 * activities and, when call recording is built in, the recording options. Each dialog saves its
 * value and cancels itself, so the screen is refreshed on cancel.
 */
public class SettingsFragment extends BaseFragment {

    @BindView(R.id.signature_switch) SwitchCompat mSignatureSwitch;
    @BindView(R.id.signature_edit_text) TextView mSignatureText;
    @BindView(R.id.rule_pending_text) TextView mRulePendingText;
    @BindView(R.id.call_recording_group) View mCallRecordingSettingsCard;
    @BindView(R.id.rule_time_text) TextView mRuleTimeText;
    @BindView(R.id.rule_number_text) TextView mRuleNumberText;
    @BindView(R.id.call_recording_source_value) TextView mSourceValue;

    /**
     * Also runs when a dialog is dismissed without saving, which redraws the same values.
     */
    private final DialogInterface.OnCancelListener mRefreshListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            renderValues();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_settings, container, false);
        ButterKnife.bind(this, view);

        // When call recording is not built in, the card is hidden and renderValues skips its
        // fields.
        mCallRecordingSettingsCard.setVisibility(Configuration.CALL_RECORDING_ENABLED ? View.VISIBLE : View.GONE);
        renderValues();

        return view;
    }

    /**
     * Reads every value again from Preferences, so it can follow any change. The rule values are
     * stored as enum ordinals; a stored index outside the enum's range throws
     * ArrayIndexOutOfBoundsException.
     */
    private void renderValues() {
        final boolean signatureEnabled = Preferences.isSignatureEnabled();
        mSignatureSwitch.setChecked(signatureEnabled);
        mSignatureText.setEnabled(signatureEnabled);
        mSignatureText.setText(Preferences.getSignature());
        // The stored index picks the constant, e.g. 0 shows the text of the first RulePending
        // constant.
        mRulePendingText.setText(RulePendingDialog.RulePending.values()[Preferences.getGRulePending()].toString());

        if (Configuration.CALL_RECORDING_ENABLED) {
            mRuleTimeText.setText(CallRecordingRuleTimeDialog.RuleTime.values()[Preferences.getCrRuleTime()].toString());
            mRuleNumberText.setText(CallRecordingRuleNumberDialog.RuleNumber.values()[Preferences.getCrRuleNumber()].toString());
            mSourceValue.setText(getSourceLabel(Preferences.getCallRecorderSource()));
        }
    }

    /**
     * Maps a MediaRecorder.AudioSource constant to its label. Any value not listed, DEFAULT
     * included, is shown with the "auto" label.
     */
    private static int getSourceLabel(int source) {
        switch (source) {
            case MediaRecorder.AudioSource.VOICE_COMMUNICATION:
                return R.string.call_recording_source_voice_communication;
            case MediaRecorder.AudioSource.VOICE_CALL:
                return R.string.call_recording_source_voice_call;
            case MediaRecorder.AudioSource.MIC:
                return R.string.call_recording_source_mic;
            case MediaRecorder.AudioSource.VOICE_UPLINK:
                return R.string.call_recording_source_voice_uplink;
            case MediaRecorder.AudioSource.VOICE_DOWNLINK:
                return R.string.call_recording_source_voice_downlink;
            case MediaRecorder.AudioSource.VOICE_RECOGNITION:
                return R.string.call_recording_source_voice_recognition;
            case MediaRecorder.AudioSource.CAMCORDER:
                return R.string.call_recording_source_camcorder;
            default:
                return R.string.call_recording_source_auto;
        }
    }

    /**
     * Opening a dialog any other way leaves the screen showing the old value after it closes.
     */
    private void showDialog(BaseCustomDialog dialog) {
        dialog.setOnCancelListener(mRefreshListener);
        dialog.show();
    }

    @OnClick(R.id.signature_toggler)
    void switchSignature() {
        // The new state is the opposite of what the switch shows. renderValues then sets the
        // switch from the saved preference.
        final boolean enabled = !mSignatureSwitch.isChecked();
        Preferences.setSignatureEnabled(enabled);
        renderValues();
    }

    /**
     * The row, its title and its text all open the same dialog.
     */
    @OnClick({R.id.signature_edit, R.id.signature_edit_title, R.id.signature_edit_text})
    void onSignatureEditClick() {
        showDialog(new SignatureDialog(getActivity()));
    }

    @OnClick({R.id.rule_pending, R.id.rule_pending_title, R.id.rule_pending_text})
    void onRulePendingClick() {
        showDialog(new RulePendingDialog(getContext()));
    }

    @OnClick({R.id.rule_time, R.id.rule_time_title, R.id.rule_time_text})
    void onRuleTimeClick() {
        showDialog(new CallRecordingRuleTimeDialog(getContext()));
    }

    @OnClick({R.id.rule_number, R.id.rule_number_title, R.id.rule_number_text})
    void onRuleNumberClick() {
        showDialog(new CallRecordingRuleNumberDialog(getContext()));
    }

    @OnClick({R.id.recording_source, R.id.call_recording_source_title})
    void onCallRecordingSourceClick() {
        showDialog(new CallRecordingSourceDialog(getContext()));
    }

    @Override
    public int getActiveItemId() {
        return MainActivity.DRAWER_ITEM_SETTINGS;
    }

    @Override
    public int getTitle() {
        return R.string.settings_drawer_title;
    }
}
