/*
 * Wraps FlurryAgent so that every logged event also carries the current license category under
 * license_type. logEvent accepts a missing map, adds the license value and sends the event.
 * logEventNewSession builds the agent with the stored API key, then opens a session, logs one
 * event and closes it.
 */
package com.lanvora.crm.atracker.ui.flurry;

import android.content.Context;

import com.lanvora.crm.atracker.TrackerApplication;
import com.lanvora.crm.atracker.licensing.InAppProducts;
import com.lanvora.crm.atracker.licensing.License;
import com.lanvora.crm.atracker.licensing.LicenseManager;
import com.lanvora.crm.atracker.licensing.LicenseType;
import com.flurry.android.FlurryAgent;

import java.util.HashMap;

public class FlurryHelper {

    public static void logEvent(String eventKey) {
        logEvent(eventKey, null);
    }

    public static void logEvent(String eventKey, HashMap<String, String> parametrs) {

        if (parametrs == null) {
            parametrs = new HashMap<>();
        }
        // The caller's map is changed in place, and any license_type it already held is
        // overwritten.
        parametrs = getParameters(parametrs);

        FlurryAgent.logEvent(eventKey, parametrs);
    }

    public static void logEventNewSession(Context context, String eventKey) {
        // Runs on every call, before onStartSession, with logging, background-session metrics and
        // uncaught-exception capture enabled.
        new FlurryAgent.Builder()
                .withLogEnabled(true)
                .withIncludeBackgroundSessionsInMetrics(true)
                .withCaptureUncaughtExceptions(true)
                .build(context, Constants.FLURRY_KEY);

        FlurryAgent.onStartSession(context);
        logEvent(eventKey);
        FlurryAgent.onEndSession(context);
    }

    private static HashMap<String, String> getParameters(HashMap<String, String> parametrs) {
        parametrs.put(Constants.PARAMETER_LICENSE_TYPE, getLicenseValue());
        return parametrs;
    }

    private static String getLicenseValue() {
        License currentLicense = LicenseManager.getInstance(TrackerApplication.getAppContext()).getCurrentLicense();

        // A null license or UNKNOWN type maps to license_unknown and TRIAL to license_trial;
        // PURCHASED is mapped by product id, old or current, to license_6m or license_1y. Example:
        // a PURCHASED license whose id matches neither subscription falls through to
        // license_unknown.
        if (currentLicense == null || currentLicense.getType().equals(LicenseType.UNKNOWN)) {
            return Constants.PARAMETER_VALUE_LICENSE_UNKNOWN;
        } else if (currentLicense.getType().equals(LicenseType.TRIAL)) {
            return Constants.PARAMETER_VALUE_LICENSE_TRIAL;
        } else if (currentLicense.getType().equals(LicenseType.PURCHASED)) {
            if (InAppProducts.isOldSubscriptionType6m(currentLicense.getId()) || InAppProducts.isSubscriptionType6m(currentLicense.getId())) {
                return Constants.PARAMETER_VALUE_LICENSE_6M;
            } else if (InAppProducts.isOldSubscriptionType1y(currentLicense.getId()) || InAppProducts.isSubscriptionType1y(currentLicense.getId())) {
                return Constants.PARAMETER_VALUE_LICENSE_1Y;
            } else {
                return Constants.PARAMETER_VALUE_LICENSE_UNKNOWN;
            }
        } else {
            return Constants.PARAMETER_VALUE_LICENSE_UNKNOWN;
        }
    }
}
