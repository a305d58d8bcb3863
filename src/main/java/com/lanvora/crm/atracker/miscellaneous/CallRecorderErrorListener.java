package com.lanvora.crm.atracker.miscellaneous;

import android.media.MediaRecorder;

import com.lanvora.crm.atracker.logger.Logger;

class CallRecorderErrorListener implements MediaRecorder.OnErrorListener {

    final CallRecorder callRecorder;

    CallRecorderErrorListener(CallRecorder callRecorder) {

        this.callRecorder = callRecorder;
    }

    @Override
    public void onError(MediaRecorder mr, int what, int extra) {
        String message =
                (what == MediaRecorder.MEDIA_RECORDER_ERROR_UNKNOWN) ?
                        "Unknown error" :
                        ((what == MediaRecorder.MEDIA_ERROR_SERVER_DIED) ?
                                "Server died" :
                                "Error with invalid code " + what);
        Logger.logMessage("On MediaRecorder error: what " + message + ", extra: " + extra);
        // Clears the flag first so the retry loop below runs at least once.
        callRecorder.mIsRecording = false;
        // Keep trying combinations until recording starts or all have been tried
        while (!callRecorder.tryNextCombination() && !callRecorder.mIsRecording) {
        }
        if (!callRecorder.mIsRecording) {
            callRecorder.showCallRecordingNotification(false, "Call is not being recorded. " + message);
        }
    }
}
