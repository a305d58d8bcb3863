/*
 * Reads entries from the device call log and SMS provider and turns each row into a
 * PhoneActivityInfo. Lookups by id and "latest entry" queries run on the caller's thread. Each
 * opens a cursor, maps at most its first row and closes the cursor in a finally block, logging
 * failures and returning null. The two async methods instead give a sorted, size-limited query to
 * a LoaderManager and pass the mapped list to a LoaderListener. All paths share the application
 * context taken in the constructor and the same row mappers, so each projection must include every
 * column its mapper reads.
 */
package com.lanvora.crm.atracker.miscellaneous;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.CallLog;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.lanvora.crm.atracker.R;
import com.lanvora.crm.atracker.TrackerApplication;
import com.lanvora.crm.atracker.data.PhoneActivity;
import com.lanvora.crm.atracker.data.PhoneActivityInfo;
import com.lanvora.crm.atracker.listener.LoaderListener;
import com.lanvora.crm.atracker.listener.SmsObserver;
import com.lanvora.crm.atracker.logger.Logger;
import com.lanvora.crm.atracker.utils.CursorLoader;

import java.util.ArrayList;

/**
 * This class provides information from device log.
 */
public class DeviceLogUtils {

    /**
     * Loader ids keep the call and message loaders apart within one LoaderManager; sharing an id
     * would let one async query replace the other.
     */
    private static final int CALL_INFO_LOADER = 4;
    private static final int MESSAGE_INFO_LOADER = 5;
    /**
     * Caps rows both as the async query limit and inside the cursor-to-list helpers, so
     * synchronous lists also stop at 100 entries.
     */
    private static final int QUERY_LIMIT = 100;

    /**
     * Must hold every column getCallInfoFromCursor reads; dropping one makes getColumnIndexOrThrow
     * throw IllegalArgumentException for each mapped row.
     */
    private final String[] CALLLOG_PROJECTION = new String[]{
            CallLog.Calls._ID,
            CallLog.Calls.NUMBER,
            CallLog.Calls.CACHED_NAME,
            CallLog.Calls.CACHED_NUMBER_LABEL,
            CallLog.Calls.TYPE,
            CallLog.Calls.DATE,
            CallLog.Calls.DURATION};

    /**
     * Columns read by getMessageInfoFromCursor for the async message query; the synchronous SMS
     * lookups pass a null projection and get every column instead.
     */
    private final String[] MESSAGE_LOG_PROJECTION = new String[]{
            SmsObserver.ID_COLUMN,
            SmsObserver.ADDRESS,
            SmsObserver.PROTOCOL,
            SmsObserver.DATE};

    /**
     * Application context resolved once at construction. getCallLogIDs and getLastCallLogs return
     * an empty list when it is null, while the single-row queries fail inside their try blocks and
     * return null.
     */
    private Context mContext;

    public DeviceLogUtils() {
        this.mContext = TrackerApplication.getAppContext();
    }

    /**
     * get call info by  deviceLogId reference
     *
     * @param deviceLogId - deviceLogId
     * @return call info
     */
    public PhoneActivityInfo getCallLogWithId(int deviceLogId) {
        // Stays null when the cursor is null, when no row has this id, or when the query throws,
        // for example a SecurityException without call-log permission.
        PhoneActivityInfo callLogInfo = null;
        Cursor cursor = null;
        try {
            // The id is an int compared against the _ID row key, so at most one call-log row
            // matches.
            cursor = mContext.getContentResolver().query(CallLog.Calls.CONTENT_URI,
                    CALLLOG_PROJECTION,
                    CallLog.Calls._ID + "='" + deviceLogId + "'",
                    null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    callLogInfo = getCallInfoFromCursor(cursor);
                }
            }
        } catch (Exception ex) {
            Logger.logApplicationException(ex, DeviceLogUtils.class.getSimpleName() + ".getCallLogWithId: Failed.");
        } finally {
            // Closing in finally releases the cursor even when mapping the row throws.
            if (cursor != null) {
                cursor.close();
            }
        }
        return callLogInfo;
    }

    /**
     * get message info by messageId reference
     *
     * @param messageId reference
     * @return message info
     */
    public PhoneActivityInfo getMessageLogWithId(int messageId) {
        PhoneActivityInfo messageLogInfo = null;
        Cursor cursor = null;
        try {
            // A null projection returns all SMS columns, which covers the ones
            // getMessageInfoFromCursor reads.
            cursor = mContext.getContentResolver().query(SmsObserver.SMS_URI,
                    null,
                    "_id='" + messageId + "'",
                    null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    messageLogInfo = getMessageInfoFromCursor(cursor);
                }
            }
        } catch (Exception ex) {
            Logger.logApplicationException(ex, DeviceLogUtils.class.getSimpleName() + ".getMessageLogWithId: Failed.");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return messageLogInfo;
    }

    /**
     * get phone activity info by dbidreference
     *
     * @param phoneActivity - PhoneActivity entity
     * @return PhoneActivityInfo
     */
    public PhoneActivityInfo getLogByPhoneActivity(PhoneActivity phoneActivity) {
        // Any type other than CALL is treated as a message, so its device log id is looked up in
        // the SMS provider; a null phoneActivity throws before either query runs.
        return phoneActivity.getActivityType() == PhoneActivity.Type.CALL
                ? getCallLogWithId(phoneActivity.getDeviceLogId())
                : getMessageLogWithId(phoneActivity.getDeviceLogId());
    }

    /**
     * get last phone activity info from calllog
     *
     * @return PhoneActivityInfo
     */
    public PhoneActivityInfo getLastCallLogEntity() {
        PhoneActivityInfo callInfo = null;
        Cursor cursor = null;
        try {
            // Only the id of the newest call is read here. The full row comes from a second query
            // through getCallLogWithId, which opens and closes its own cursor while this one is
            // still open.
            cursor = mContext.getContentResolver().query(CallLog.Calls.CONTENT_URI,
                    new String[]{CallLog.Calls._ID},
                    null, null,
                    CallLog.Calls.DATE + " DESC");
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    // Returns null if the newest row is gone by the time of the second query,
                    // since getCallLogWithId then finds nothing.
                    callInfo = getCallLogWithId(cursor.getInt(cursor.getColumnIndexOrThrow(CallLog.Calls._ID)));
                }
            }
        } catch (Exception ex) {
            Logger.logApplicationException(ex, DeviceLogUtils.class.getSimpleName() + ".getLastCallLogEntity: Failed.");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return callInfo;
    }

    /**
     * get last entity of message logs
     *
     * @return PhoneActivityInfo
     */
    public PhoneActivityInfo getLastMessageLogEntity() {
        PhoneActivityInfo messageInfo = null;
        Cursor cursor = null;
        try {
            // Sorted by date descending with all columns, so the first row is the newest message
            // and can be mapped directly.
            cursor = mContext.getContentResolver().query(SmsObserver.SMS_URI,
                    null,
                    null,
                    null,
                    "date DESC");
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    messageInfo = getMessageInfoFromCursor(cursor);
                }
            }
        } catch (Exception ex) {
            Logger.logApplicationException(ex, DeviceLogUtils.class.getSimpleName() + ".getLastMessageLogEntity: Failed.");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return messageInfo;
    }

    /**
     * get message body by id
     *
     * @return messagebody
     */
    public String getMessageBodyById(int messageId) {
        String messageBody = null;
        Cursor cursor = null;
        try {
            // Only the body column is fetched; null comes back when the id has no row.
            cursor = mContext.getContentResolver().query(SmsObserver.SMS_URI,
                    new String[]{SmsObserver.BODY},
                    "_id='" + messageId + "'",
                    null, null);
            if (cursor != null && cursor.moveToFirst()) {
                messageBody = cursor.getString(cursor.getColumnIndex(SmsObserver.BODY));
            }
        } catch (Exception ex) {
            Logger.logApplicationException(ex, DeviceLogUtils.class.getSimpleName() + ".getMessageLogWithId: Failed.");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return messageBody;
    }

    /**
     * Get ids of all call logs.
     * sort by date.
     *
     * @return list id.
     */
    public ArrayList<String> getCallLogIDs() {
        // Ids are returned as strings, newest first, with no row cap, unlike the other list
        // methods.
        ArrayList<String> callLogIDs = new ArrayList<>();

        if (mContext == null) {
            return callLogIDs;
        }

        Cursor cursor = null;
        try {
            cursor = mContext.getContentResolver().query(
                    CallLog.Calls.CONTENT_URI,
                    new String[]{CallLog.Calls._ID},
                    null, null, "date DESC ");
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String id = cursor.getString(cursor.getColumnIndexOrThrow(CallLog.Calls._ID));
                    callLogIDs.add(id);
                }
            }
        } catch (Exception ex) {
            // An exception partway through the loop still returns the ids collected so far,
            // because the list is filled in place.
            Logger.logApplicationException(ex, DeviceLogUtils.class.getSimpleName() + ".getCallLogIDs: Failed.");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return callLogIDs;
    }

    /**
     * Get last logs entities from "Calllog.Calls".
     * sort by date.
     *
     * @return list records with info.
     */
    public ArrayList<PhoneActivityInfo> getLastCallLogs() {
        ArrayList<PhoneActivityInfo> callLogs = new ArrayList<>();

        if (mContext == null) {
            return callLogs;
        }

        Cursor cursor = null;
        try {
            // The query itself has no limit; cursorToCallInfo keeps only the first QUERY_LIMIT
            // rows, so with 250 calls the newest 100 are returned.
            cursor = mContext.getContentResolver().query(
                    CallLog.Calls.CONTENT_URI,
                    CALLLOG_PROJECTION,
                    null, null, "date DESC");
            if (cursor != null) {
                ArrayList<PhoneActivityInfo> phoneActivityInfoList = cursorToCallInfo(cursor);
                // cursorToCallInfo returns null only for a null cursor, which is excluded above,
                // so the empty list remains the fallback.
                if (phoneActivityInfoList != null) {
                    callLogs = phoneActivityInfoList;
                }
            }
        } catch (Exception ex) {
            Logger.logApplicationException(ex, DeviceLogUtils.class.getSimpleName() + ".getLastCallLogs: Failed.");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return callLogs;
    }

    /**
     * get last calllog asynch
     *
     * @param loaderManager LoaderManager
     * @param callback      LoaderListener
     */
    public void getLastCallLogsAsync(LoaderManager loaderManager, final LoaderListener<PhoneActivityInfo> callback) {

        // A new callbacks object is built on each call so that it captures this call's listener.
        LoaderManager.LoaderCallbacks<Cursor> loaderCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {
            @NonNull
            @Override
            public Loader<Cursor> onCreateLoader(int id, @Nullable Bundle args) {
                // Sort order and row limit travel as ContentResolver query-argument keys in a
                // Bundle passed to the project's CursorLoader.
                Bundle queryArgs = new Bundle();
                queryArgs.putString(ContentResolver.QUERY_ARG_SQL_SORT_ORDER, CallLog.Calls.DATE + " DESC");
                queryArgs.putInt(ContentResolver.QUERY_ARG_LIMIT, QUERY_LIMIT);
                return new CursorLoader(mContext, CallLog.Calls.CONTENT_URI,
                        CALLLOG_PROJECTION,
                        queryArgs);
            }

            @Override
            public void onLoadFinished(@NonNull Loader<Cursor> loader, @NonNull Cursor data) {
                // The mapped list holds plain objects, so nothing refers to the loader's cursor
                // after this returns; that is why onLoaderReset has nothing to release.
                ArrayList<PhoneActivityInfo> activities = cursorToCallInfo(data);
                if (activities == null) {
                    callback.onLoaderError(mContext.getString(R.string.activities_call_info_error));
                } else {
                    callback.onLoaderResult(activities);
                }
            }

            @Override
            public void onLoaderReset(@NonNull Loader<Cursor> loader) {
            }
        };

        // An existing loader is restarted so a fresh query runs; initLoader on an existing id
        // would reuse its earlier result instead.
        if (loaderManager.getLoader(CALL_INFO_LOADER) != null) {
            loaderManager.restartLoader(CALL_INFO_LOADER, null, loaderCallbacks);
        } else {
            loaderManager.initLoader(CALL_INFO_LOADER, null, loaderCallbacks);
        }
    }

    /**
     * get last messagelog asynch
     *
     * @param loaderManager LoaderManager
     * @param callback      LoaderListener
     */
    public void getLastMessageLogsAsync(LoaderManager loaderManager, final LoaderListener<PhoneActivityInfo> callback) {

        LoaderManager.LoaderCallbacks<Cursor> loaderCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {
            @NonNull
            @Override
            public Loader<Cursor> onCreateLoader(int id, @Nullable Bundle args) {
                Bundle queryArgs = new Bundle();
                // Same shape as the call query: newest messages first, at most QUERY_LIMIT rows,
                // reading only MESSAGE_LOG_PROJECTION.
                queryArgs.putString(ContentResolver.QUERY_ARG_SQL_SORT_ORDER, "date DESC");
                queryArgs.putInt(ContentResolver.QUERY_ARG_LIMIT, QUERY_LIMIT);
                return new CursorLoader(mContext, SmsObserver.SMS_URI,
                        MESSAGE_LOG_PROJECTION,
                        queryArgs);
            }

            @Override
            public void onLoadFinished(@NonNull Loader<Cursor> loader, @NonNull Cursor data) {
                ArrayList<PhoneActivityInfo> activities = cursorToMessageInfo(data);
                if (activities == null) {
                    callback.onLoaderError(mContext.getString(R.string.activities_call_info_error));
                } else {
                    callback.onLoaderResult(activities);
                }
            }

            @Override
            public void onLoaderReset(@NonNull Loader<Cursor> loader) {
            }
        };

        // Restart or init follows the same rule as the call loader, under the message loader's own
        // id.
        if (loaderManager.getLoader(MESSAGE_INFO_LOADER) != null) {
            loaderManager.restartLoader(MESSAGE_INFO_LOADER, null, loaderCallbacks);
        } else {
            loaderManager.initLoader(MESSAGE_INFO_LOADER, null, loaderCallbacks);
        }
    }

    /**
     * Maps the cursor's rows into a list in the order the query sorted them.
     */
    private ArrayList<PhoneActivityInfo> cursorToCallInfo(Cursor cursor) {
        ArrayList<PhoneActivityInfo> logs = new ArrayList<>();
        if (cursor != null) {
            // Rewinds before iterating, because a loader may deliver the same cursor again after
            // it was already read to the end.
            cursor.moveToPosition(-1);
            while (cursor.moveToNext()) {
                logs.add(getCallInfoFromCursor(cursor));
                // Stops once 100 entries are collected, even if the cursor holds more rows.
                if (logs.size() >= QUERY_LIMIT) {
                    break;
                }
            }
        } else {
            // A null cursor yields null rather than an empty list, which the async callers report
            // as a loader error; an empty cursor yields an empty list.
            Logger.logMessage("SyncDatabaseManager" + ".cursorToCallInfo: cursor is empty.");
            return null;
        }
        return logs;
    }

    /**
     * Same rewind, cap and null handling as cursorToCallInfo, using the message row mapper.
     */
    private ArrayList<PhoneActivityInfo> cursorToMessageInfo(Cursor cursor) {
        ArrayList<PhoneActivityInfo> logs = new ArrayList<>();
        if (cursor != null) {
            cursor.moveToPosition(-1);
            while (cursor.moveToNext()) {
                logs.add(getMessageInfoFromCursor(cursor));
                if (logs.size() >= QUERY_LIMIT) {
                    break;
                }
            }
        } else {
            Logger.logMessage("SyncDatabaseManager" + ".cursorToMessageInfo: cursor is empty.");
            return null;
        }
        return logs;
    }

    /**
     * Reads the cursor's current row, so the caller must have positioned it. DATE is epoch
     * milliseconds and DURATION is seconds, as CallLog.Calls defines them; TYPE goes through
     * DirectionType.fromValue.
     */
    private PhoneActivityInfo getCallInfoFromCursor(Cursor cursor) {
        return new PhoneActivityInfo(
                cursor.getInt(cursor.getColumnIndexOrThrow(CallLog.Calls._ID)),
                cursor.getString(cursor.getColumnIndexOrThrow(CallLog.Calls.NUMBER)),
                cursor.getString(cursor.getColumnIndexOrThrow(CallLog.Calls.CACHED_NAME)),
                cursor.getString(cursor.getColumnIndexOrThrow(CallLog.Calls.CACHED_NUMBER_LABEL)),
                PhoneActivityInfo.DirectionType.fromValue(cursor.getInt(cursor.getColumnIndexOrThrow(CallLog.Calls.TYPE))),
                cursor.getLong(cursor.getColumnIndexOrThrow(CallLog.Calls.DATE)),
                cursor.getInt(cursor.getColumnIndexOrThrow(CallLog.Calls.DURATION)));
    }

    /**
     * Unlike the call mapper, the name comes from a contact lookup for each row rather than a
     * cached column, and duration is always 0.
     */
    private PhoneActivityInfo getMessageInfoFromCursor(Cursor cursor) {
        int id = cursor.getInt(cursor.getColumnIndexOrThrow(SmsObserver.ID_COLUMN));
        String number = cursor.getString(cursor.getColumnIndexOrThrow(SmsObserver.ADDRESS));
        String name;
        // Strips everything but digits before the contact lookup, e.g. "+1 (555) 010-0199" becomes
        // "15550100199"; an address with no digits, or none at all (a draft), becomes the name as
        // it stands.
        String trimmedNumber = number == null ? null : number.replaceAll("[^0-9]+", "").trim();
        // When digits remain, ContactsUtils supplies the name; otherwise the raw address stands in
        // as the name, null included.
        if (!TextUtils.isEmpty(trimmedNumber)) {
            name = ContactsUtils.getDisplayNameByPhone(mContext, trimmedNumber);
        } else {
            name = number;
        }
        // The raw address also serves as the number label.
        String numberLabel = number;
        // A null protocol value maps to OUTGOING and any non-null value maps to INCOMING.
        PhoneActivityInfo.DirectionType directionType = cursor.getString(cursor.getColumnIndexOrThrow(SmsObserver.PROTOCOL)) == null
                ? PhoneActivityInfo.DirectionType.OUTGOING
                : PhoneActivityInfo.DirectionType.INCOMING;
        long date = cursor.getLong(cursor.getColumnIndexOrThrow(SmsObserver.DATE));
        return new PhoneActivityInfo(
                id,
                number,
                name,
                numberLabel,
                directionType,
                date,
                0);
    }
}
