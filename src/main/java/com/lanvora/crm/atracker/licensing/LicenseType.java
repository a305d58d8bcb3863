package com.lanvora.crm.atracker.licensing;

/**
 * Kind of the current licence. The int values are stored in the preferences and the licence
 * server's XML, so they must not be renumbered.
 */
public enum LicenseType {
    UNKNOWN(0), TRIAL(1), PURCHASED(2);
    private int intValue;

    LicenseType(int intValue) {
        this.intValue = intValue;
    }

    /**
     * Any unknown value falls back to UNKNOWN.
     */
    public static LicenseType fromIntValue(int intValue) {
        for (LicenseType t : LicenseType.values()) {
            if (t.getIntValue() == intValue) {
                return t;
            }
        }
        // For example, fromIntValue(7) gives UNKNOWN, the same result as a stored 0.
        return UNKNOWN;
    }

    public int getIntValue() {
        return intValue;
    }
}
