/*
 * Schedules, stops and restarts a repeating alarm that starts PendingActivitiesService, with its
 * interval taken from the pending-rule preference. Whether the alarm is running is not tracked in
 * a field. It is inferred from whether a PendingIntent with the shared request code and service
 * intent exists, so stop must cancel the PendingIntent as well as the alarm. The single instance
 * is created lazily on the first getInstance call.
 */
package com.lanvora.crm.atracker.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.lanvora.crm.atracker.logger.Logger;
import com.lanvora.crm.atracker.miscellaneous.Preferences;
import com.lanvora.crm.atracker.ui.dialog.RulePendingDialog;

import java.util.concurrent.TimeUnit;

/**
 * Singleton-like class which is responsible
 * for starting/stopping alarm for sending
 * pending activities to server
 */

public class PendingActivitiesAlarmManager {

    /**
     * isRunning and getServicePendingIntent both use this request code, so they look up the same
     * PendingIntent.
     */
    private static final int REQUEST_CODE_PENDING_ACTIVITIES_SERVICE = 220244305;

    private static PendingActivitiesAlarmManager instance;

    private PendingActivitiesAlarmManager() {

    }

    public static PendingActivitiesAlarmManager getInstance() {
        if (instance == null) {
            instance = new PendingActivitiesAlarmManager();
        }
        return instance;
    }

    /*****************************/
    /***** Public interface ******/
    /*****************************/

    public void startIfNotRunning(Context context) {
        if (isRunning(context)) {
            // toMinutes truncates, so an interval of 90 seconds would be logged as 1 minute.
            Logger.logMessage(getTag() + "The alarm already exists with interval of " + TimeUnit.MILLISECONDS.toMinutes(getIntervalInMillis()) + " minutes. Do not recreate it");
        } else {
            start(context);
        }
    }

    public void stopIfRunning(Context context) {
        if (isRunning(context)) {
            stop(context);
        } else {
            Logger.logMessage(getTag() + "No running alarm is found. Stop is ignored.");
        }
    }

    public void restartIfRunning(Context context) {
        if (!isRunning(context)) {
            Logger.logMessage(getTag() + "The alarm does not exist. Restart is not needed.");
        } else {
            Logger.logMessage(getTag() + "The alarm needs to be restarted.");
            // Stopping before starting makes start re-read the interval from preferences, so a
            // changed rule takes effect.
            stop(context);
            start(context);
        }
    }

    private void start(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (am == null) {
            return;
        }

        long intervalInMillis = getIntervalInMillis();
        Logger.logMessage(getTag() + "Starting a new alarm with interval of " + TimeUnit.MILLISECONDS.toMinutes(intervalInMillis) + " minutes.");
        PendingIntent pendingIntent = getServicePendingIntent(context);
        // RTC uses wall-clock time and does not wake the device. The first run is one interval
        // from now: with a 15-minute interval, roughly 15 minutes after start, then about every 15
        // minutes, and the system may shift these times.
        am.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis() + intervalInMillis, intervalInMillis, pendingIntent);
    }

    private void stop(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (am == null) {
            return;
        }

        Logger.logMessage(getTag() + "Stopping an alarm.");
        PendingIntent pendingIntent = getServicePendingIntent(context);
        am.cancel(pendingIntent);
        // Cancelling the PendingIntent itself is what makes isRunning return false afterwards.
        // Cancelling only the alarm would leave the FLAG_NO_CREATE lookup finding it.
        pendingIntent.cancel();
    }

    private boolean isRunning(Context context) {
        // FLAG_NO_CREATE returns null instead of creating a PendingIntent when no matching one
        // exists. Matching uses the request code and the intent's component, not extras.
        return (PendingIntent.getService(context, REQUEST_CODE_PENDING_ACTIVITIES_SERVICE, getServiceIntent(context), PendingIntent.FLAG_NO_CREATE)) != null;
    }

    private PendingIntent getServicePendingIntent(Context context) {
        // FLAG_UPDATE_CURRENT reuses an existing matching PendingIntent, so start and stop operate
        // on the same one.
        return PendingIntent.getService(context, REQUEST_CODE_PENDING_ACTIVITIES_SERVICE, getServiceIntent(context), PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private Intent getServiceIntent(Context context) {
        return new Intent(context, PendingActivitiesService.class);
    }

    private long getIntervalInMillis() {
        int rulePending = Preferences.getGRulePending();
        // The stored preference is used as an index into the RulePending values. An index outside
        // that range throws ArrayIndexOutOfBoundsException.
        return RulePendingDialog.RulePending.values()[rulePending].getIntervalInMillis();
    }

    private String getTag() {
        return getClass().getSimpleName() + ": ";
    }
}
