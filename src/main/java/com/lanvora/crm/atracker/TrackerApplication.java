/*
 * Sets up process-wide services when the app starts and offers static helpers for toasts, context
 * access and permission checks. onCreate stores the singleton and installs a crash handler. It
 * then configures analytics, prepares the secured preference store with a handler that clears the
 * login, and runs data upgrades. Last, it keeps the pending-activities alarm in step with the
 * phone activity table and the pending-rule preference, and starts the SMS foreground service. All
 * static helpers go through the instance and uiHandler set in onCreate, so they need onCreate to
 * have run.
 */
package com.lanvora.crm.atracker;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.os.Build;
import android.os.Handler;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.multidex.MultiDexApplication;

import com.lanvora.crm.atracker.connection.rest.auth.OAuth2;
import com.lanvora.crm.atracker.db.tables.PhoneActivityTable;
import com.lanvora.crm.atracker.licensing.License;
import com.lanvora.crm.atracker.licensing.LicenseType;
import com.lanvora.crm.atracker.listener.IncomingSmsService;
import com.lanvora.crm.atracker.logger.Logger;
import com.lanvora.crm.atracker.miscellaneous.AppInfo;
import com.lanvora.crm.atracker.miscellaneous.CrashUtils;
import com.lanvora.crm.atracker.miscellaneous.FileUtils;
import com.lanvora.crm.atracker.miscellaneous.Preferences;
import com.lanvora.crm.atracker.miscellaneous.UpgradeDataHelper;
import com.lanvora.crm.atracker.provider.PendingActivitiesProvider;
import com.lanvora.crm.atracker.security.DefaultRecoveryHandler;
import com.lanvora.crm.atracker.security.RecoveryHandler;
import com.lanvora.crm.atracker.security.SecuredPreferenceStore;
import com.lanvora.crm.atracker.service.PendingActivitiesAlarmManager;
import com.lanvora.crm.atracker.ui.activity.PreConfigActivity;
import com.lanvora.crm.atracker.ui.flurry.Constants;
import com.flurry.android.FlurryAgent;

import java.security.KeyStore;
import java.util.List;

public class  TrackerApplication extends MultiDexApplication {

    /**
     * Created in onCreate with no Looper argument, so it binds to the thread running onCreate.
     * Toasts, the content observer and the re-login screen all run through it.
     */
    private Handler uiHandler;

    /**
     * Null until onCreate assigns it; every static helper below dereferences it.
     */
    private static TrackerApplication instance;

    /**
     * Posts to uiHandler, so callers on any thread can show a toast. The Toast is built and shown
     * on the handler's thread.
     */
    public static void showToast(final String text) {
        getInstance().uiHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getAppContext(), text, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Resolves the resource to text first, then uses the same posted path as the String overload.
     */
    public static void showToast(int resId) {
        showToast(getAppContext().getString(resId));
    }

    public static Context getAppContext() {
        return TrackerApplication.getInstance().getApplicationContext();
    }

    public static boolean permissionGranted(String permission) {
        return ContextCompat.checkSelfPermission(getAppContext(), permission)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Stops at the first permission not granted; an empty array yields true.
     */
    public static boolean permissionsGranted(String[] permissions) {
        for (String permission : permissions) {
            if (!permissionGranted(permission)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Uses &= so all checks run and one denial makes the result false. READ_CALL_LOG is only
     * checked on API 16 (Jelly Bean) and later, so older devices pass with the other three alone.
     */
    public static boolean permissionsForCallLogGranted() {
        boolean permission = true;
        permission &= permissionGranted(android.Manifest.permission.READ_CONTACTS);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            permission &= permissionGranted(android.Manifest.permission.READ_CALL_LOG);
        }

        permission &= permissionGranted(android.Manifest.permission.READ_PHONE_STATE);
        permission &= permissionGranted(android.Manifest.permission.WRITE_CONTACTS);

        return permission;
    }

    /**
     * Same pattern as the call-log check, with READ_SMS in place of READ_CALL_LOG and no version
     * gate.
     */
    public static boolean permissionsForMessageLogGranted() {
        boolean permission = true;
        permission &= permissionGranted(android.Manifest.permission.READ_CONTACTS);
        permission &= permissionGranted(android.Manifest.permission.READ_SMS);
        permission &= permissionGranted(android.Manifest.permission.READ_PHONE_STATE);
        permission &= permissionGranted(android.Manifest.permission.WRITE_CONTACTS);

        return permission;
    }

    public static TrackerApplication getInstance() {
        return instance;
    }

    /**
     * ContextCompat uses startForegroundService on API 26 and later and startService below that.
     * On the newer path the platform expects the service to call startForeground soon after it
     * starts.
     */
    private void startSmsObserver() {
        Intent i = new Intent(this, IncomingSmsService.class);

        ContextCompat.startForegroundService(this, i);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned first so that getInstance and the static helpers work for the rest of this
        // method and anything it triggers.
        instance = this;

        // Replaces the process default handler, so any uncaught exception on any thread ends in
        // handleUncaughtException.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                handleUncaughtException(thread, ex);
            }
        });

        // A PURCHASED license adds a "p" suffix to the reported version name, for example 3.1
        // becomes 3.1p. A missing license or any other type reports the plain version.
        FlurryAgent.setReportLocation(false);
        License currentLicense = Preferences.getCurrentLicense();
        if (currentLicense != null && currentLicense.getType() == LicenseType.PURCHASED) {
            FlurryAgent.setVersionName(AppInfo.getApplicationVersion(this) + "p");
        } else {
            FlurryAgent.setVersionName(AppInfo.getApplicationVersion(this));
        }
        new FlurryAgent.Builder()
                .withLogEnabled(true)
                .withIncludeBackgroundSessionsInMetrics(true)
                .withCaptureUncaughtExceptions(true)
                .build(this, Constants.FLURRY_KEY);
        // Must exist before the recovery handler and the content observer below, which post
        // through it.
        uiHandler = new Handler();
        try {
            // Logs the launched version. A lookup failure is only logged and startup continues.
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            Logger.logMessage("Launched version " + pi.versionName +" code "+ pi.versionCode);
        } catch (PackageManager.NameNotFoundException ex) {
            Logger.logApplicationException(ex, "TrackerApplication" + "onCreate.run: cannot get self package (" +
                getPackageName() + ") info.");
        }

        try {
            // The default handler passed to init is replaced right away by the custom one. Any
            // exception from either call is swallowed, so startup goes on without the store.
            SecuredPreferenceStore.init(getApplicationContext(), new DefaultRecoveryHandler());

            SecuredPreferenceStore.setRecoveryHandler(new RecoveryHandler() {
                @Override
                protected boolean recover(Exception ex, KeyStore store, List<String> openFiles, SharedPreferences securedPreferences) {
                    showToast("Security settings have changed. Please relogin!");
                    Preferences.setCurrentUserId(-1);
                    Preferences.setOrganizationName(null);
                    Preferences.setOrganizationFriendlyName(null);
                    Preferences.setCryptedPassword(null);
                    Preferences.setConnectionState(Preferences.ConnectionState.NONE);

                    return true;
                }
            });
        } catch (Exception ignored) {
        }


        // Stays 0 if the package lookup fails, and that 0 is then what gets stored as the data
        // version.
        int appVersioCode = 0;
        try {
            appVersioCode = getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0).versionCode;
        } catch (Exception ignored) {
        }

        // Both upgrades are attempted on every launch, in this order, and each returns whether it
        // ran. If both ran, the second write wins: with versionCode 40 the stored data version
        // ends as 40, not 14.
        boolean upgradedAppV14 = UpgradeDataHelper.upgradeToV14IfNeed(this);
        boolean upgradedAppTimezone = UpgradeDataHelper.upgradeApiTo37IfNeed(this);

        if (upgradedAppV14) {
            Preferences.setVersionOfData(14);
        }
        if (upgradedAppTimezone) {
            Preferences.setVersionOfData(appVersioCode);
        }

        FileUtils.deleteTmpFiles();

        // Passing true also reports changes to URIs beneath the table URI. Callbacks run on
        // uiHandler's thread and re-evaluate the alarm after each change.
        getContentResolver().registerContentObserver(PhoneActivityTable.CONTENT_URI,
                true, new ContentObserver(uiHandler) {
                    @Override
                    public void onChange(boolean selfChange)  {
                        super.onChange(selfChange);
                        checkPendingActivities();
                    }
                });

        // The observer only fires on later changes, so the current state is checked once at
        // startup.
        checkPendingActivities();

        startSmsObserver();

        // Only the RULE_PENDING key restarts the alarm; changes to any other preference are
        // ignored.
        Preferences.registerChangeListener((sharedPreferences, key) -> {
            if (Preferences.RULE_PENDING.equals(key)) {
                Logger.logMessage("Pending rules change detected. Restart the alarm if exist");
                PendingActivitiesAlarmManager.getInstance().restartIfRunning(getAppContext());
            }
        });
    }

    /**
     * Logs the throwable and records the crash before System.exit(1) ends the process, so both
     * calls must come before the exit.
     */
    public void handleUncaughtException(Thread thread, Throwable ex) {
        Logger.logApplicationException(ex, "Uncaught Exception");
        CrashUtils.notifyApplicationCrashed();
        System.exit(1); // kill off the crashed app
    }

    /**
     * Logs out and opens the pre-config screen in a new task.
     */
    public void onAuthorizationLost() {
        // Logs out first, then posts the pre-config screen start to uiHandler so it launches on
        // that thread whatever thread called this.
        OAuth2.getInstance().logout(null);
        uiHandler.post(() -> PreConfigActivity.startInNewTask(
                TrackerApplication.this,
                true
        ));
    };


    /**
     * Checks pending activities for the user id currently stored in Preferences. It starts the
     * alarm when there are any and stops it otherwise.
     */
    private void checkPendingActivities() {
        PendingActivitiesProvider pendingProvider = PendingActivitiesProvider.getInstance();
        PendingActivitiesAlarmManager pendingAlarmManager = PendingActivitiesAlarmManager.getInstance();

        if (pendingProvider.hasPendingActivities(Preferences.getCurrentUserId())) {
            pendingAlarmManager.startIfNotRunning(getApplicationContext());
        } else {
            pendingAlarmManager.stopIfRunning(getApplicationContext());
        }
    }
}
