package com.lanvora.crm.atracker.miscellaneous;

import com.lanvora.crm.atracker.licensing.License;
import com.lanvora.crm.atracker.licensing.LicenseType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;

/** Rules of the utility and licence types that jobs rest on: date texts, DOMAIN\\user identities, stored licence types. */
@RunWith(RobolectricTestRunner.class)
public class UtilityRulesTest {

    @Test
    public void dateFormatsAsUsed() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
            Date date = new Date(1767268800123L);
            assertEquals("2026-01-01T12:00:00Z", DateTimeUtils.normalizedToUtcDateString(date));
            assertEquals("2026-01-01T07:00:00-05:00", DateTimeUtils.ISOStringFromDate(date));
            assertEquals(date, DateTimeUtils.dateFromString(DateTimeUtils.formatDate(date)));
            assertEquals("2026-01-01_07-00-00", DateTimeUtils.formatDateForFileName(date));
            assertEquals("2026-07-01T11:00:00Z", DateTimeUtils.normalizedToUtcDateString(DateTimeUtils.addMonths(date, 6)));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void identitiesAndLicenceTypes() {
        assertEquals("jdoe", UserIdentity.parseUserName("CONTOSO\\jdoe"));
        assertEquals("CONTOSO", UserIdentity.parseDomainName("CONTOSO\\jdoe"));
        assertEquals("jdoe@contoso.com", UserIdentity.parseUserName("jdoe@contoso.com"));
        assertEquals("", UserIdentity.parseDomainName("jdoe@contoso.com"));

        assertEquals(LicenseType.TRIAL, LicenseType.fromIntValue(1));
        assertEquals(LicenseType.PURCHASED, LicenseType.fromIntValue(2));
        assertEquals(LicenseType.UNKNOWN, LicenseType.fromIntValue(7));
        License license = new License(LicenseType.PURCHASED);
        license.setFriendlyName("Yearly");
        license.setExpirationDate(new Date());
        Preferences.setCurrentLicense(license);
        assertEquals(LicenseType.PURCHASED, Preferences.getCurrentLicense().getType());
    }
}
