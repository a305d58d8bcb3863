/*
 * Static checks for a company name, a region and a service URI. The name and region arguments must
 * not be null, because isEmpty is called on them.
 */
package com.lanvora.crm.atracker.utils;

import android.net.Uri;
import android.text.TextUtils;

import java.util.regex.Pattern;

public final class CrmOnlineValidator {

    /**
     * The star lets this pattern match an empty string, so isCompanyNameValid tests isEmpty
     * separately.
     */
    private static final Pattern namePattern = Pattern.compile("[A-Za-z0-9_-]*");
    /**
     * matches() needs the whole string, so a region is "crm" followed only by digits, such as
     * "crm" or "crm4".
     */
    private static final Pattern regionPattern =
            Pattern.compile("^crm([0-9]*)?");

    private CrmOnlineValidator() {}

    public static boolean isCompanyNameValid(String name) {
        return !name.isEmpty() && namePattern.matcher(name).matches();
    }

    public static boolean isCompanyRegionValid(String region) {
        return !region.isEmpty() && regionPattern.matcher(region).matches();
    }

    public static boolean isUriValid(Uri uri) {
        final String authority = uri.getAuthority();
        // The scheme must be https. The leading dot in ".dynamics.com" accepts subdomains but
        // rejects hosts such as "mydynamics.com".
        return "https".equals(uri.getScheme()) &&
                !TextUtils.isEmpty(authority) &&
                ("dynamics.com".equals(authority) || authority.endsWith(".dynamics.com"));
    }
}
