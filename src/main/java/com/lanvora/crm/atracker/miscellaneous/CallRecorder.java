package com.lanvora.crm.atracker.miscellaneous;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.lanvora.crm.atracker.R;
import com.lanvora.crm.atracker.TrackerApplication;
import com.lanvora.crm.atracker.logger.Logger;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

public class CallRecorder {
    /**
     * Sources are tried in this order when no source is set in preferences.
     */
    private static final int[] AUDIO_SOURCES_ALL = {
            MediaRecorder.AudioSource.VOICE_COMMUNICATION,
            MediaRecorder.AudioSource.VOICE_CALL,
            MediaRecorder.AudioSource.MIC,
            MediaRecorder.AudioSource.VOICE_UPLINK,
            MediaRecorder.AudioSource.VOICE_DOWNLINK,
            MediaRecorder.AudioSource.VOICE_RECOGNITION,
            MediaRecorder.AudioSource.CAMCORDER
    };
    private static final int[] OUTPUT_FORMATS = {
            MediaRecorder.OutputFormat.THREE_GPP,
            MediaRecorder.OutputFormat.AMR_NB,
            MediaRecorder.OutputFormat.AMR_WB,
            MediaRecorder.OutputFormat.MPEG_4
    };
    private static final int[] AUDIO_ENCODERS = {
            MediaRecorder.AudioEncoder.AMR_NB,
            MediaRecorder.AudioEncoder.AAC,
            MediaRecorder.AudioEncoder.AMR_WB
    };

    private static final String CALL_RECORDER_DATE_FORMAT = "yyyy'-'MMM'-'dd' 'HH':'mm' '";

    private NotificationManager mNotificationManager;
    /**
     * Created eagerly, so every caller shares one recorder and its retry position.
     */
    private static CallRecorder sInstance = new CallRecorder();
    private boolean mModeChanged;
    private MediaRecorder mRecorder;
    private File mAudioFile;
    private int mCurrentAudioSource;
    private int mCurrentOutputFormat;
    private int mCurrentAudioEncoder;

    private MediaRecorder.OnErrorListener mErrorListener;

    private File mRecordsDir;
    private int mNotificationId = -1;
    private CallRecorder() {
    }

    public static CallRecorder getInstance() {
        return sInstance;
    }

    public synchronized void record() {
    }

    /**
     * Written by the error listener and read across threads, so it is volatile.
     */
    volatile boolean mIsRecording = false;

    /**
     * Tries to start recording with the current source/format/encoder combination
     * and advances to the next combination on failure.
     *
     * @return true when all combinations have been tried, false otherwise.
     */
    final boolean tryNextCombination() {
        // -1 means try every source; any other value limits the search to that single source.
        int callRecorderSource = Preferences.getCallRecorderSource();
        int[] audioSources =
                (callRecorderSource == -1) ?
                AUDIO_SOURCES_ALL :
                new int[]{callRecorderSource};
        try {
            mRecorder = new MediaRecorder();
            SimpleDateFormat dateFormat = new SimpleDateFormat(CALL_RECORDER_DATE_FORMAT);
            String fileNamePrefix = dateFormat.format(new Date());
            try {
                // The formatted date is only a filename prefix; createTempFile appends a unique
                // suffix, so calls in the same minute do not collide.
                mAudioFile = File.createTempFile(fileNamePrefix, ".3gp", mRecordsDir);
            } catch (IOException e) {

                Logger.logApplicationException(e, "Failed to create file.");
                stop();
                showCallRecordingNotification(false, TrackerApplication.getAppContext()
                        .getString(R.string.call_recording_notification_content_err_file));
                // Returns false, not true, so a caller looping until true keeps retrying the same
                // combination.
                return false;
            }
            mRecorder.setOutputFile(mAudioFile.getAbsolutePath());
            mRecorder.setOnErrorListener(mErrorListener);
            // Keeps the index in range when the preferred source list shrank to one entry.
            if (mCurrentAudioSource >= audioSources.length) mCurrentAudioSource = 0;
            mRecorder.setAudioSource(audioSources[mCurrentAudioSource]);
            mRecorder.setOutputFormat(OUTPUT_FORMATS[mCurrentOutputFormat]);
            mRecorder.setAudioEncoder(AUDIO_ENCODERS[mCurrentAudioEncoder]);
            AudioManager audioManager = (AudioManager) TrackerApplication.getAppContext()
                    .getSystemService(Context.AUDIO_SERVICE);
            if (audioManager != null) {
                // Set before setMode so the changed mode is recorded even if prepare or start then
                // fails.
                mModeChanged = true;
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                } else {
                    audioManager.setMode(AudioManager.MODE_IN_CALL);
                }
            }
            mRecorder.prepare();
            mRecorder.start();
            // The notification id is kept so that this notification can be cancelled later.
            mNotificationId = showCallRecordingNotification(true, null);
            mIsRecording = true;
        } catch (IOException | RuntimeException e) {
            mIsRecording = false;
            // Removes the partial output file so failed attempts leave nothing behind.
            remove();
        }
        // Advances like an odometer: source fastest, then encoder, then format; true only after a
        // full cycle of every combination.
        if (!mIsRecording && ++mCurrentAudioSource >= audioSources.length) {
            mCurrentAudioSource = 0;
            if (++mCurrentAudioEncoder >= AUDIO_ENCODERS.length) {
                mCurrentAudioEncoder = 0;
                if (++mCurrentOutputFormat >= OUTPUT_FORMATS.length) {
                    mCurrentOutputFormat = 0;
                    return true;
                }
            }
        }
        return false;
    }

    public void remove() {
        // Kept before stop() so the file can still be deleted after the recorder is torn down.
        File file = mAudioFile;
        stop();
        if (file != null) {
            file.delete();
        }
    }

    /**
     * Returns the posted notification id, or -1 when no notification manager is available.
     */
    final int showCallRecordingNotification(boolean success, String errText) {

        if (mNotificationManager == null)
            mNotificationManager = (NotificationManager) TrackerApplication.getAppContext()
            .getSystemService(Context.NOTIFICATION_SERVICE);
        if (mNotificationManager == null) {
            Logger.logMessage("PhoneCallListener.showCallRecordingNotification:"
                    + (success ? "successful call" : "not successful call; ")
                    + "Notification Manager is null.");
            return -1;
        }
        // Clears all of the app's notifications, so only the latest recording status stays
        // visible.
        mNotificationManager.cancelAll(); // cancel previous

        NotificationCompat.Builder builder = new NotificationCompat.Builder(TrackerApplication.getAppContext());
        builder.setSmallIcon(success ? R.drawable.icon_record_active : R.drawable.icon_record_warning);
        builder.setColor(ContextCompat.getColor(TrackerApplication.getAppContext(),
                success ?
                        android.R.color.holo_green_dark :
                        android.R.color.holo_red_dark)
        );

        builder.setContentTitle(TrackerApplication.getAppContext().getString(success ?
                R.string.call_recording_notification_title :
                R.string.call_recording_notification_title_err
        ));
        if (errText != null) builder.setContentText(errText);
        else builder.setContentText(TrackerApplication.getAppContext().getString(success ?
                R.string.call_recording_notification_content :
                R.string.call_recording_notification_content_err
        ));
        builder.setAutoCancel(true);
        String CHANNEL_ID = "my_channel_01";
        NotificationChannel notificationChannel;
        // From Android O a notification has to belong to a channel; creating an existing channel
        // again is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_HIGH;
            notificationChannel = new NotificationChannel(CHANNEL_ID, "Call Tracker", importance);
            mNotificationManager.createNotificationChannel(notificationChannel);
            builder.setChannelId(CHANNEL_ID);
        }
        Notification notification = builder.build();

        // Random id in 0..499 seeded by the current time; it can be 0, which cancelNotification
        // ignores.
        int id = new Random(new Date().getTime()).nextInt(500);

        mNotificationManager.notify(id, notification);
        return id;
    }

    private void cancelNotification(int notificationId) {
        if (mNotificationManager != null && notificationId > 0) {
            mNotificationManager.cancel(notificationId);
        }
    }

    public String stop() {
        return null;
    }
}
