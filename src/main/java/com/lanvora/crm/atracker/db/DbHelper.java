/*
 * Creates and versions the SQLite file behind the content provider. SQLiteOpenHelper calls
 * onCreate on a fresh install, which builds four tables from the column constants of the table
 * classes. It calls onUpgrade when the stored version is below DATABASE_VERSION. Upgrades from
 * below version 4 drop and rebuild everything, while newer ones run step migrations in ascending
 * order. Each step copies rows into a reshaped table inside its own explicit transaction.
 */
package com.lanvora.crm.atracker.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lanvora.crm.atracker.db.tables.CallRecordTable;
import com.lanvora.crm.atracker.db.tables.PhoneActivityTable;
import com.lanvora.crm.atracker.db.tables.RulesTable;
import com.lanvora.crm.atracker.db.tables.UsersTable;
import com.lanvora.crm.atracker.logger.Logger;

public class DbHelper extends SQLiteOpenHelper {
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade with the stored value on the next open. A
     * matching step must then be added to onUpgrade. onCreate must already build the newest
     * schema, because fresh installs never run the migrations.
     */
    private static final int DATABASE_VERSION = 7;
    private static final String DATABASE_NAME = "crmtracker.db";

    public DbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Passes every argument through to SQLiteOpenHelper, so the file name and version come from
     * the caller instead of the constants above.
     */
    public DbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        StringBuilder builder;

        //create table phone_activities.
        builder = new StringBuilder();
        builder.append("CREATE TABLE ").append(PhoneActivityTable.NAME).append(" (");
        builder.append(PhoneActivityTable._ID).append(" INTEGER PRIMARY KEY,");
        builder.append(PhoneActivityTable._USER_ID).append(" INTEGER,");
        builder.append(PhoneActivityTable._LOG_ID).append(" INTEGER,");
        // The type column takes 0 when an insert omits it.
        builder.append(PhoneActivityTable._TYPE).append(" INTEGER DEFAULT 0,");
        builder.append(PhoneActivityTable._ACTIVITY_STATE).append(" INTEGER,");
        builder.append(PhoneActivityTable._SUBJECT).append(" TEXT,");
        builder.append(PhoneActivityTable._DESCRIPTION).append(" TEXT,");
        builder.append(PhoneActivityTable._RECIPIENT_ID).append(" TEXT,");
        builder.append(PhoneActivityTable._RECIPIENT_TYPE).append(" TEXT,");
        builder.append(PhoneActivityTable._FILE_NAME).append(" TEXT,");
        builder.append(PhoneActivityTable._IS_COMPLETED).append(" INTEGER,");
        builder.append(PhoneActivityTable._FAIL_TIME).append(" INTEGER,");
        builder.append(PhoneActivityTable._CREATE_TIME).append(" INTEGER");
        builder.append(");");
        db.execSQL(builder.toString());

        //create table Users.
        builder = new StringBuilder();
        builder.append("CREATE TABLE ").append(UsersTable.NAME).append(" (");
        builder.append(UsersTable._ID).append(" INTEGER PRIMARY KEY,");
        // An insert lacking any NOT NULL column fails. The provider passes users, rules and
        // call-record values through addMissedValues before inserting them.
        builder.append(UsersTable._NAME).append(" TEXT NOT NULL,");
        builder.append(UsersTable._CRM_SERVICE).append(" TEXT NOT NULL,");
        builder.append(UsersTable._ORGANIZATION).append(" TEXT NOT NULL");
        builder.append(");");
        db.execSQL(builder.toString());

        //create table Rules.
        builder = new StringBuilder();
        builder.append("CREATE TABLE ").append(RulesTable.NAME).append(" (");
        builder.append(RulesTable._ID).append(" INTEGER PRIMARY KEY,");
        builder.append(RulesTable._USER_ID).append(" INTEGER,");
        builder.append(RulesTable._LOOKUP_KEY).append(" TEXT NOT NULL,");
        builder.append(RulesTable._CALLS_RULE).append(" INTEGER,");
        builder.append(RulesTable._MESSAGES_RULE).append(" INTEGER,");
        builder.append(RulesTable._PARTICIPANT_ID).append(" TEXT,");
        builder.append(RulesTable._PARTICIPANT_TYPE).append(" TEXT,");
        builder.append(RulesTable._PARTICIPANT_NAME).append(" TEXT");
        builder.append(");");
        db.execSQL(builder.toString());

        //create table CallRecords.
        builder = new StringBuilder();
        builder.append("CREATE TABLE ").append(CallRecordTable.NAME).append(" (");
        builder.append(CallRecordTable._ID).append(" INTEGER PRIMARY KEY,");
        builder.append(CallRecordTable._LOOKUP_KEY).append(" TEXT NOT NULL,");
        builder.append(CallRecordTable._CALL_DATE).append(" INTEGER,");
        builder.append(CallRecordTable._CALL_NUMBER).append(" TEXT,");
        builder.append(CallRecordTable._CALL_TYPE).append(" INTEGER,");
        builder.append(CallRecordTable._FILE_NAME).append(" TEXT");
        builder.append(");");
        db.execSQL(builder.toString());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Example: from 3 to 7, recreate wipes and rebuilds everything; from 5 to 7,
        // migrateToVersion6 runs and then migrateToVersion7; from 6, only the version 7 step runs.
        // The two ifs are not else-chained, so an older database passes through every later step
        // in order.
        Logger.logMessage("Upgrading database from version " + oldVersion + " to " +
                newVersion);
        if (oldVersion < 4) {
            recreate(db);
        } else {
            if (oldVersion < 6)
                migrateToVersion6(db);

            if (oldVersion < 7)
                migrateToVersion7(db);
        }
    }

    /**
     * Drops all four tables and then reuses onCreate, so the rebuilt schema matches a fresh
     * install and all stored rows are lost. IF EXISTS keeps a drop from failing when an older
     * database lacks one of these tables.
     */
    private void recreate(SQLiteDatabase db) {
        Logger.logMessage("All old data will be destroy.");
        // Kill the old tables
        db.execSQL("DROP TABLE IF EXISTS " + PhoneActivityTable.NAME);
        db.execSQL("DROP TABLE IF EXISTS " + UsersTable.NAME);
        db.execSQL("DROP TABLE IF EXISTS " + RulesTable.NAME);
        db.execSQL("DROP TABLE IF EXISTS " + CallRecordTable.NAME);
        // Try to create again
        onCreate(db);
    }

    /**
     * Replaces the single rule column of rules with calls_rule and messages_rule. It renames the
     * table, creates the new shape under the old name, copies the rows across and drops the
     * renamed copy. Names are literals, so this step keeps producing the version 6 shape even if
     * the table classes change later.
     */
    private void migrateToVersion6(SQLiteDatabase db) {
        try {
            StringBuilder builder = new StringBuilder();

            db.execSQL("BEGIN TRANSACTION;");

            String ruleTableTemp = "rules" + "_temp";

            builder.append("ALTER TABLE ").append("rules")
                    .append(" RENAME TO ").append(ruleTableTemp).append(";");
            db.execSQL(builder.toString());
            builder = new StringBuilder();
            builder.append("CREATE TABLE ").append("rules").append(
                    " (");
            builder.append("_id").append(" INTEGER PRIMARY KEY, ");
            builder.append("userId").append(" INTEGER, ");
            builder.append("lookupKey").append(" TEXT NOT NULL, ");
            builder.append("calls_rule").append(" INTEGER, ");
            builder.append("messages_rule").append(" INTEGER, ");
            builder.append("partId").append(" TEXT, ");
            builder.append("partType").append(" TEXT, ");
            builder.append("partName").append(" TEXT");
            builder.append(");");
            db.execSQL(builder.toString());
            builder = new StringBuilder();
            // INSERT ... SELECT without a column list copies by position, so this select list must
            // follow the new table's column order. The old rule value becomes calls_rule, and
            // every copied row gets messages_rule 0.
            builder.append("INSERT INTO ").append("rules").append(" SELECT ");
            builder.append("_id").append(", ").append("userId").append(", ");
            builder.append("lookupKey").append(", ").append("rule").append(" as ");
            builder.append("calls_rule").append(", 0, ").append("partId").append(", ");
            builder.append("partType").append(", ").append("partName").append(" FROM ");
            builder.append(ruleTableTemp).append(";");
            db.execSQL(builder.toString());
            builder = new StringBuilder();
            builder.append("DROP TABLE ").append(ruleTableTemp).append(";");
            db.execSQL(builder.toString());

            db.execSQL("COMMIT TRANSACTION;");
        } catch (Exception e) {
            Logger.logMessage("migrateToVersion6 Failed with:" + e.getMessage());
            // Rolling back undoes the rename and create, leaving rules in its old shape. The
            // rethrow then carries the failure out of onUpgrade, so opening the database fails.
            db.execSQL("ROLLBACK TRANSACTION;");
            throw e;
        }
    }

    /**
     * Builds phone_activities and fills it from the callactivities table. The old call_log_id
     * column becomes log_id and every copied row gets type 0; callactivities is then dropped.
     */
    private void migrateToVersion7(SQLiteDatabase db) {

        try {
            StringBuilder builder = new StringBuilder();

            db.execSQL("BEGIN TRANSACTION;");

            builder.append("CREATE TABLE ").append("phone_activities").append(" (");
            builder.append("_id").append(" INTEGER PRIMARY KEY, ");
            builder.append("userId").append(" INTEGER, ");
            builder.append("log_id").append(" INTEGER, ");
            builder.append("type").append(" INTEGER DEFAULT 0, ");
            builder.append("state").append(" INTEGER, ");
            builder.append("subject").append(" TEXT, ");
            builder.append("description").append(" TEXT, ");
            builder.append("recipient_id").append(" TEXT, ");
            builder.append("recipient_type").append(" TEXT, ");
            builder.append("file_name").append(" TEXT, ");
            builder.append("is_completed").append(" INTEGER, ");
            builder.append("fail_time").append(" INTEGER, ");
            builder.append("create_time").append(" INTEGER");
            builder.append(");");
            db.execSQL(builder.toString());
            builder = new StringBuilder();
            // A positional copy again: the select list must match the column order of the table
            // created just above.
            builder.append("INSERT INTO ").append("phone_activities").append(" SELECT ");
            builder.append("_id").append(", ").append("userId").append(", ");
            builder.append("call_log_id as ").append("log_id").append(", 0, ").append("state").append(", ");
            builder.append("subject").append(", ").append("description").append(", ");
            builder.append("recipient_id").append(", ").append("recipient_type").append(", ");
            builder.append("file_name").append(", ").append("is_completed").append(", ");
            builder.append("fail_time").append(", ").append("create_time").append(" FROM ");
            builder.append("callactivities").append(";");
            db.execSQL(builder.toString());
            builder = new StringBuilder();
            builder.append("DROP TABLE ").append("callactivities").append(";");
            db.execSQL(builder.toString());

            db.execSQL("COMMIT TRANSACTION;");

        } catch (Exception e) {
            Logger.logMessage("migrateToVersion7 Failed with:" + e.getMessage());
            // Rolling back leaves callactivities intact and no phone_activities table. The
            // exception then propagates out of onUpgrade.
            db.execSQL("ROLLBACK TRANSACTION;");
            throw e;
        }
    }
}
