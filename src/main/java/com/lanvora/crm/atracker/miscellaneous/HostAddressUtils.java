/*
 * Derives host names from server urls. getHostAddressFromUrl returns a known regional Dynamics
 * host when the url contains one; otherwise it returns the authority part with scheme and path
 * stripped. getHostUrlFromUrl keeps the scheme and drops only the path.
 */
package com.lanvora.crm.atracker.miscellaneous;

/**
 * Contains utilities for host url handling.
 */
final public class HostAddressUtils {

    private HostAddressUtils() {
    }

    public static String getHostAddressFromUrl(String organizationUrl) {
        // A null url falls back to the first regional host.
        if (organizationUrl == null) {
            return "crm.dynamics.com";
        }

        // Lowercasing first makes both the region match and the returned host case-insensitive.
        organizationUrl = organizationUrl.toLowerCase();

        // Checks run in order and the first contained host wins; "crm2.dynamics.com" does not
        // contain "crm.dynamics.com", so no check hides a later one.
        if (organizationUrl.contains("crm.dynamics.com")) {
            return "crm.dynamics.com";
        }
        if (organizationUrl.contains("crm2.dynamics.com")) {
            return "crm2.dynamics.com";
        }
        if (organizationUrl.contains("crm3.dynamics.com")) {
            return "crm3.dynamics.com";
        }
        if (organizationUrl.contains("crm4.dynamics.com")) {
            return "crm4.dynamics.com";
        }
        if (organizationUrl.contains("crm5.dynamics.com")) {
            return "crm5.dynamics.com";
        }
        if (organizationUrl.contains("crm6.dynamics.com")) {
            return "crm6.dynamics.com";
        }
        if (organizationUrl.contains("crm7.dynamics.com")) {
            return "crm7.dynamics.com";
        }
        if (organizationUrl.contains("crm8.dynamics.com")) {
            return "crm8.dynamics.com";
        }
        if (organizationUrl.contains("crm9.dynamics.com")) {
            return "crm9.dynamics.com";
        }
        if (organizationUrl.contains("crm11.dynamics.com")) {
            return "crm11.dynamics.com";
        }

        int doubleslashIndex = organizationUrl.indexOf("//");
        if (doubleslashIndex != -1) {
            organizationUrl = organizationUrl.substring(doubleslashIndex + 2);
        }

        int slashIndex = organizationUrl.indexOf("/");
        if (slashIndex != -1) {
            organizationUrl = organizationUrl.substring(0, slashIndex);
        }

        return organizationUrl;
    }

    public static String getHostUrlFromUrl(String serverUrl) {
        // Without "//", indexOf gives -1, so the path search starts at index 1; a null url throws
        // NullPointerException.
        int startIndex = serverUrl.indexOf("//") + 2;
        int endIndex = serverUrl.indexOf('/', startIndex);
        // No path after the host: the whole url is the host url.
        if (endIndex == -1) {
            return serverUrl;
        }
        return serverUrl.substring(0, endIndex);
    }
}
