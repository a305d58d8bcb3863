/*
 * Inserts dictated speech into an EditText at the cursor, or before a signature delimiter when the
 * field lacks focus, keeping the text before and after the insertion point. setupVoiceRecognition
 * must run before onClick, toggleListening or destroy, since it creates the recognizer, intent and
 * context those use, and it routes both buttons to onClick. onClick checks that recognition is
 * available and that audio permission is granted, then flips the listening state. When the
 * recognizer reports ready, the text and selection are captured, and every partial and the final
 * result rebuild the field from that capture. toggleListening keeps the recognizer, the button
 * icons, the shared pulse animation and mListening in step.
 */
package com.lanvora.crm.atracker.ui;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import com.lanvora.crm.atracker.R;
import com.lanvora.crm.atracker.TrackerApplication;
import com.lanvora.crm.atracker.miscellaneous.InternetUtils;
import com.lanvora.crm.atracker.miscellaneous.PermissionManager;
import com.lanvora.crm.atracker.ui.dialog.BaseCustomDialog;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;

public class VoiceRecognition implements RecognitionListener {
    private Activity mActivity;
    private final EditText mViewForText;
    private final FloatingActionButton mMainBtn;
    private final ImageButton mSupportBtn;
    /**
     * Prefix captured in onReadyForSpeech: the text before the insertion point plus a separating
     * space if needed; each partial result is appended to a fresh copy of it.
     */
    private StringBuilder mPartialBuilder;
    /**
     * One animator shared by both buttons; its target is fixed when it is first built, so later
     * starts replay it on that same button.
     */
    private ObjectAnimator mScaleDown;
    /**
     * Selection bounds captured at ready time; the text between them is replaced by the recognized
     * text, and the text from the end bound onward follows it.
     */
    private int startCursorPosition;
    private int endCursorPosition;
    /**
     * Index of the signature delimiter in mText, or -1 when the text has none.
     */
    private int signatureStartPosition;
    /**
     * Set only by onReadyForSpeech; results that arrive while it is false are dropped, and it
     * decides between stopListening and cancel.
     */
    private boolean mReadyForSpeech;
    private Intent mRecognizerIntent;
    /**
     * Field text captured at ready time; every position above indexes into this copy, not into the
     * live field.
     */
    private String mText;
    private Context mContext;
    /**
     * Requested state, written at the end of toggleListening; onClick flips it and onError ignores
     * errors while it is false.
     */
    private boolean mListening = false;
    private SpeechRecognizer mSpeechRecognizer = null;

    /**
     * Either button may be null, and each use of a button checks for that; the EditText is used
     * without null checks.
     */
    public VoiceRecognition(EditText viewForText, FloatingActionButton mainBtn, ImageButton supportBtn) {
        this.mViewForText = viewForText;
        this.mMainBtn = mainBtn;
        this.mSupportBtn = supportBtn;
    }

    public void setupVoiceRecognition(Activity activity) {
        this.mActivity = activity;
        // Built from the application context rather than the activity.
        mSpeechRecognizer = SpeechRecognizer.createSpeechRecognizer(mActivity.getApplicationContext());
        mSpeechRecognizer.setRecognitionListener(this);
        mRecognizerIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        mRecognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, "en");
        mRecognizerIntent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, activity.getPackageName());
        // Partial results drive the live preview in onPartialResults; the silence and minimum
        // lengths are in milliseconds, and of the three alternatives requested only the first is
        // used.
        mRecognizerIntent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
        mRecognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        mRecognizerIntent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS, 5000);
        mRecognizerIntent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_MINIMUM_LENGTH_MILLIS, 3000);
        mRecognizerIntent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 3);
        // Application context, used for the availability check, the error dialog and the network
        // checks.
        mContext = activity.getApplicationContext();

        // Both buttons call the same onClick, so either one toggles the single shared listening
        // state.
        if (mMainBtn != null) {
            mMainBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    VoiceRecognition.this.onClick();
                }
            });
        }

        if (mSupportBtn != null) {
            mSupportBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    VoiceRecognition.this.onClick();
                }
            });
        }
    }

    /**
     * Goes through the non-forced stop path; it does nothing when not listening, so calling it
     * again after a stop has no effect.
     */
    public void forceStop() {
        if (mListening) {
            toggleListening(false, false);
        }
    }

    /**
     * Stops listening and releases the recognizer's service connection. Called when the owning
     * view or dialog goes away; the object cannot listen again afterwards.
     */
    public void destroy() {
        // Stopping first puts the icons and animation back to idle before the recognizer is
        // released.
        forceStop();
        mSpeechRecognizer.destroy();
    }

    public void onClick() {
        if (!SpeechRecognizer.isRecognitionAvailable(mContext)) {
            final BaseCustomDialog errorDialog = new BaseCustomDialog(mContext);
            errorDialog.setTitle(R.string.speech_recognition_error_availability);
            errorDialog.setMessage(R.string.speech_recognition_error_description);
            errorDialog.setPositiveButton(R.string.ok_btn, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    errorDialog.dismiss();
                }
            });
            errorDialog.show();
            return;
        }

        // Listening toggles only when handlePermissions returns true; otherwise nothing changes
        // here.
        if (PermissionManager.handlePermissions(mActivity,
                new String[]{Manifest.permission.RECORD_AUDIO}, PermissionManager.AUDIO_PERMISSIONS_REQUEST)) {
            toggleListening(!mListening, false);
        }
    }

    /**
     * With force unset, listening=true starts the recognizer and false stops it; with force set,
     * the recognizer is always stopped or cancelled whatever listening says, and any exception
     * from that is swallowed. The icons, animation and mListening follow listening in both cases.
     */
    public void toggleListening(boolean listening, boolean force) {
        if (!force) {
            if (listening) {
                mSpeechRecognizer.startListening(mRecognizerIntent);
            } else if (mReadyForSpeech) {
                // Clearing the flag before stopping means onResults and onPartialResults delivered
                // afterwards return early, so the field keeps whatever the last partial wrote.
                mReadyForSpeech = false;
                mSpeechRecognizer.stopListening();
            } else {
                // recognizer never became ready, so cancel instead of stopping
                mSpeechRecognizer.cancel();
            }
        } else {
            try {
                if (mReadyForSpeech) {
                    mReadyForSpeech = false;
                    mSpeechRecognizer.stopListening();
                } else {
                    mSpeechRecognizer.cancel();
                }
            } catch (Exception e) {
            }

        }

        if (mMainBtn != null) {
            mMainBtn.setImageResource(listening ? R.drawable.icon_record_active : R.drawable.icon_record_white);
            if (listening) {
                startPulsating(mMainBtn);
            }
        }

        if (mSupportBtn != null) {
            mSupportBtn.setImageResource(listening ? R.drawable.icon_record_active : R.drawable.icon_record_white);
            if (listening) {
                startPulsating(mSupportBtn);
            }
        }

        // Cancelled once after both buttons are updated, because they share one animator.
        if (!listening) {
            cancelPulsating();
        }

        mListening = listening;
    }

    @Override
    public void onReadyForSpeech(Bundle params) {
        // Captures the field at the moment the recognizer is ready, so partials and the final
        // result are rebuilt from this state rather than from the text they overwrite.
        mReadyForSpeech = true;
        mText = mViewForText.getText().toString();
        mPartialBuilder = new StringBuilder();

        startCursorPosition = mViewForText.getSelectionStart();
        endCursorPosition = mViewForText.getSelectionEnd();
        String signature = mViewForText.getContext().getString(R.string.signature_delimiter);
        signatureStartPosition = mText.indexOf(signature);
        // Runs after signatureStartPosition is set and before the prefix is cut, because it can
        // move the insertion point.
        recalculatePositions();
        // Example: "Hi there" with the cursor at 2 gives the prefix "Hi", then a space, because
        // 'i' is not whitespace.
        mPartialBuilder.append(mText, 0, startCursorPosition);

        if (spaceAtStartIsNeeded(mPartialBuilder)) {
            mPartialBuilder.append(" ");
        }
    }

    @Override
    public void onBeginningOfSpeech() {
    }

    @Override
    public void onRmsChanged(float rmsdB) {
    }

    @Override
    public void onBufferReceived(byte[] buffer) {
    }

    @Override
    public void onEndOfSpeech() {
    }

    @Override
    public void onError(int errorCode) {
        // Errors that arrive while not listening produce no toast and no state change.
        if (!mListening) {
            return;
        }

        String errorMessage;
        // Each known code maps to its own message; for server, network, network timeout and
        // unknown codes, a no-internet message is shown instead when no network is available.
        switch (errorCode) {
            case SpeechRecognizer.ERROR_AUDIO: // 3
                errorMessage = TrackerApplication.getAppContext().getString(R.string.speech_recognition_err3);
                break;
            case SpeechRecognizer.ERROR_CLIENT: // 5
                errorMessage = TrackerApplication.getAppContext().getString(R.string.speech_recognition_err5);
                break;
            case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS: // 9
                errorMessage = TrackerApplication.getAppContext().getString(R.string.speech_recognition_err9);
                break;
            case SpeechRecognizer.ERROR_NO_MATCH: // 7
                errorMessage = TrackerApplication.getAppContext().getString(R.string.speech_recognition_err7);
                break;
            case SpeechRecognizer.ERROR_RECOGNIZER_BUSY: // 8
                errorMessage = TrackerApplication.getAppContext().getString(R.string.speech_recognition_err8);
                break;
            case SpeechRecognizer.ERROR_SERVER: // 4
                errorMessage = (!InternetUtils.hasAvailableNetwork(mContext)) ? TrackerApplication.getAppContext().getString(R.string.speech_recognition_errno_internet) : TrackerApplication.getAppContext().getString(R.string.speech_recognition_err4);
                break;
            case SpeechRecognizer.ERROR_SPEECH_TIMEOUT: // 6
                errorMessage = TrackerApplication.getAppContext().getString(R.string.speech_recognition_err6);
                break;
            case SpeechRecognizer.ERROR_NETWORK: // 2
                errorMessage = (!InternetUtils.hasAvailableNetwork(mContext)) ? TrackerApplication.getAppContext().getString(R.string.speech_recognition_errno_internet) : TrackerApplication.getAppContext().getString(R.string.speech_recognition_err2);
                break;
            case SpeechRecognizer.ERROR_NETWORK_TIMEOUT: // 1
                errorMessage = (!InternetUtils.hasAvailableNetwork(mContext)) ? TrackerApplication.getAppContext().getString(R.string.speech_recognition_errno_internet) : TrackerApplication.getAppContext().getString(R.string.speech_recognition_err1);
                break;
            default:
                errorMessage = (!InternetUtils.hasAvailableNetwork(mContext)) ? TrackerApplication.getAppContext().getString(R.string.speech_recognition_errno_internet) : TrackerApplication.getAppContext().getString(R.string.speech_recognition_error);
                break;
        }
        TrackerApplication.showToast(errorMessage);

        // The forced stop resets the recognizer, icons and mListening before any restart.
        toggleListening(false, true);

        // restart listening for error code -1
        if (errorCode == -1) {
            // Code -1 reaches the default branch above, so its toast is shown before listening
            // starts again.
            toggleListening(true, false);
        }
    }

    @Override
    public void onResults(Bundle results) {
        // Replaces any partial text shown with prefix, recognized text and tail built from the
        // captured text, then places the cursor after the insertion and ends the session.
        ArrayList<String> voiceResults = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        if (voiceResults == null || voiceResults.isEmpty() || !mReadyForSpeech) {
            return;
        }

        StringBuilder resultBuilder = new StringBuilder();
        resultBuilder.append(mText, 0, startCursorPosition);

        if (spaceAtStartIsNeeded(resultBuilder)) {
            resultBuilder.append(" ");
        }

        // Only the first alternative is used.
        String result = voiceResults.get(0);
        // adjust the case of the first letter to the preceding text
        if (result != null && result.length() > 0) {
            // Example: the prefix "Done. " trims to "Done.", which ends in '.', so "thanks"
            // becomes "Thanks"; after "Hi " it stays "thanks". An empty prefix also gets an
            // uppercase letter.
            char resultChar = isCapitalLetterNeeded(resultBuilder) ?
                    Character.toUpperCase(result.charAt(0)) : Character.toLowerCase(result.charAt(0));
            resultBuilder.append(resultChar);
            resultBuilder.append(result.substring(1));
        }

        // The tail starts at the end of the captured selection, so any selected text is dropped.
        String textToAppend = mText.substring(endCursorPosition);

        if (spaceAtEndIsNeeded(textToAppend)) {
            resultBuilder.append(" ");
        }
        // Taken before the tail is appended, so the cursor lands after the inserted text and its
        // separating space: "Hi " + "thanks" + " " puts it at 10.
        int cursorPosition = resultBuilder.length();
        resultBuilder.append(textToAppend);
        mViewForText.setText(resultBuilder.toString());

        mViewForText.requestFocus(View.FOCUS_RIGHT);
        mViewForText.setSelection(cursorPosition);

        // Ends the session through the non-forced path, resetting icons and the animation.
        forceStop();
    }

    @Override
    public void onPartialResults(Bundle results) {
        ArrayList<String> partialResults = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        if (partialResults == null || partialResults.isEmpty() || !mReadyForSpeech)
            return;

        // Each partial holds the whole hypothesis so far, so it is appended to a copy of the
        // prefix in mPartialBuilder, replacing the previous partial, and a space is added after it.
        StringBuilder partialBuilder = new StringBuilder(mPartialBuilder).append(partialResults.get(0));

        // This space follows the partial text, and because partialBuilder's length sets the
        // cursor, the cursor sits after it.
        if (spaceAtStartIsNeeded(partialBuilder)) {
            partialBuilder.append(" ");
        }
        String textToAppend = mText.substring(endCursorPosition);
        StringBuilder completeBuilder = new StringBuilder(partialBuilder.toString());
        if (spaceAtEndIsNeeded(textToAppend)) {
            // Unlike onResults, the separating space goes onto the tail, so it stays after the
            // cursor.
            textToAppend = " " + textToAppend;
        }
        completeBuilder.append(textToAppend);
        // The whole field is replaced each time while mText stays untouched, so every partial
        // starts from the captured text.
        mViewForText.setText(completeBuilder.toString());
        mViewForText.setSelection(partialBuilder.length());
    }

    @Override
    public void onEvent(int eventType, Bundle params) {
    }

    /**
     * Scales to 1.2x over 500 ms and back, repeating until cancelPulsating; the animator is built
     * only on first use.
     */
    private void startPulsating(ImageButton targetButton) {
        if (mScaleDown == null) {
            PropertyValuesHolder pvhX = PropertyValuesHolder.ofFloat("scaleX", 1.2f);
            PropertyValuesHolder pvhY = PropertyValuesHolder.ofFloat("scaleY", 1.2f);

            mScaleDown = ObjectAnimator.ofPropertyValuesHolder(targetButton, pvhX, pvhY);

            mScaleDown.setDuration(500);
            mScaleDown.setRepeatCount(ObjectAnimator.INFINITE);
            mScaleDown.setRepeatMode(ObjectAnimator.REVERSE);
        }
        mScaleDown.start();
    }

    private void cancelPulsating() {
        if (mScaleDown != null) {
            mScaleDown.cancel();
        }
    }

    /**
     * Helper method to determine whether space symbol is needed in start of recognized text
     * @param builder containing current text in viewForText
     * @return true if space is needed
     */
    private boolean spaceAtStartIsNeeded(StringBuilder builder) {
        // An empty builder gives false, so text at the very start of the field gets no leading
        // space.
        return builder.length() > 0 && !Character.isWhitespace(builder.charAt(builder.length() - 1));
    }

    /**
     * Helper method to determine whether space symbol is needed in end of recognized text
     * @param text containing current text in viewForText
     * @return true if space is needed
     */
    private boolean spaceAtEndIsNeeded(String text) {
        // Looks at the first character of the text that follows the insertion: a space is needed
        // only when that text is non-empty and starts with a non-whitespace character.
        boolean close = false;
        if (!TextUtils.isEmpty(text)) {
            char trailingChar = text.charAt(0);
            close = !Character.isWhitespace(trailingChar);
        }
        return close;
    }

    /**
     * Determines if current character in text field should be capital letter
     * @param builder containing current text in viewForText
     * @return true if capital letter is needed
     */
    private boolean isCapitalLetterNeeded(StringBuilder builder) {
        String block = builder.toString();
        block = block.trim();
        // Trimming first lets "Done. " count as ending a sentence; an empty or all-whitespace
        // prefix counts as a sentence start.
        return block.length() == 0 || isEndOfSentence(block.charAt(block.length() - 1));
    }

    private boolean isEndOfSentence(Character character) {
        // only simple cases for now
        boolean dot = character == '.';
        boolean exclamationMark = character == '!';
        boolean questionMark = character == '?';
        return dot || exclamationMark || questionMark;
    }

    /**
     * Adjust cursor position during activity usage, in accordance to updates of initial text
     */
    private void recalculatePositions() {
        // When the field lacks focus, the insertion point moves to the signature, or to the end
        // when there is none, and the end bound shifts by the same amount. Example: length 20,
        // signature at 12, selection 0..0 becomes 12..12; without a signature it becomes 20..20.
        if (!mViewForText.hasFocus()) {
            int targetIndex = signatureStartPosition > -1 ? signatureStartPosition : mText.length();
            int diff = targetIndex - startCursorPosition;
            startCursorPosition = targetIndex;
            endCursorPosition += diff;
        }
    }

}
