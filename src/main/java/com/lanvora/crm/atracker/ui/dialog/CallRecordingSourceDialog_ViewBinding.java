/*
 * Connects the eight audio-source radio buttons of CallRecordingSourceDialog's layout to its
 * fields and sends each click to its onRadioButtonClick. That method checks the clicked button
 * alone and saves the matching source. The constructor does lookup, cast, field assignment, local
 * storage and listener setup for each id in turn. unbind clears the dialog fields, removes every
 * listener, forgets the stored views and refuses to run twice.
 */
package com.lanvora.crm.atracker.ui.dialog;

import android.view.View;
import android.widget.RadioButton;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.lanvora.crm.atracker.R;

public class CallRecordingSourceDialog_ViewBinding implements Unbinder {
    /**
     * Non-null from construction until unbind. Its null state is the only guard against unbinding
     * twice.
     */
    private CallRecordingSourceDialog target;

    /**
     * The buttons are kept apart from the dialog's fields so unbind can detach their listeners
     * even after those fields are nulled.
     */
    private View view7f090074;
    private View view7f09007a;
    private View view7f090079;
    private View view7f090076;
    private View view7f09007d;
    private View view7f09007b;
    private View view7f09007c;
    private View view7f090075;

    /**
     * The source view must contain all eight ids. findRequiredView throws IllegalStateException
     * quoting the description string when one is missing, and castView throws when the view is not
     * a RadioButton, so the whole bind fails before any listener fires.
     */
    public CallRecordingSourceDialog_ViewBinding(final CallRecordingSourceDialog target, View source) {
        this.target = target;

        View view;
        // Auto is bound first, but binding order has no effect on which button ends up checked.
        // That is decided by the stored preference in the dialog's setSource and by
        // onRadioButtonClick.
        view = Utils.findRequiredView(source, R.id.call_recording_source_auto, "field 'mRbSourceAuto' and method 'onRadioButtonClick'");
        target.mRbSourceAuto = Utils.castView(view, R.id.call_recording_source_auto, "field 'mRbSourceAuto'", RadioButton.class);
        view7f090074 = view;
        // A debounced listener ignores a click that arrives before an earlier debounced click has
        // been re-enabled on the main thread, so a double tap saves and closes only once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.onRadioButtonClick(clicked);
            }
        });
        // The same pattern repeats for the remaining buttons. Each forwards the clicked view so
        // the dialog can compare it by identity with its fields.
        view = Utils.findRequiredView(source, R.id.call_recording_source_voice_communication, "field 'mRbSourceVoiceCommunication' and method 'onRadioButtonClick'");
        target.mRbSourceVoiceCommunication = Utils.castView(view, R.id.call_recording_source_voice_communication, "field 'mRbSourceVoiceCommunication'", RadioButton.class);
        view7f09007a = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.onRadioButtonClick(clicked);
            }
        });
        view = Utils.findRequiredView(source, R.id.call_recording_source_voice_call, "field 'mRbSourceVoiceCall' and method 'onRadioButtonClick'");
        target.mRbSourceVoiceCall = Utils.castView(view, R.id.call_recording_source_voice_call, "field 'mRbSourceVoiceCall'", RadioButton.class);
        view7f090079 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.onRadioButtonClick(clicked);
            }
        });
        view = Utils.findRequiredView(source, R.id.call_recording_source_mic, "field 'mRbSourceMic' and method 'onRadioButtonClick'");
        target.mRbSourceMic = Utils.castView(view, R.id.call_recording_source_mic, "field 'mRbSourceMic'", RadioButton.class);
        view7f090076 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.onRadioButtonClick(clicked);
            }
        });
        view = Utils.findRequiredView(source, R.id.call_recording_source_voice_uplink, "field 'mRbSourceVoiceUplink' and method 'onRadioButtonClick'");
        target.mRbSourceVoiceUplink = Utils.castView(view, R.id.call_recording_source_voice_uplink, "field 'mRbSourceVoiceUplink'", RadioButton.class);
        view7f09007d = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.onRadioButtonClick(clicked);
            }
        });
        view = Utils.findRequiredView(source, R.id.call_recording_source_voice_downlink, "field 'mRbSourceVoiceDownlink' and method 'onRadioButtonClick'");
        target.mRbSourceVoiceDownlink = Utils.castView(view, R.id.call_recording_source_voice_downlink, "field 'mRbSourceVoiceDownlink'", RadioButton.class);
        view7f09007b = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.onRadioButtonClick(clicked);
            }
        });
        view = Utils.findRequiredView(source, R.id.call_recording_source_voice_recognition, "field 'mRbSourceVoiceRecognition' and method 'onRadioButtonClick'");
        target.mRbSourceVoiceRecognition = Utils.castView(view, R.id.call_recording_source_voice_recognition, "field 'mRbSourceVoiceRecognition'", RadioButton.class);
        view7f09007c = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.onRadioButtonClick(clicked);
            }
        });
        // Camcorder is the last of the eight. Adding a source means adding a block here, a field
        // above and matching lines in unbind.
        view = Utils.findRequiredView(source, R.id.call_recording_source_camcorder, "field 'mRbSourceCamcorder' and method 'onRadioButtonClick'");
        target.mRbSourceCamcorder = Utils.castView(view, R.id.call_recording_source_camcorder, "field 'mRbSourceCamcorder'", RadioButton.class);
        view7f090075 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.onRadioButtonClick(clicked);
            }
        });
    }

    @Override
    public void unbind() {
        // Read into a local so the dialog's fields can still be cleared after this reference is
        // nulled. A second call finds null and throws.
        CallRecordingSourceDialog target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // Dialog fields are nulled before the listeners are removed, so dialog code that touches
        // these buttons after unbind sees null.
        target.mRbSourceAuto = null;
        target.mRbSourceVoiceCommunication = null;
        target.mRbSourceVoiceCall = null;
        target.mRbSourceMic = null;
        target.mRbSourceVoiceUplink = null;
        target.mRbSourceVoiceDownlink = null;
        target.mRbSourceVoiceRecognition = null;
        target.mRbSourceCamcorder = null;

        // Each anonymous listener holds the dialog through the captured target, so clearing it
        // breaks the link from the button view back to the dialog.
        view7f090074.setOnClickListener(null);
        view7f090074 = null;
        view7f09007a.setOnClickListener(null);
        view7f09007a = null;
        view7f090079.setOnClickListener(null);
        view7f090079 = null;
        view7f090076.setOnClickListener(null);
        view7f090076 = null;
        view7f09007d.setOnClickListener(null);
        view7f09007d = null;
        view7f09007b.setOnClickListener(null);
        view7f09007b = null;
        view7f09007c.setOnClickListener(null);
        view7f09007c = null;
        view7f090075.setOnClickListener(null);
        view7f090075 = null;
    }
}
