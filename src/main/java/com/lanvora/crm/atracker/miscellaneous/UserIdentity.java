package com.lanvora.crm.atracker.miscellaneous;

/**
 * Splits a "DOMAIN\\user" identity into its user name and domain.
 */
public final class UserIdentity {
    private static final char SEPARATOR = '\\';

    private UserIdentity() {
    }

    /**
     * "DOMAIN\\user" gives "user"; an identity without a domain is returned as given.
     */
    public static String parseUserName(String identity) {
        // Null gives null here, while parseDomainName gives "" for null.
        if (identity == null) {
            return null;
        }
        // Only the first separator splits: "A\\B\\c" gives user "B\\c" and domain "A".
        int index = identity.indexOf(SEPARATOR);
        return index < 0 ? identity : identity.substring(index + 1);
    }

    /**
     * "DOMAIN\\user" gives "DOMAIN"; an identity without a domain gives "".
     */
    public static String parseDomainName(String identity) {
        if (identity == null) {
            return "";
        }
        int index = identity.indexOf(SEPARATOR);
        return index < 0 ? "" : identity.substring(0, index);
    }
}
