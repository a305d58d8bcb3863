package com.lanvora.crm.atracker.listener;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.NotificationCompat;

import com.lanvora.crm.atracker.R;
import com.lanvora.crm.atracker.logger.Logger;

/**
 * Foreground service that keeps an SmsObserver registered on the SMS provider while the app runs.
 */
public class IncomingSmsService extends Service {

    private static final String CHANNEL_ID = "incoming_sms_service";
    private static final int NOTIFICATION_ID = 1232;

    private SmsObserver mSmsObserver;

    @Override
    public void onCreate() {
        super.onCreate();
        // Comes first so the service enters the foreground promptly after startForegroundService,
        // which the system enforces with a short deadline.
        startForeground(NOTIFICATION_ID, buildNotification());

        // The main-looper handler makes SmsObserver's onChange run on the main thread.
        mSmsObserver = new SmsObserver(new Handler(Looper.getMainLooper()), getContentResolver(), getApplicationContext());
        // Passing true also reports changes to URIs below SMS_URI.
        getContentResolver().registerContentObserver(SmsObserver.SMS_URI, true, mSmsObserver);
        Logger.logMessage("IncomingSmsService: SMS observer registered.");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY has the system recreate the service after it is killed; the intent may then
        // be null, and it is not read.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        if (mSmsObserver != null) {
            getContentResolver().unregisterContentObserver(mSmsObserver);
            mSmsObserver = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started; binding is not supported.
        return null;
    }

    private Notification buildNotification() {
        // Channels exist only from Android O; creating one with an existing id leaves that channel
        // unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.sms_service_channel_name), NotificationManager.IMPORTANCE_LOW);
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.icon_application)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.sms_service_notification_text))
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setOngoing(true)
                .build();
    }
}
