package com.lanvora.crm.atracker;

import android.Manifest;
import android.provider.Settings;

import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/** The phone's part at the start: its id, its call log and SMS store, and the permissions the user grants when the app asks (its key store: DevicePlugin). */
public final class Device {

    private Device() {
    }

    /**
     * Must run before the app starts. Running it again is harmless: the providers are installed
     * only once.
     */
    public static void prepare() {
        DeviceLogs.install();
        // A fixed ANDROID_ID, so every run sees the same device id.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "5f2b1c9e8a7d6043");
        // Granted in advance, so the app finds these permissions already given and the request is
        // never shown.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_CONTACTS,
                Manifest.permission.GET_ACCOUNTS,
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_CONTACTS,
                Manifest.permission.READ_CALL_LOG,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.MODIFY_AUDIO_SETTINGS,
                Manifest.permission.READ_SMS,
                Manifest.permission.POST_NOTIFICATIONS);
    }
}
