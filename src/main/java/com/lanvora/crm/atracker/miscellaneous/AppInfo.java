package com.lanvora.crm.atracker.miscellaneous;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class AppInfo {

    /**
     * Placeholder identifier that has to be filled in before use.
     */
    public static final String APPLICATION_ID = "YOUR_APPLICATION_ID";

    public static final String CLIENT_AGENT = "Android CRM Tracker";

    /*
     * Returns the application version name, or null if the package is not found.
     */
    public static final String getApplicationVersion(Context context) {
        try {
            PackageManager manager = context.getPackageManager();
            // Looks up the package by a fixed name rather than context.getPackageName(), so a
            // renamed package returns null.
            PackageInfo info = manager.getPackageInfo(
                    "com.lanvora.crm.atracker", 0);
            return info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Callers must handle null, which covers the case where the name above does not match.
            return null;
        }
    }

    private AppInfo() {
    }
}
