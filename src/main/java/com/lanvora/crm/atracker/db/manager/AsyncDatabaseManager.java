/*
 * Runs the user's phone-activity, rule and call-record queries in the background through the
 * supplied LoaderManager, one CursorLoader per query. Each public method builds the selection,
 * starts or restarts the loader under that query's fixed id, and hands the finished cursor to a
 * mapper inherited from DatabaseManager. The method then reports the list or an error string to
 * the caller's LoaderListener. The LoaderManager and the inherited mContext are the only shared
 * state, and both are set once in the constructor.
 */
package com.lanvora.crm.atracker.db.manager;

import android.database.Cursor;
import android.os.Bundle;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.lanvora.crm.atracker.R;
import com.lanvora.crm.atracker.TrackerApplication;
import com.lanvora.crm.atracker.data.BaseActivity;
import com.lanvora.crm.atracker.data.PhoneActivity;
import com.lanvora.crm.atracker.data.TrackingRule;
import com.lanvora.crm.atracker.db.tables.CallRecordTable;
import com.lanvora.crm.atracker.db.tables.PhoneActivityTable;
import com.lanvora.crm.atracker.db.tables.RulesTable;
import com.lanvora.crm.atracker.listener.LoaderListener;
import com.lanvora.crm.atracker.ui.adapter.CallRecordingHistoryAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AsyncDatabaseManager extends DatabaseManager {

    /**
     * Each query kind has its own loader id, so different queries don't replace each other;
     * calling the same query again reuses its id and replaces the earlier loader for it.
     */
    private static final int PHONE_ACTIVITY_LOADER = 1;
    private static final int RULES_LOADER = 2;
    private static final int PENDING_ACTIVITIES_LOADER = 3;
    private static final int CALL_RECORDS_LOADER = 4;

    private LoaderManager mLoaderManager;

    /**
     * mContext, declared in DatabaseManager, is set to the application context; it builds every
     * CursorLoader and resolves the error strings passed to listeners.
     */
    public AsyncDatabaseManager(LoaderManager loaderManager) {
        this.mLoaderManager = loaderManager;
        this.mContext = TrackerApplication.getAppContext();
    }

    /**
     * Call and message queries share PHONE_ACTIVITY_LOADER, so starting one while the other is
     * loading restarts that loader and only the later request's callbacks get a result. For userId
     * 5 and CALL the selection is "userId=5 AND type=" followed by CALL's value; both parts are
     * ints concatenated in, with no selection args.
     */
    private void getLastPhoneActivityItems(int userId, final LoaderListener<PhoneActivity> loaderListener, PhoneActivity.Type type) {
        final int userIdFinal = userId;
        final PhoneActivity.Type activityType = type;
        LoaderManager.LoaderCallbacks<Cursor> loaderCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {

            @Override
            public Loader<Cursor> onCreateLoader(int id, Bundle args) {
                // A null projection returns all columns; the mapper looks each column up by name.
                return new CursorLoader(mContext,
                        PhoneActivityTable.CONTENT_URI,
                        null,
                        "userId=" + userIdFinal + " AND type=" + activityType.getValue(),
                        null,
                        null);
            }

            @Override
            public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
                // The mapper returns null only for a null cursor; a query with no matching rows
                // yields an empty list, which goes to onLoaderResult, not to onLoaderError.
                ArrayList<PhoneActivity> phoneCallActivityItems = cursorToCallActivities(userIdFinal, cursor);
                if (phoneCallActivityItems == null) {
                    loaderListener.onLoaderError(mContext.getString(R.string.activities_error));
                } else {
                    loaderListener.onLoaderResult(phoneCallActivityItems);
                }
            }

            @Override
            public void onLoaderReset(Loader<Cursor> loader) {
            }
        };

        // initLoader on an id that already has a loader would keep the old loader, whose selection
        // holds the earlier userId and type, and only swap the callbacks. restartLoader discards
        // it and calls onCreateLoader again, so the new arguments take effect.
        if (mLoaderManager.getLoader(PHONE_ACTIVITY_LOADER) != null) {
            mLoaderManager.restartLoader(PHONE_ACTIVITY_LOADER, null, loaderCallbacks);
        } else {
            mLoaderManager.initLoader(PHONE_ACTIVITY_LOADER, null, loaderCallbacks);
        }
    }

    public void getLastCallActivityItems(int userId, final LoaderListener<PhoneActivity> loaderListener) {
        getLastPhoneActivityItems(userId, loaderListener, PhoneActivity.Type.CALL);
    }

    public void getLastMessageActivityItems(int userId, final LoaderListener<PhoneActivity> loaderListener) {
        getLastPhoneActivityItems(userId, loaderListener, PhoneActivity.Type.MESSAGE);
    }

    public void getPendingRecords(int userId, LoaderListener<PhoneActivity> listener) {
        final int userIdFinal = userId;
        final LoaderListener<PhoneActivity> loaderListener = listener;

        LoaderManager.LoaderCallbacks<Cursor> loaderCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {

            @Override
            public Loader<Cursor> onCreateLoader(int id, Bundle args) {
                // Locale.US makes %d print ASCII digits on any device locale. For userId 7 the
                // selection becomes the user-id column "=7 AND " plus the state column "=" and
                // PENDING's value.
                return new CursorLoader(mContext,
                        PhoneActivityTable.CONTENT_URI,
                        null,
                        String.format(Locale.US, "%s=%d AND %s=%d",
                                PhoneActivityTable._USER_ID,
                                userIdFinal,
                                PhoneActivityTable._ACTIVITY_STATE,
                                BaseActivity.ActivityState.PENDING.getValue()),
                        null,
                        null);
            }

            @Override
            public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
                // The mapper sorts by subject; a row without a subject comes first, with null call
                // info.
                ArrayList<PhoneActivity> phoneCallActivityItems = cursorToPendingActivities(userIdFinal, cursor);
                if (phoneCallActivityItems == null) {
                    // Same rule as the other queries: only a null cursor reaches this error
                    // branch, and an empty list is still a result.
                    loaderListener.onLoaderError(mContext.getString(R.string.pending_activities_error));
                } else {
                    loaderListener.onLoaderResult(phoneCallActivityItems);
                }
            }

            @Override
            public void onLoaderReset(Loader<Cursor> loader) {
            }
        };

        if (mLoaderManager.getLoader(PENDING_ACTIVITIES_LOADER) != null) {
            mLoaderManager.restartLoader(PENDING_ACTIVITIES_LOADER, null, loaderCallbacks);
        } else {
            mLoaderManager.initLoader(PENDING_ACTIVITIES_LOADER, null, loaderCallbacks);
        }
    }

    /**
     * Keeps only this user's rules where at least one of the calls and messages rules is not
     * NOT_SPECIFIED; a row with both unset is left out. Columns are compared with the enum ordinal
     * because getTrackingRuleFromCursor decodes stored values by ordinal. Rows are ordered by
     * lookupKey.
     */
    public void getRules(int userId, final LoaderListener<TrackingRule> loaderListener) {
        final int userIdFinal = userId;

        LoaderManager.LoaderCallbacks<Cursor> loaderCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {

            @Override
            public Loader<Cursor> onCreateLoader(int id, Bundle args) {
                // Retrieving saved rules in db.
                return new CursorLoader(mContext,
                        RulesTable.CONTENT_URI,
                        null,
                        String.format(Locale.US, "%s=%d AND (%s!=%d or %s!=%d)",
                                RulesTable._USER_ID, userIdFinal,
                                RulesTable._CALLS_RULE, TrackingRule.RuleType.NOT_SPECIFIED.ordinal(),
                                RulesTable._MESSAGES_RULE, TrackingRule.RuleType.NOT_SPECIFIED.ordinal()),
                        null,
                        "lookupKey ASC");
            }

            @Override
            public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
                ArrayList<TrackingRule> items = cursorToRules(cursor);
                if (items == null) {
                    loaderListener.onLoaderError(mContext.getString(R.string.rules_error));
                } else {
                    loaderListener.onLoaderResult(items);
                }
            }

            @Override
            public void onLoaderReset(Loader<Cursor> loader) {
            }
        };

        if (mLoaderManager.getLoader(RULES_LOADER) != null) {
            mLoaderManager.restartLoader(RULES_LOADER, null, loaderCallbacks);
        } else {
            mLoaderManager.initLoader(RULES_LOADER, null, loaderCallbacks);
        }
    }

    /**
     * Reads every call record with no user filter, newest callDate first.
     */
    public void getCallRecords(final LoaderListener<CallRecordingHistoryAdapter.CallRecordHistoryItem> loaderListener) {
        LoaderManager.LoaderCallbacks<Cursor> loaderCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {

            @Override
            public Loader<Cursor> onCreateLoader(int id, Bundle args) {
                return new CursorLoader(mContext,
                        CallRecordTable.CONTENT_URI,
                        null,
                        null,
                        null,
                        "callDate DESC");
            }

            @Override
            public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
                // Whatever fromCursor returns is passed straight to onLoaderResult; this query
                // never calls onLoaderError.
                List<CallRecordingHistoryAdapter.CallRecordHistoryItem> result = CallRecordingHistoryAdapter.CallRecordHistoryItem.fromCursor(cursor);
                loaderListener.onLoaderResult(result);
            }

            @Override
            public void onLoaderReset(Loader<Cursor> loader) {
            }
        };

        if (mLoaderManager.getLoader(CALL_RECORDS_LOADER) != null) {
            mLoaderManager.restartLoader(CALL_RECORDS_LOADER, null, loaderCallbacks);
        } else {
            mLoaderManager.initLoader(CALL_RECORDS_LOADER, null, loaderCallbacks);
        }
    }
}
