package com.lanvora.crm.atracker.miscellaneous;

/**
 * Possible user account type
 */
public enum Account {
    /**
     * Values are only named here; their meaning comes from the code that reads them.
     */
    MICROSOFT,
    OFFICE365,
    ONPREMISE
}
