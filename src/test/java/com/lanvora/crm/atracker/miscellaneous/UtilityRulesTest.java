package com.lanvora.crm.atracker.miscellaneous;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lanvora.crm.atracker.R;
import com.lanvora.crm.atracker.data.ActivityPhoneCallInfo;
import com.lanvora.crm.atracker.data.BaseActivity;
import com.lanvora.crm.atracker.data.PhoneActivity;
import com.lanvora.crm.atracker.db.DbHelper;
import com.lanvora.crm.atracker.db.manager.SyncDatabaseManager;
import com.lanvora.crm.atracker.licensing.License;
import com.lanvora.crm.atracker.licensing.LicenseType;
import com.lanvora.crm.atracker.ui.adapter.PendingActivitiesAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Rules of the utility, licence and database types that jobs rest on: date texts, DOMAIN\\user identities, stored licence
 * types, a command's output (the send log's logcat), pending rows, database upgrades.
 */
@RunWith(RobolectricTestRunner.class)
public class UtilityRulesTest {

    @Test
    public void dateFormatsAsUsed() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
            // In New York in January the offset is -05:00, so 12:00Z shows as 07:00 local time.
            // The 123 ms are dropped by the UTC and file-name formats.
            Date date = new Date(1767268800123L);
            assertEquals("2026-01-01T12:00:00Z", DateTimeUtils.normalizedToUtcDateString(date));
            assertEquals("2026-01-01T07:00:00-05:00", DateTimeUtils.ISOStringFromDate(date));
            // formatDate keeps the milliseconds, so the round trip gives back the exact Date.
            assertEquals(date, DateTimeUtils.dateFromString(DateTimeUtils.formatDate(date)));
            assertEquals("2026-01-01_07-00-00", DateTimeUtils.formatDateForFileName(date));
            // addMonths keeps the local time of 07:00, and July's -04:00 offset turns it into
            // 11:00Z, not 12:00Z.
            assertEquals("2026-07-01T11:00:00Z", DateTimeUtils.normalizedToUtcDateString(DateTimeUtils.addMonths(date, 6)));
        } finally {
            // The default zone is process-wide, so it is put back even when an assertion fails.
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
        // Any int other than 1 or 2 maps to UNKNOWN instead of throwing.
        assertEquals(LicenseType.UNKNOWN, LicenseType.fromIntValue(7));
        License license = new License(LicenseType.PURCHASED);
        license.setFriendlyName("Yearly");
        license.setExpirationDate(new Date());
        Preferences.setCurrentLicense(license);
        assertEquals(LicenseType.PURCHASED, Preferences.getCurrentLicense().getType());
    }

    /**
     * The timeout makes a read that never finishes fail the test instead of hanging it.
     */
    @Test(timeout = 30000)
    public void commandOutputComesWholeWhateverItsSize() {
        // The output has no trailing line separator, so it ends exactly with the last line.
        assertTrue(RuntimeUtility.executeCommand(new String[]{"seq", "100000"}, true).endsWith("\n100000"));
        assertTrue(RuntimeUtility.executeCommand("seq 100000", true).endsWith("\n100000"));
        // Only stdout is returned. Here 100000 lines go to stderr and must not keep "done" from
        // coming back.
        assertEquals("done", RuntimeUtility.executeCommand(new String[]{"sh", "-c", "seq 100000 >&2; echo done"}));
        String separator = System.getProperty("line.separator");
        try {
            // Lines are joined with the line.separator property. With "\r\n", "seq 2" gives
            // "1\r\n2".
            System.setProperty("line.separator", "\r\n");
            assertEquals("1\r\n2", RuntimeUtility.executeCommand("seq 2"));
        } finally {
            System.setProperty("line.separator", separator);
        }
    }

    @Test
    public void pendingRowsListedWithOrWithoutSubject() {
        SyncDatabaseManager db = new SyncDatabaseManager();
        ActivityPhoneCallInfo info = new ActivityPhoneCallInfo();
        info.setSubject("Call from Ann");
        db.addPhoneActivity(new PhoneActivity(7, 1, BaseActivity.ActivityState.PENDING, info, PhoneActivity.Type.CALL));
        db.addEmptyCallActivity(7, 2, BaseActivity.ActivityState.PENDING);
        List<PhoneActivity> pending = db.getPendingRecords(7);
        assertEquals(2, pending.size());
        // The row added by addEmptyCallActivity is listed first and has null call info.
        assertNull(pending.get(0).getPhoneCallInfo());
        assertEquals("Call from Ann", pending.get(1).getPhoneCallInfo().getSubject());
        // the pending screen's row of the one without a subject
        PendingActivitiesAdapter adapter = new PendingActivitiesAdapter();
        adapter.setList(pending);
        // The raw cast lets the generic createViewHolder and bindViewHolder be called on the
        // adapter whatever holder type it declares.
        RecyclerView.Adapter<RecyclerView.ViewHolder> rows = (RecyclerView.Adapter) adapter;
        RecyclerView.ViewHolder row = rows.createViewHolder(new FrameLayout(RuntimeEnvironment.getApplication()), 0);
        rows.bindViewHolder(row, 0);
        // A row whose call info is null shows "<no description>".
        assertEquals("<no description>", ((TextView) row.itemView.findViewById(R.id.description)).getText().toString());
    }

    /** An old database (version 5, 6) whose upgrade step fails: opening it is an error, and it stays as it was. */
    @Test
    public void failedDatabaseUpgradeIsAnError() {
        Context app = RuntimeEnvironment.getApplication();
        // version 5: a rule row without a lookup key; version 6: no activities table to copy
        String[][] old = {
                {"CREATE TABLE rules (_id INTEGER PRIMARY KEY, userId INTEGER, lookupKey TEXT, rule INTEGER, partId TEXT,"
                        + " partType TEXT, partName TEXT)", "INSERT INTO rules (userId, rule) VALUES (1, 2)"},
                {"CREATE TABLE rules (_id INTEGER PRIMARY KEY, userId INTEGER, lookupKey TEXT NOT NULL, calls_rule INTEGER,"
                        + " messages_rule INTEGER, partId TEXT, partType TEXT, partName TEXT)"}};
        for (int version = 5; version <= 6; version++) {
            String name = "old" + version + ".db";
            SQLiteDatabase database = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath(name), null);
            for (String statement : old[version - 5]) {
                database.execSQL(statement);
            }
            database.setVersion(version);
            // The database is closed before DbHelper opens the same file at version 7.
            database.close();
            try {
                new DbHelper(app, name, null, 7).getWritableDatabase();
                fail("upgrade from version " + version + " reported no error");
            } catch (SQLiteException expected) {
            }
            // SQLiteOpenHelper runs the upgrade and the version change in one transaction, so a
            // failed upgrade leaves the old version number.
            database = SQLiteDatabase.openDatabase(app.getDatabasePath(name).getPath(), null, SQLiteDatabase.OPEN_READONLY);
            assertEquals(version, database.getVersion());
            database.close();
        }
    }
}
