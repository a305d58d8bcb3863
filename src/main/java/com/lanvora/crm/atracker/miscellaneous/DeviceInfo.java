package com.lanvora.crm.atracker.miscellaneous;

import android.annotation.SuppressLint;
import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.lanvora.crm.atracker.logger.Logger;

/**
 * Identifies the device to the licence server.
 */
public final class DeviceInfo {

    private DeviceInfo() {
    }

    /**
     * This can change after a factory reset.
     */
    public static String getDeviceID(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * The line's phone number, or null when it is unknown or not permitted.
     */
    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static String getPhoneNumber(Context context) {
        // Null here means no telephony service, which is treated like an unknown number.
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null) {
            return null;
        }
        try {
            // This can also return null or an empty string when the SIM does not hold the number.
            return telephonyManager.getLine1Number();
        } catch (SecurityException e) {
            Logger.logApplicationException(e, "DeviceInfo.getPhoneNumber(): no permission.");
            return null;
        }
    }
}
