package com.lanvora.crm.atracker;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.provider.CallLog;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The phone's call log (content://call_log/calls), SMS store (content://sms) and contacts (content://com.android.contacts),
 * which Robolectric lacks: a provider over an in-memory database with the columns the app reads, newest first, that
 * tells observers of changes.
 */
public class DeviceLogs extends ContentProvider {

    public static final Uri SMS_URI = Uri.parse("content://sms");

    private SQLiteDatabase database;

    /** Registers the call log, SMS and contacts providers, as the phone has them (once a test). */
    public static void install() {
        // The three providers are registered together, so finding "sms" means all of them are
        // present.
        if (RuntimeEnvironment.getApplication().getContentResolver().acquireContentProviderClient("sms") != null) {
            return;
        }
        Robolectric.setupContentProvider(DeviceLogs.class, CallLog.AUTHORITY);
        Robolectric.setupContentProvider(DeviceLogs.class, "sms");
        Robolectric.setupContentProvider(DeviceLogs.class, ContactsContract.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        // A null path gives an in-memory database. Each registered authority gets its own instance
        // and database, so rows exist only for the life of the test.
        database = SQLiteDatabase.create(null);
        database.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, name TEXT,"
                + " numberlabel TEXT, type INTEGER, date INTEGER, duration INTEGER)");
        database.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, address TEXT, protocol TEXT,"
                + " type INTEGER, body TEXT, date INTEGER, status INTEGER DEFAULT -1, read INTEGER DEFAULT 0)");
        database.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER, lookup TEXT,"
                + " display_name TEXT, mimetype TEXT, number TEXT, data11 TEXT, data12 TEXT, data13 TEXT, data14 TEXT)");
        return true;
    }

    private static String table(Uri uri) {
        // Any authority other than the call log and "sms" falls to contacts.
        return CallLog.AUTHORITY.equals(uri.getAuthority()) ? "calls" : "sms".equals(uri.getAuthority()) ? "sms" : "contacts";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return select(uri, projection, selection, selectionArgs, sortOrder, null);
    }

    private Cursor select(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder, String limit) {
        // The last segment of a phone lookup URI must equal number exactly, and it replaces any
        // selection given. A number stored with spaces matches only the same spaced text.
        if (uri.getPath().startsWith("/phone_lookup/")) {
            selection = "number=?";
            selectionArgs = new String[]{uri.getLastPathSegment()};
        }
        String table = table(uri);
        // With no sort order, contacts come highest _id first and the logs newest date first, with
        // _id breaking ties.
        Cursor cursor = database.query(table, projection, selection, selectionArgs, null, null,
                sortOrder != null ? sortOrder : table.equals("contacts") ? "_id DESC" : "date DESC, _id DESC", limit);
        // Registering the URI lets loaders reload after the insert, update and delete below.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, Bundle queryArgs, CancellationSignal cancellationSignal) {
        // Null arguments fall back to the plain query with no selection or order.
        if (queryArgs == null) {
            return query(uri, projection, null, null, null);
        }
        // The limit reaches SQL as text, e.g. 20 becomes "LIMIT 20".
        return select(uri, projection, queryArgs.getString(ContentResolver.QUERY_ARG_SQL_SELECTION),
                queryArgs.getStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS),
                queryArgs.getString(ContentResolver.QUERY_ARG_SQL_SORT_ORDER),
                queryArgs.containsKey(ContentResolver.QUERY_ARG_LIMIT) ? String.valueOf(queryArgs.getInt(ContentResolver.QUERY_ARG_LIMIT)) : null);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = database.insert(table(uri), null, values);
        // Observers of the URI, such as CursorLoader's, are told of every change.
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = database.delete(table(uri), selection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = database.update(table(uri), values, selection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
