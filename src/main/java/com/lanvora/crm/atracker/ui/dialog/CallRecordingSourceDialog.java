/*
 * Lets the user pick which MediaRecorder audio source call recording uses, stored through
 * Preferences. On construction it inflates its layout, binds the eight radio buttons and checks
 * the one matching the stored source. A click on any button makes it the only checked one, maps it
 * to an audio source constant, saves that and closes the dialog. There is no confirm button, so
 * each click is final; Cancel closes without saving.
 */
package com.lanvora.crm.atracker.ui.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaRecorder;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.lanvora.crm.atracker.R;
import com.lanvora.crm.atracker.miscellaneous.Preferences;

@SuppressLint("InflateParams")
public class CallRecordingSourceDialog extends BaseCustomDialog {

    @BindView(R.id.call_recording_source_auto)          RadioButton mRbSourceAuto;
    @BindView(R.id.call_recording_source_voice_communication) RadioButton mRbSourceVoiceCommunication;
    @BindView(R.id.call_recording_source_voice_call)    RadioButton mRbSourceVoiceCall;
    @BindView(R.id.call_recording_source_mic)           RadioButton mRbSourceMic;
    @BindView(R.id.call_recording_source_voice_uplink)  RadioButton mRbSourceVoiceUplink;
    @BindView(R.id.call_recording_source_voice_downlink) RadioButton mRbSourceVoiceDownlink;
    @BindView(R.id.call_recording_source_voice_recognition) RadioButton mRbSourceVoiceRecognition;
    @BindView(R.id.call_recording_source_camcorder)     RadioButton mRbSourceCamcorder;

    private int mSource;

    public CallRecordingSourceDialog(Context context) {
        super(context);

        // The layout is inflated with a null parent, which the SuppressLint on the class covers.
        // Binding must happen before setSource, because setSource reads the bound buttons.
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_call_recording_source, null);
        ButterKnife.bind(this, view);

        setTitle(R.string.dialog_call_recording_source_title);
        setCustomView(view);
        setSource();

        setNegativeButton(R.string.cancel_btn, new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                cancel();
            }
        });
    }

    /**
     * Marks the button for the stored source. Any value outside the seven listed constants falls
     * to Auto, so the -1 that Auto itself writes shows Auto checked. setChecked does not fire
     * click listeners, so preselecting here saves nothing.
     */
    private void setSource() {
        int source = Preferences.getCallRecorderSource();
        switch (source) {
            case MediaRecorder.AudioSource.MIC:
                mRbSourceMic.setChecked(true);
                break;
            case MediaRecorder.AudioSource.VOICE_UPLINK:
                mRbSourceVoiceUplink.setChecked(true);
                break;
            case MediaRecorder.AudioSource.VOICE_DOWNLINK:
                mRbSourceVoiceDownlink.setChecked(true);
                break;
            case MediaRecorder.AudioSource.VOICE_CALL:
                mRbSourceVoiceCall.setChecked(true);
                break;
            case MediaRecorder.AudioSource.CAMCORDER:
                mRbSourceCamcorder.setChecked(true);
                break;
            case MediaRecorder.AudioSource.VOICE_RECOGNITION:
                mRbSourceVoiceRecognition.setChecked(true);
                break;
            case MediaRecorder.AudioSource.VOICE_COMMUNICATION:
                mRbSourceVoiceCommunication.setChecked(true);
                break;
            default:
                mRbSourceAuto.setChecked(true);
        }
    }

    /**
     * Runs for a click on any of the eight buttons.
     */
    @OnClick({R.id.call_recording_source_voice_communication, R.id.call_recording_source_voice_call, R.id.call_recording_source_mic, R.id.call_recording_source_voice_uplink,
            R.id.call_recording_source_voice_downlink, R.id.call_recording_source_voice_recognition, R.id.call_recording_source_camcorder, R.id.call_recording_source_auto})
    void onRadioButtonClick(View radioButton) {
        // Each button is set from an identity comparison with the clicked view, so exactly one
        // ends up checked whatever grouping the layout gives them. For example, a click on Mic
        // checks Mic and unchecks the other seven, including one preselected earlier.
        mRbSourceAuto.setChecked(radioButton == mRbSourceAuto);
        mRbSourceVoiceCommunication.setChecked(radioButton == mRbSourceVoiceCommunication);
        mRbSourceVoiceCall.setChecked(radioButton == mRbSourceVoiceCall);
        mRbSourceMic.setChecked(radioButton == mRbSourceMic);
        mRbSourceVoiceUplink.setChecked(radioButton == mRbSourceVoiceUplink);
        mRbSourceVoiceDownlink.setChecked(radioButton == mRbSourceVoiceDownlink);
        mRbSourceVoiceRecognition.setChecked(radioButton == mRbSourceVoiceRecognition);
        mRbSourceCamcorder.setChecked(radioButton == mRbSourceCamcorder);

        final int source;
        // The first checked button in this chain decides the value. Auto maps to -1 rather than to
        // a MediaRecorder constant, and the final else also gives -1.
        if (mRbSourceAuto.isChecked()) {
            source = -1;
        } else if (mRbSourceVoiceCommunication.isChecked()) {
            source = MediaRecorder.AudioSource.VOICE_COMMUNICATION;
        } else if (mRbSourceVoiceCall.isChecked()) {
            source = MediaRecorder.AudioSource.VOICE_CALL;
        } else if (mRbSourceMic.isChecked()) {
            source = MediaRecorder.AudioSource.MIC;
        } else if (mRbSourceVoiceUplink.isChecked()) {
            source = MediaRecorder.AudioSource.VOICE_UPLINK;
        } else if (mRbSourceVoiceDownlink.isChecked()) {
            source = MediaRecorder.AudioSource.VOICE_DOWNLINK;
        } else if (mRbSourceVoiceRecognition.isChecked()) {
            source = MediaRecorder.AudioSource.VOICE_RECOGNITION;
        } else if (mRbSourceCamcorder.isChecked()) {
            source = MediaRecorder.AudioSource.CAMCORDER;
        } else {
            source = -1;
        }

        // The choice is saved at once and the dialog closes, so the only way to change it is to
        // open the dialog and choose again.
        Preferences.setCallRecorderSource(source);
        cancel();
    }
}
