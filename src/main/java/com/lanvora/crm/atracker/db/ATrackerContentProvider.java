/*
 * Exposes four SQLite tables (phone activities, users, rules and call records) through Android's
 * ContentProvider interface under one authority. Each table answers two URI shapes: the bare table
 * path for the whole collection, and that path plus a numeric id for one row. The static
 * UriMatcher maps every shape to an indicator code, and each CRUD method switches on that code.
 * All methods get their database from the DbHelper built in onCreate, so onCreate must have run
 * first. Writes notify the content resolver and query cursors watch the queried URI, so observers
 * see changes made through this provider.
 */
package com.lanvora.crm.atracker.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import com.lanvora.crm.atracker.db.tables.CallRecordTable;
import com.lanvora.crm.atracker.db.tables.PhoneActivityTable;
import com.lanvora.crm.atracker.db.tables.RulesTable;
import com.lanvora.crm.atracker.db.tables.UsersTable;

public class ATrackerContentProvider extends ContentProvider {
    /**
     * Authority part of every URI the matcher accepts. A URI with any other authority matches
     * nothing, and every method below then throws IllegalArgumentException.
     */
    public static final String AUTHORITY =
            "com.lanvora.crm.atracker.db.ATrackerContentProvider";
    /**
     * Match codes come in pairs per table. The odd value is the whole-table URI and the even value
     * right after it is the single-row URI of the same table; every switch below relies on this
     * pairing.
     */
    private static final int CALL_ACTIVITIES_INDICATOR = 1;
    private static final int CALL_ACTIVITY_INDICATOR = 2;
    private static final int USERS_INDICATOR = 3;
    private static final int USER_INDICATOR = 4;
    private static final int RULES_INDICATOR = 5;
    private static final int RULE_INDICATOR = 6;
    private static final int CALL_RECORDS_INDICATOR = 7;
    private static final int CALL_RECORD_INDICATOR = 8;
    private static final UriMatcher uriMatcher;

    static {
        // With NO_MATCH, match() returns -1 for any unregistered URI, which lands in each switch's
        // default branch. The # wildcard accepts only a numeric segment. For path users/42,
        // match() gives USER_INDICATOR and getPathSegments() is [users, 42], so the later get(1)
        // calls read "42" as the row id.
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(AUTHORITY, PhoneActivityTable.NAME, CALL_ACTIVITIES_INDICATOR);
        uriMatcher.addURI(AUTHORITY, "phone_activities/#", CALL_ACTIVITY_INDICATOR);
        uriMatcher.addURI(AUTHORITY, UsersTable.NAME, USERS_INDICATOR);
        uriMatcher.addURI(AUTHORITY, "users/#", USER_INDICATOR);
        uriMatcher.addURI(AUTHORITY, RulesTable.NAME, RULES_INDICATOR);
        uriMatcher.addURI(AUTHORITY, "rules/#", RULE_INDICATOR);
        uriMatcher.addURI(AUTHORITY, CallRecordTable.NAME, CALL_RECORDS_INDICATOR);
        uriMatcher.addURI(AUTHORITY, "callRecords/#", CALL_RECORD_INDICATOR);
    }

    /**
     * Created once in onCreate and shared by every call. It opens, creates or upgrades the
     * database lazily, on the first getWritableDatabase().
     */
    private DbHelper databaseOpenHelper;

    @Override
    public boolean onCreate() {
        // This only builds the helper and opens no file, so returning true does not mean the
        // database is usable. Creation or upgrade errors appear on the first query or write
        // instead.
        databaseOpenHelper = new DbHelper(getContext());

        return true;
    }

    @Override
    public String getType(Uri uri) {
        // Collection codes map to the table's CONTENT_TYPE and row codes to its CONTENT_ITEM_TYPE.
        // An unknown URI throws rather than returning null.
        switch (uriMatcher.match(uri)) {
            case CALL_ACTIVITIES_INDICATOR:
                return PhoneActivityTable.CONTENT_TYPE;
            case CALL_ACTIVITY_INDICATOR:
                return PhoneActivityTable.CONTENT_ITEM_TYPE;
            case USERS_INDICATOR:
                return UsersTable.CONTENT_TYPE;
            case USER_INDICATOR:
                return UsersTable.CONTENT_ITEM_TYPE;
            case RULES_INDICATOR:
                return RulesTable.CONTENT_TYPE;
            case RULE_INDICATOR:
                return RulesTable.CONTENT_ITEM_TYPE;
            case CALL_RECORDS_INDICATOR:
                return CallRecordTable.CONTENT_TYPE;
            case CALL_RECORD_INDICATOR:
                return CallRecordTable.CONTENT_ITEM_TYPE;
            default:
                throw new IllegalArgumentException(
                        "ATrackerContentProvider.getType: Unknown URI " + uri);
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Collection codes pass selection and selectionArgs straight to SQLite, so a null
        // selection deletes every row of that table. Row codes prefix the id taken from the path.
        SQLiteDatabase db = databaseOpenHelper.getWritableDatabase();

        int rowsAffected;

        switch (uriMatcher.match(uri)) {
            case CALL_ACTIVITIES_INDICATOR:
                rowsAffected = db.delete(PhoneActivityTable.NAME, selection, selectionArgs);
                break;
            case CALL_ACTIVITY_INDICATOR:
                // For phone_activities/42 with selection "subject=?", the WHERE becomes <id
                // column>=42 AND (subject=?). The id always limits the delete, and the parentheses
                // stop an OR in the caller's selection from widening it. An empty selection adds
                // nothing after the id.
                rowsAffected = db.delete(PhoneActivityTable.NAME,
                        PhoneActivityTable._ID + "=" + uri.getPathSegments().get(1) +
                                (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : ""),
                        selectionArgs);
                break;
            case USERS_INDICATOR:
                rowsAffected = db.delete(UsersTable.NAME, selection, selectionArgs);
                break;
            case USER_INDICATOR:
                rowsAffected = db.delete(UsersTable.NAME,
                        UsersTable._ID + "=" + uri.getPathSegments().get(1) +
                                (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : ""),
                        selectionArgs);
                break;
            case RULES_INDICATOR:
                rowsAffected = db.delete(RulesTable.NAME, selection, selectionArgs);
                break;
            case RULE_INDICATOR:
                rowsAffected = db.delete(RulesTable.NAME,
                        RulesTable._ID + "=" + uri.getPathSegments().get(1) +
                                (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : ""),
                        selectionArgs);
                break;
            case CALL_RECORDS_INDICATOR:
                rowsAffected = db.delete(CallRecordTable.NAME, selection, selectionArgs);
                break;
            case CALL_RECORD_INDICATOR:
                rowsAffected = db.delete(CallRecordTable.NAME,
                        CallRecordTable._ID + "=" + uri.getPathSegments().get(1) +
                                (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : ""),
                        selectionArgs);
                break;
            default:
                throw new IllegalArgumentException(
                        "ATrackerContentProvider.delete: Delete Failed: Unknown URI " + uri);
        }
        // Notifies on the request URI even when zero rows were deleted. An unknown URI has already
        // thrown, so no notice goes out for it.
        getContext().getContentResolver().notifyChange(uri, null);

        return rowsAffected;
    }

    @Override
    public Uri insert(Uri uri, ContentValues newValues) {

        SQLiteDatabase database = databaseOpenHelper.getWritableDatabase();

        long rowId;

        // Collection and row codes share one branch, so a numeric id in the URI is ignored and the
        // new id comes from the insert itself.
        switch (uriMatcher.match(uri)) {
            case CALL_ACTIVITIES_INDICATOR:
            case CALL_ACTIVITY_INDICATOR:
                // "emptyitem" is the nullColumnHack argument of SQLiteDatabase.insert, the column
                // set to NULL when newValues is empty. Insert reports failure by returning -1
                // instead of throwing.
                rowId = database.insert(PhoneActivityTable.NAME, "emptyitem",
                        newValues);
                if (rowId != -1) {
                    // The result is the table's CONTENT_URI with the new id appended, so id 17
                    // gives .../17. The same URI is notified and can be used to query the single
                    // row.
                    Uri insertUri = ContentUris.withAppendedId(
                            PhoneActivityTable.CONTENT_URI, rowId);
                    getContext().getContentResolver().notifyChange(insertUri, null);
                    return insertUri;
                }
                break;
            case USERS_INDICATOR:
            case USER_INDICATOR:
                // Unlike phone activities, values for users, rules and call records pass through
                // the table's addMissedValues before being inserted.
                rowId = database.insert(UsersTable.NAME, "emptyitem",
                        UsersTable.addMissedValues(newValues));
                if (rowId != -1) {
                    Uri insertUri = ContentUris.withAppendedId(
                            UsersTable.CONTENT_URI, rowId);
                    getContext().getContentResolver().notifyChange(insertUri, null);
                    return insertUri;
                }
                break;
            case RULES_INDICATOR:
            case RULE_INDICATOR:
                rowId = database.insert(RulesTable.NAME, "emptyitem",
                        RulesTable.addMissedValues(newValues));
                if (rowId != -1) {
                    Uri insertUri = ContentUris.withAppendedId(
                            RulesTable.CONTENT_URI, rowId);
                    getContext().getContentResolver().notifyChange(insertUri, null);
                    return insertUri;
                }
                break;
            case CALL_RECORDS_INDICATOR:
            case CALL_RECORD_INDICATOR:
                rowId = database.insert(CallRecordTable.NAME, "emptyitem",
                        CallRecordTable.addMissedValues(newValues));
                if (rowId != -1) {
                    Uri insertUri = ContentUris.withAppendedId(
                            CallRecordTable.CONTENT_URI, rowId);
                    getContext().getContentResolver().notifyChange(insertUri, null);
                    return insertUri;
                }
                break;
            default:
                throw new IllegalArgumentException(
                        "ATrackerContentProvider.insert: Unknown or unsupported URI " + uri);
        }
        // Reached only when a matched insert returned -1, because every successful branch returns
        // above. Failure therefore surfaces as SQLException rather than as a null URI.
        throw new SQLException(ATrackerContentProvider.class +
                "Insert Failed: Failed to insert row into " + uri);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {

        SQLiteQueryBuilder sqLiteQueryBuilder = new SQLiteQueryBuilder();

        // Row codes append an id condition and then fall through, with no break, into their
        // collection case, which sets the table and projection map. Path rules/5 thus queries the
        // rules table with <id column>=5, which the builder ANDs with any caller selection.
        switch (uriMatcher.match(uri)) {
            // If this is a row query, limit the result set to the passed in row.
            case CALL_ACTIVITY_INDICATOR:
                sqLiteQueryBuilder.appendWhere(PhoneActivityTable._ID + "=" + uri.getPathSegments().get(1));
            case CALL_ACTIVITIES_INDICATOR:
                sqLiteQueryBuilder.setTables(PhoneActivityTable.NAME);
                // With a projection map set, the builder translates each requested column through
                // it and rejects a requested column the map lacks.
                sqLiteQueryBuilder.setProjectionMap(PhoneActivityTable.PROJECTION_MAP);
                break;
            case USER_INDICATOR:
                sqLiteQueryBuilder.appendWhere(UsersTable._ID + "=" + uri.getPathSegments().get(1));
            case USERS_INDICATOR:
                sqLiteQueryBuilder.setTables(UsersTable.NAME);
                sqLiteQueryBuilder.setProjectionMap(UsersTable.PROJECTION_MAP);
                break;
            case RULE_INDICATOR:
                sqLiteQueryBuilder.appendWhere(RulesTable._ID + "=" + uri.getPathSegments().get(1));
            case RULES_INDICATOR:
                sqLiteQueryBuilder.setTables(RulesTable.NAME);
                sqLiteQueryBuilder.setProjectionMap(RulesTable.PROJECTION_MAP);
                break;
            case CALL_RECORD_INDICATOR:
                sqLiteQueryBuilder.appendWhere(CallRecordTable._ID + "=" + uri.getPathSegments().get(1));
            case CALL_RECORDS_INDICATOR:
                sqLiteQueryBuilder.setTables(CallRecordTable.NAME);
                sqLiteQueryBuilder.setProjectionMap(CallRecordTable.PROJECTION_MAP);
                break;
            default:
                // If the URI doesn't match any of the known patterns, throw an exception.
                throw new IllegalArgumentException(
                        "ATrackerContentProvider.query: Unknown URI " + uri);
        }

        // With no caller sort order, rows come back by _id descending, highest id first. This
        // literal names the _id column directly rather than through a table constant.
        if (TextUtils.isEmpty(sortOrder)) {
            sortOrder = "_id DESC";
        }

        // The writable handle serves reads too. Like every other method, the first call triggers
        // database creation or upgrade.
        SQLiteDatabase db = databaseOpenHelper.getWritableDatabase();

        // Make the query.
        Cursor c = sqLiteQueryBuilder.query(db, projection, selection, selectionArgs, null, null,
                sortOrder);
        // Registers the cursor for change notices on the queried URI, so the notifyChange calls in
        // insert, update and delete can make observers re-query.
        c.setNotificationUri(getContext().getContentResolver(), uri);

        return c;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {

        // Mirrors delete: collection codes use the caller's selection as is, and row codes AND the
        // path id with it. For callRecords/9 with a null selection, the WHERE is just <id
        // column>=9. The result is SQLite's count of changed rows.
        SQLiteDatabase database = databaseOpenHelper.getWritableDatabase();

        int count;

        switch (uriMatcher.match(uri)) {
            case CALL_ACTIVITIES_INDICATOR:
                count = database.update(PhoneActivityTable.NAME, values, selection,
                        selectionArgs);
                break;
            case CALL_ACTIVITY_INDICATOR:
                count = database.update(PhoneActivityTable.NAME,
                        values,
                        PhoneActivityTable._ID + "=" + uri.getPathSegments().get(1) +
                                (!TextUtils.isEmpty(selection) ? " AND (" +
                                        selection +
                                        ')' : ""), selectionArgs);
                break;
            case USERS_INDICATOR:
                count = database.update(UsersTable.NAME, values, selection,
                        selectionArgs);
                break;
            case USER_INDICATOR:
                count = database.update(UsersTable.NAME,
                        values,
                        UsersTable._ID + "=" + uri.getPathSegments().get(1) +
                                (!TextUtils.isEmpty(selection) ? " AND (" +
                                        selection +
                                        ')' : ""), selectionArgs);
                break;
            case RULES_INDICATOR:
                count = database.update(RulesTable.NAME, values, selection,
                        selectionArgs);
                break;
            case RULE_INDICATOR:
                count = database.update(RulesTable.NAME,
                        values,
                        RulesTable._ID + "=" + uri.getPathSegments().get(1) +
                                (!TextUtils.isEmpty(selection) ? " AND (" +
                                        selection +
                                        ')' : ""), selectionArgs);
                break;
            case CALL_RECORDS_INDICATOR:
                count = database.update(CallRecordTable.NAME, values, selection,
                        selectionArgs);
                break;
            case CALL_RECORD_INDICATOR:
                count = database.update(CallRecordTable.NAME,
                        values,
                        CallRecordTable._ID + "=" + uri.getPathSegments().get(1) +
                                (!TextUtils.isEmpty(selection) ? " AND (" +
                                        selection +
                                        ')' : ""), selectionArgs);
                break;
            default:
                throw new IllegalArgumentException(
                        "ATrackerContentProvider.update: Update Failed: Unknown URI " + uri);
        }
        // Notifies on the request URI whether or not any row changed.
        getContext().getContentResolver().notifyChange(uri, null);

        return count;
    }
}
