/*
 * Runs when the alarm fires and sends the current user's pending phone activities through
 * PendingActivitiesProvider, but only if a network is available. IntentService runs onHandleIntent
 * on a background worker thread. After sending, it asks the provider whether anything is still
 * pending, and if so counts the remaining activities created more than seven days ago. If there is
 * at least one, it posts a notification that opens MainActivity with a boolean extra set.
 */
package com.lanvora.crm.atracker.service;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.lanvora.crm.atracker.R;
import com.lanvora.crm.atracker.data.PhoneActivity;
import com.lanvora.crm.atracker.logger.Logger;
import com.lanvora.crm.atracker.miscellaneous.InternetUtils;
import com.lanvora.crm.atracker.miscellaneous.Preferences;
import com.lanvora.crm.atracker.provider.PendingActivitiesProvider;
import com.lanvora.crm.atracker.utils.NotificationUtils;
import com.lanvora.crm.atracker.ui.activity.MainActivity;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class PendingActivitiesService extends IntentService {

    /**
     * A fixed ID makes each new old-activities notification replace the previous one instead of
     * adding another.
     */
    private static final int NOTIFICATION_ID_OLD_ACTIVITIES = 101;
    /**
     * The threshold is also passed as the format argument of the notification text, so the text
     * and the check stay in step.
     */
    private static final int OLD_ACTIVITIES_DELAY_IN_DAYS = 7;

    public PendingActivitiesService() {
        // IntentService uses this name for its worker thread.
        super(" Pending Activities Sender");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Logger.logMessage(getTag() + "Handled new intent");
        if (!InternetUtils.hasAvailableNetwork(this)) {
            Logger.logMessage(getTag() + "Network is not available. Stop self!");
            // Without a network nothing is sent. Pending activities stay stored for the next alarm
            // run.
            stopSelf();
            return;
        }

        int currentUserId = Preferences.getCurrentUserId();
        PendingActivitiesProvider pendingActivitiesProvider = PendingActivitiesProvider.getInstance();
        pendingActivitiesProvider.sendPendingActivities(getApplicationContext(), currentUserId, false);
        // The check runs after sending, so it sees only the activities that remain unsent.
        if (pendingActivitiesProvider.hasPendingActivities(currentUserId)) {
            Logger.logMessage(getTag() + "Some activities were not successfully sent. Check if there are some old activities we should notify user about");
            checkForOldActivities();
        } else {
            Logger.logMessage(getTag() + "Pending activities are successfully sent. Stop self");
        }
        stopSelf();
    }

    private void checkForOldActivities() {
        // here if we do have activities which didn't get sent for a very long time
        int currentUserId = Preferences.getCurrentUserId();
        List<PhoneActivity> pendingActivities = PendingActivitiesProvider.getInstance().getPendingActivities(currentUserId);
        // Seven days is 604,800,000 ms.
        long delay = TimeUnit.DAYS.toMillis(OLD_ACTIVITIES_DELAY_IN_DAYS);
        long now = System.currentTimeMillis();
        int oldActivities = 0;
        for (PhoneActivity activity : pendingActivities) {
            // The comparison is strict: an activity created 8 days ago (691,200,000 ms) is
            // counted, while one created exactly 7 days ago is not.
            if (now - activity.getCreateTime() > delay) {
                oldActivities++;
            }
        }

        // Only one notification is posted, however many activities are old.
        if (oldActivities > 0) {
            // send notification about old pending activities
            sendOldActivitiesNotification();
        }
    }

    private void sendOldActivitiesNotification() {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (manager == null) {
            return;
        }

        // The channel is created before building because the Builder refers to
        // NotificationUtils.CHANNEL_ID, and on Android 8.0 and later a notification needs an
        // existing channel.
        NotificationUtils.createNotificationChannel(this);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NotificationUtils.CHANNEL_ID);

        builder.setContentTitle(getString(R.string.pending_activities_notification_old_title))
                .setContentText(getString(R.string.pending_activities_notification_old_text, OLD_ACTIVITIES_DELAY_IN_DAYS))
                .setSmallIcon(android.R.drawable.ic_dialog_alert)
                .setAutoCancel(true);

        Intent resultIntent = new Intent(this, MainActivity.class);
        // The launch intent carries a true boolean extra under a key read from string resources.
        resultIntent.putExtra(getString(R.string.pending_intent_key), true);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addNextIntent(resultIntent);
        // TaskStackBuilder wraps MainActivity in a task stack. FLAG_UPDATE_CURRENT replaces the
        // extras of any existing PendingIntent with request code 0.
        PendingIntent pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingIntent);
        manager.notify(NOTIFICATION_ID_OLD_ACTIVITIES, builder.build());
    }

    private String getTag() {
        return getClass().getSimpleName() + ": ";
    }
}
