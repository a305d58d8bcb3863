package com.lanvora.crm.atracker.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.lanvora.crm.atracker.R;

public class NotificationUtils {

    public static final String CHANNEL_ID = "1231";

    /**
     * Every call reuses notification id 123 under its tag, so a new notification replaces the
     * previous one of the same tag, and one of another tag stacks.
     */
    public static void showNotification(Context context, String tag, String title, String message, PendingIntent pi) {
        createNotificationChannel(context);

        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context, CHANNEL_ID)
                        .setSmallIcon(R.drawable.icon_application)
                        .setDefaults(Notification.DEFAULT_ALL)
                        .setContentTitle(title)
                        .setContentText(message)
                        .setContentIntent(pi)
                        .setAutoCancel(true)
                        .setPriority(NotificationCompat.PRIORITY_MAX);

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        notificationManager.notify(tag, 123, builder.build());

    }

    /**
     * Creating a channel that already exists is harmless, so this runs before each notification.
     * NotificationChannel needs Android 8.0 or later; older platforms have no channels.
     */
    public static void createNotificationChannel(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        CharSequence name = context.getString(R.string.app_name);
        // High importance matches PRIORITY_MAX on the builder so older and newer platforms both
        // show it as a heads-up alert.
        int importance = NotificationManager.IMPORTANCE_HIGH;
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
        notificationManager.createNotificationChannel(channel);
    }
}
