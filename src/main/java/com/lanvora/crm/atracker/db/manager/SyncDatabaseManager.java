/*
 * Reads and writes per-user phone activities, call-recording history, users, tracking rules and
 * rule participants through the app's content resolver, and adds one schema step that creates the
 * callRecords table directly through DbHelper. Each method that talks to the resolver builds
 * ContentValues or a selection string, runs one or more resolver calls, and catches any exception
 * into Logger, returning a fallback such as -1, an empty list, null, false or UNDEFINED. New row
 * ids are parsed from the second path segment of the Uri that insert returns. Rules and
 * participants share rows in the rules table, keyed by user id and lookup key. The global rule
 * lives in the row whose id is -2.
 */
package com.lanvora.crm.atracker.db.manager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.lanvora.crm.atracker.TrackerApplication;
import com.lanvora.crm.atracker.data.ActivityPhoneCallInfo;
import com.lanvora.crm.atracker.data.BaseActivity;
import com.lanvora.crm.atracker.data.CrmEntityInfo;
import com.lanvora.crm.atracker.data.PhoneActivity;
import com.lanvora.crm.atracker.data.TrackingRule;
import com.lanvora.crm.atracker.db.DbHelper;
import com.lanvora.crm.atracker.db.tables.CallRecordTable;
import com.lanvora.crm.atracker.db.tables.PhoneActivityTable;
import com.lanvora.crm.atracker.db.tables.RulesTable;
import com.lanvora.crm.atracker.db.tables.UsersTable;
import com.lanvora.crm.atracker.logger.Logger;
import com.lanvora.crm.atracker.ui.adapter.CallRecordingHistoryAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SyncDatabaseManager extends DatabaseManager {
    /**
     * Columns that getGlobalRule and getRuleByLookupKey request before they hand the cursor to
     * getTrackingRuleFromCursor, so that helper can only read these four columns.
     */
    private static final String[] RULES_PROJECTION = new String[]{
            RulesTable._ID,
            RulesTable._LOOKUP_KEY,
            RulesTable._CALLS_RULE,
            RulesTable._MESSAGES_RULE
    };

    /**
     * Columns that getParticipantByLookupKey requests: the row id plus the three participant
     * fields it turns into a CrmEntityInfo.
     */
    private static final String[] PARTICIPANT_PROJECTION = new String[]{
            RulesTable._ID,
            RulesTable._PARTICIPANT_ID,
            RulesTable._PARTICIPANT_TYPE,
            RulesTable._PARTICIPANT_NAME
    };


    /**
     * Takes the application context rather than a caller's context, so a manager instance is not
     * tied to the lifetime of any screen.
     */
    public SyncDatabaseManager() {
        mContext = TrackerApplication.getAppContext();
    }

    /**
     * Thin wrapper that fixes the activity type to CALL; the result and the failure value come
     * from addEmptyPhoneActivity.
     */
    public int addEmptyCallActivity(int userId, int callLogId, BaseActivity.ActivityState state) {
        return addEmptyPhoneActivity(userId, callLogId, state, PhoneActivity.Type.CALL);
    }

    /**
     * Thin wrapper that fixes the activity type to MESSAGE; otherwise identical to the call
     * variant.
     */
    public int addEmptyMessageActivity(int userId, int messageLogId, BaseActivity.ActivityState state) {
        return addEmptyPhoneActivity(userId, messageLogId, state, PhoneActivity.Type.MESSAGE);
    }

    /**
     * Inserts an activity row holding only the user, device log id, type and state, so every other
     * column takes its table default. Returns the new row id, or -1 when insert returns null or
     * anything throws.
     */
    public int addEmptyPhoneActivity(int userId, int logId, BaseActivity.ActivityState state, PhoneActivity.Type type) {
        int userActivityId = -1;

        try {
            ContentValues values = new ContentValues();

            values.put(PhoneActivityTable._USER_ID, userId);
            values.put(PhoneActivityTable._LOG_ID, logId);
            values.put(PhoneActivityTable._TYPE, type.getValue());
            values.put(PhoneActivityTable._ACTIVITY_STATE, state.getValue());
            Uri result = mContext.getContentResolver().insert(PhoneActivityTable.CONTENT_URI, values);
            if (result != null) {
                // Segment index 1 of the returned Uri is taken as the id: for a Uri whose path
                // segments are [table, 42] this yields 42. A non-numeric segment throws
                // NumberFormatException, which is caught and leaves -1.
                userActivityId = Integer.parseInt(result.getPathSegments().get(1));
            }
        } catch (Exception exc) {
            Logger.logApplicationException(exc, SyncDatabaseManager.class.getSimpleName() +
                    ".addEmptyCallActivity: failed.");
        }

        return userActivityId;
    }

    /**
     * Same insert path as addEmptyPhoneActivity, but it also copies the call details when the
     * activity carries them. Returns the new row id or -1.
     */
    public int addPhoneActivity(PhoneActivity phoneActivity) {
        int userActivityId = -1;

        try {
            ContentValues values = new ContentValues();

            values.put(PhoneActivityTable._USER_ID, phoneActivity.getUserId());
            values.put(PhoneActivityTable._LOG_ID, phoneActivity.getDeviceLogId());

            values.put(PhoneActivityTable._TYPE, phoneActivity.getActivityType().getValue());
            values.put(PhoneActivityTable._ACTIVITY_STATE, phoneActivity.getActivityState().getValue());

            // When there is no call info, none of the detail columns are written and they keep
            // their table defaults, including the fail and create times.
            ActivityPhoneCallInfo phoneCallInfo = phoneActivity.getPhoneCallInfo();
            if (phoneCallInfo != null) {
                values.put(PhoneActivityTable._SUBJECT, phoneCallInfo.getSubject());
                values.put(PhoneActivityTable._DESCRIPTION, phoneCallInfo.getDescription());
                values.put(PhoneActivityTable._RECIPIENT_ID, phoneCallInfo.getRecipientId());
                values.put(PhoneActivityTable._RECIPIENT_TYPE, phoneCallInfo.getRecipientType());
                values.put(PhoneActivityTable._FILE_NAME, phoneCallInfo.getFileName());
                values.put(PhoneActivityTable._IS_COMPLETED, phoneCallInfo.isCompleted() ? 1 : 0);
                // The fail time and the create time come from two separate clock reads, so they
                // can differ by a millisecond.
                values.put(PhoneActivityTable._FAIL_TIME, System.currentTimeMillis());
                values.put(PhoneActivityTable._CREATE_TIME, System.currentTimeMillis());
            }
            Uri result = mContext.getContentResolver().insert(PhoneActivityTable.CONTENT_URI, values);
            if (result != null) {
                userActivityId = Integer.parseInt(result.getPathSegments().get(1));
            }
        } catch (Exception exc) {
            Logger.logApplicationException(exc, SyncDatabaseManager.class.getSimpleName() + ".addPhoneActivity: failed.");
        }

        return userActivityId;
    }

    /**
     * Always writes the new state and failTime. With clearFields, the detail columns are reset to
     * empty strings, not nulls, and the completion flag is reset to 0. An id that matches no row
     * updates nothing, and nothing signals that.
     */
    public void updateActivityState(int userActivityId, BaseActivity.ActivityState newState, boolean clearFields, long failTime) {
        try {
            ContentValues values = new ContentValues();
            values.put(PhoneActivityTable._ACTIVITY_STATE, newState.getValue());
            values.put(PhoneActivityTable._FAIL_TIME, failTime);
            if (clearFields) {
                values.put(PhoneActivityTable._SUBJECT, "");
                values.put(PhoneActivityTable._DESCRIPTION, "");
                values.put(PhoneActivityTable._RECIPIENT_ID, "");
                values.put(PhoneActivityTable._RECIPIENT_TYPE, "");
                values.put(PhoneActivityTable._FILE_NAME, "");
                values.put(PhoneActivityTable._IS_COMPLETED, 0);
            }

            // The id is an int joined straight into the selection, so the match is exact on _ID
            // and needs no selection arguments.
            mContext.getContentResolver().update(PhoneActivityTable.CONTENT_URI,
                    values,
                    PhoneActivityTable._ID + "=" + userActivityId,
                    null);
        } catch (Exception exc) {
            Logger.logApplicationException(exc, SyncDatabaseManager.class.getSimpleName() + ".updateActivityState: Failed.");
        }
    }

    public void cleanActivitiesTable(int userId) {
        // Keeps only the 100 newest activities of the user
        String selection = PhoneActivityTable._USER_ID + "=" + userId + " AND " + PhoneActivityTable._ID
                + " NOT IN (SELECT " + PhoneActivityTable._ID
                + " FROM " + PhoneActivityTable.NAME
                + " WHERE " + PhoneActivityTable._USER_ID + "=" + userId
                + " ORDER BY " + PhoneActivityTable._ID
                + " DESC LIMIT " + 100 + ")";
        // The outer and inner queries both filter on userId, so other users' rows are never
        // touched. "Newest" means highest _ID: a user with 130 rows loses the 30 with the lowest
        // ids.
        try {
            int removedCount = mContext.getContentResolver().delete(PhoneActivityTable.CONTENT_URI, selection, null);
            Logger.logTraceMessage("Removed " + removedCount + " old activities from db");
        } catch (Exception exc) {
            Logger.logApplicationException(exc, SyncDatabaseManager.class.getSimpleName() + ".updateActivityState: Failed.");
        }
    }

    /**
     * Returns this user's activities whose state is PENDING, converted by
     * cursorToPendingActivities. On a null conversion result or any exception, the returned list
     * is the empty one created up front. The cursor is closed in finally in every case.
     */
    public ArrayList<PhoneActivity> getPendingRecords(int userId) {
        ArrayList<PhoneActivity> pendingActivities = new ArrayList<>();
        Cursor cursor = null;

        try {
            cursor = mContext.getContentResolver().query(
                    PhoneActivityTable.CONTENT_URI,
                    null,
                    String.format(Locale.getDefault(), "%s=%d AND %s=%d", PhoneActivityTable._USER_ID, userId,
                            PhoneActivityTable._ACTIVITY_STATE, BaseActivity.ActivityState.PENDING.getValue()),
                    null, null);

            // cursorToPendingActivities receives the cursor even when query returned null, so its
            // handling of a null cursor decides what happens in that case.
            ArrayList<PhoneActivity> cursorResult = cursorToPendingActivities(userId, cursor);
            if (cursorResult != null) {
                pendingActivities = cursorResult;
            }

        } catch (Exception exc) {
            Logger.logApplicationException(exc, SyncDatabaseManager.class.getSimpleName() + ".getPendingRecords: Failed.");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return pendingActivities;
    }


    /**
     * Loads every call-record row, ordered by _CALL_DATE. With no ASC or DESC given, SQL sorts
     * ascending, so the oldest call comes first.
     */
    public ArrayList<CallRecordingHistoryAdapter.CallRecordHistoryItem> getCallRecords() {
        ArrayList<CallRecordingHistoryAdapter.CallRecordHistoryItem> callRecords = new ArrayList<>();
        Cursor cursor = null;

        try {
            cursor = mContext.getContentResolver().query(
                    CallRecordTable.CONTENT_URI,
                    null,
                    null,
                    null,
                    CallRecordTable._CALL_DATE);

            // fromCursor does the row-to-item mapping. A null result leaves the list empty, and
            // the caller always receives a non-null list.
            List<CallRecordingHistoryAdapter.CallRecordHistoryItem> cursorResult = CallRecordingHistoryAdapter.CallRecordHistoryItem.fromCursor(cursor);
            if (cursorResult != null) {
                callRecords.addAll(cursorResult);
            }

        } catch (Exception exc) {
            Logger.logApplicationException(exc, SyncDatabaseManager.class.getSimpleName() + ".getCallRecords: Failed.");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return callRecords;
    }

    /**
     * Comparison is strict: with timeMillis = 1000, a record dated 999 is returned and one dated
     * exactly 1000 is not. Results are sorted oldest first, as in getCallRecords.
     */
    public ArrayList<CallRecordingHistoryAdapter.CallRecordHistoryItem> getCallRecordsOlderThan(long timeMillis) {
        ArrayList<CallRecordingHistoryAdapter.CallRecordHistoryItem> callRecords = new ArrayList<>();
        Cursor cursor = null;

        try {
            cursor = mContext.getContentResolver().query(
                    CallRecordTable.CONTENT_URI,
                    null,
                    String.format(Locale.getDefault(), "%s<%d", CallRecordTable._CALL_DATE, timeMillis),
                    null,
                    CallRecordTable._CALL_DATE);

            List<CallRecordingHistoryAdapter.CallRecordHistoryItem> cursorResult = CallRecordingHistoryAdapter.CallRecordHistoryItem.fromCursor(cursor);
            if (cursorResult != null) {
                callRecords.addAll(cursorResult);
            }

        } catch (Exception exc) {
            Logger.logApplicationException(exc, SyncDatabaseManager.class.getSimpleName() + ".getCallRecords: Failed.");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return callRecords;
    }

    /**
     * No _ID is written, so the provider assigns one. The date is stored as epoch milliseconds.
     * The call type is stored as its enum ordinal, so reordering that enum's constants would
     * change the meaning of rows already stored. Insert failures are only logged.
     */
    public void addCallRecordItem(CallRecordingHistoryAdapter.CallRecordHistoryItem item) {
        try {
            ContentValues values = new ContentValues();

            values.put(CallRecordTable._LOOKUP_KEY, item.lookupKey);
            values.put(CallRecordTable._CALL_NUMBER, item.number);
            values.put(CallRecordTable._CALL_DATE, item.date.getTime());
            values.put(CallRecordTable._CALL_TYPE, item.type.ordinal());
            // The table declares lookupKey NOT NULL, so an item with a null lookupKey fails the
            // insert, and that failure is only logged.
            values.put(CallRecordTable._FILE_NAME, item.fileName);

            mContext.getContentResolver().insert(CallRecordTable.CONTENT_URI, values);
        } catch (Exception exc) {
            Logger.logApplicationException(exc, SyncDatabaseManager.class.getSimpleName() + ".addCallRecordItem: failed.");
        }
    }

    /**
     * Matches on item.id alone. An item built without a stored id will not match the row it was
     * copied from.
     */
    public void deleteCallRecordItem(CallRecordingHistoryAdapter.CallRecordHistoryItem item) {
        try {
            mContext.getContentResolver().delete(CallRecordTable.CONTENT_URI, CallRecordTable._ID + "=" + item.id, null);
        } catch (Exception exc) {
            Logger.logApplicationException(exc, SyncDatabaseManager.class.getSimpleName() + ".deleteCallRecordItem failed");
        }
    }

    /**
     * Creates the callRecords table through a fresh helper. An "already exists" error counts as
     * success, so running this again on an upgraded database still returns true. Any other
     * failure, such as a failed open or upgrade, or an exception with no message, returns false.
     */
    public static boolean updateDatabaseTo32(Context context) {
        // A separate helper is opened only for this step and is closed in finally whether the
        // statement succeeds or throws.
        DbHelper dbHelper = new DbHelper(context);
        boolean success = false;

        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            String sql = "CREATE TABLE callRecords ("
                    + "_id INTEGER PRIMARY KEY,"
                    + "lookupKey TEXT NOT NULL,"
                    + "callDate INTEGER,"
                    + "callNumber TEXT,"
                    + "callType INTEGER,"
                    + "fileName TEXT);";
            db.execSQL(sql);
            success = true;
        }  catch (Exception e) {
            // Recognises the duplicate-table case by the exception text only. Any other message,
            // or a null one, yields false.
            success = (null == e.getMessage()) ? false : e.getMessage().contains("already exists");
        } finally {
            dbHelper.close();
        }

        return success;
    }

    /**
     * Looks up the activity for one user, device log id and type, and reads the state of the first
     * matching row. It returns UNDEFINED when no row matches or the query fails. The cursor is
     * closed in finally.
     */
    private BaseActivity.ActivityState getActivityStateForDeviceLogId(int userId, int deviceLogId, PhoneActivity.Type type) {
        BaseActivity.ActivityState state = BaseActivity.ActivityState.UNDEFINED;

        Cursor cursor = null;
        try {
            cursor = mContext.getContentResolver().query(
                    PhoneActivityTable.CONTENT_URI,
                    null,
                    String.format(Locale.getDefault(), "%s=%d AND %s=%d AND %s=%d", PhoneActivityTable._USER_ID, userId,
                            PhoneActivityTable._LOG_ID, deviceLogId,
                            PhoneActivityTable._TYPE, type.getValue()),
                    null, null);

            if (cursor != null && cursor.moveToFirst()) {
                // getColumnIndex is resolved against a full-row cursor, since the query passes a
                // null projection.
                int stateValue = cursor.getInt(cursor.getColumnIndex(PhoneActivityTable._ACTIVITY_STATE));
                state = BaseActivity.ActivityState.getStateFromValue(stateValue);
            }
        } catch (Exception exc) {
            Logger.logApplicationException(exc, SyncDatabaseManager.class.getSimpleName() + ".getActivityStateFordDeviceLogId: Failed");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return state;
    }

    /**
     * Call-type wrapper over getActivityStateForDeviceLogId; UNDEFINED means no stored activity
     * for this call log id.
     */
    public BaseActivity.ActivityState getActivityStateForCallLogId(int userId, int callLogId) {
        return getActivityStateForDeviceLogId(userId, callLogId, PhoneActivity.Type.CALL);
    }

    /**
     * Message-type wrapper over getActivityStateForDeviceLogId, with the same UNDEFINED fallback.
     */
    public BaseActivity.ActivityState getActivityStateForMessageLogId(int userId, int messageLogId) {
        return getActivityStateForDeviceLogId(userId, messageLogId, PhoneActivity.Type.MESSAGE);
    }

    /**
     * Find-or-create. It returns the id of the user row that matches all three values, inserts
     * such a row when none matches, and returns -1 if the insert yields no Uri or anything throws.
     * The lookup and the insert are two separate resolver calls.
     */
    public int getUserId(String userName, String crmServiceName, String organizationId) {
        int userId = -1;
        Cursor cursor = null;

        try {
            // The three values go in as selection arguments, not into the SQL text, so quotes in a
            // name cannot change the query.
            cursor = mContext.getContentResolver().query(
                    UsersTable.CONTENT_URI,
                    null,
                    String.format("%s=? AND %s=? AND %s=?", UsersTable._NAME,
                            UsersTable._CRM_SERVICE,
                            UsersTable._ORGANIZATION),
                    new String[]{String.valueOf(userName), String.valueOf(crmServiceName), String.valueOf(organizationId)},
                    null);

            if (cursor != null && cursor.moveToFirst()) {
                userId = cursor.getInt(cursor.getColumnIndex(UsersTable._ID));
                Logger.logTraceMessage("getUserId: get userID from DB with ID=" + userId);
            } else {
                Logger.logTraceMessage("getUserId: cannot find in DB user with userName=" + userName
                        + ", crmService=" + crmServiceName + ", organizationId=" + organizationId + " creating...");
                ContentValues values = new ContentValues();

                values.put(UsersTable._NAME, userName);
                values.put(UsersTable._CRM_SERVICE, crmServiceName);
                values.put(UsersTable._ORGANIZATION, organizationId);

                // The insert writes the raw parameters, while the query above compared against
                // String.valueOf of them.
                Uri result = mContext.getContentResolver().insert(UsersTable.CONTENT_URI, values);
                if (result != null) {
                    userId = Integer.parseInt(result.getPathSegments().get(1));
                }
                Logger.logTraceMessage("getUserId: created with ID=" + userId);
            }
        } catch (Exception exc) {
            Logger.logApplicationException(exc, SyncDatabaseManager.class.getSimpleName()
                    + ".getUserId: Failed with userName=" + userName + ", crmService=" + crmServiceName + ", organizationName=" + organizationId);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return userId;
    }

    /**
     * Returns the rule stored in row -2, or null when that row is absent or the query fails. The
     * userId argument plays no part in the selection.
     */
    public TrackingRule getGlobalRule(int userId) {
        Cursor cursor = null;
        TrackingRule rule = null;
        try {
            // The global rule is stored under the reserved id -2
            cursor = TrackerApplication.getAppContext().getContentResolver().query(
                    RulesTable.CONTENT_URI,
                    RULES_PROJECTION,
                    String.format("%s=%d",
                            RulesTable._ID, -2),
                    null, null);
            if (cursor != null && cursor.moveToFirst()) {
                rule = getTrackingRuleFromCursor(cursor);
            }
        } catch (Exception exc) {
            Logger.logApplicationException(exc, SyncDatabaseManager.class.getSimpleName() + ".getRuleByLookupKey: Failed");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return rule;
    }

    /**
     * Upsert of the global rule, storing each rule type as its enum ordinal. It first updates row
     * -2. If that changes exactly one row it returns true at once. Otherwise it inserts a row with
     * _ID forced to -2 and returns whether insert produced a Uri. Any exception gives false.
     */
    public boolean updateGlobalRule(int userId, TrackingRule.RuleType callsRule, TrackingRule.RuleType messagesRule) {
        boolean updated = false;
        try {
            ContentValues values = new ContentValues();
            values.put(RulesTable._CALLS_RULE, callsRule.ordinal());
            values.put(RulesTable._MESSAGES_RULE, messagesRule.ordinal());

            int count = mContext.getContentResolver().update(
                    RulesTable.CONTENT_URI,
                    values,
                    String.format("%s=%d",
                            RulesTable._ID, -2),
                    null);
            if (count == 1) {
                return true;
            }

            // The insert reuses the values already built for the update and adds only the fixed
            // id, so both paths store the same rule columns.
            values.put(RulesTable._ID, -2);
            Uri result = mContext.getContentResolver().insert(RulesTable.CONTENT_URI, values);

            updated = result != null;

        } catch (Exception exc) {
            Logger.logApplicationException(exc, SyncDatabaseManager.class.getSimpleName() + ".updateRule: failed.");
        }

        return updated;
    }

    /**
     * Returns this user's rules, sorted by lookup key ascending. A row is left out only when both
     * its calls rule and its messages rule equal the NOT_SPECIFIED ordinal. The result is an empty
     * list when the cursor is null or any step throws.
     */
    public List<TrackingRule> getRules(int userId) {
        ArrayList<TrackingRule> rules = new ArrayList<>();
        Cursor cursor = null;

        try {
            cursor = mContext.getContentResolver().query(
                    RulesTable.CONTENT_URI,
                    null,
                    String.format(Locale.getDefault(), "%s=%d AND (%s!=%d or %s!=%d)",
                            RulesTable._USER_ID,
                            userId,
                            RulesTable._CALLS_RULE, TrackingRule.RuleType.NOT_SPECIFIED.ordinal(),
                            RulesTable._MESSAGES_RULE, TrackingRule.RuleType.NOT_SPECIFIED.ordinal()),
                    null, RulesTable._LOOKUP_KEY + " ASC");
            if (cursor != null) {
                rules = cursorToRules(cursor);
            }
        } catch (Exception exc) {
            Logger.logApplicationException(exc, SyncDatabaseManager.class.getSimpleName()
                    + ".getRules: Failed with userId=" + userId);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return rules;
    }

    /**
     * Deletes every rules row of the user, then inserts the given rules without toasts. It returns
     * true once the delete and the loop finish. Because addRule catches its own errors, a rule
     * that failed to insert (-1) still yields true. A throw from delete, or a null list, yields
     * false.
     */
    public boolean replaceRules(int userId, List<TrackingRule> rules) {
        boolean rc = false;
        try {
            mContext.getContentResolver().delete(RulesTable.CONTENT_URI,
                    RulesTable._USER_ID + "=" + userId,
                    null);
            addRules(userId, rules, false);
            rc = true;
        } catch (Exception exc) {
            Logger.logApplicationException(exc, SyncDatabaseManager.class.getSimpleName() + ".replaceRules failed");
        }
        return rc;
    }

    /**
     * showMessage is passed to each addRule call, so true shows one toast per rule that was
     * created.
     */
    public void addRules(int userId, List<TrackingRule> rules, boolean showMessage) {
        for (TrackingRule rule : rules) {
            addRule(userId, rule, showMessage);
        }
    }

    /**
     * Unpacks the rule's lookup key and both rule types; a null type in the rule leaves that
     * column to its table default.
     */
    public int addRule(int userId, TrackingRule rule, boolean showToast) {
        return addRule(userId, rule.getLookupKey(), rule.getCallsRuleType(), rule.getMessagesRuleType(), showToast);
    }

    /**
     * Convenience overload that always allows the creation toast.
     */
    public int addRule(int userId, String lookupKey, TrackingRule.RuleType callsRule, TrackingRule.RuleType messagesRule) {
        return addRule(userId, lookupKey, callsRule, messagesRule, true);
    }

    /**
     * Inserts a new rules row and returns its id, or -1. It does not check for an existing row
     * with the same user and lookup key. A null rule type is simply not written, so that column
     * keeps its table default.
     */
    public int addRule(int userId, String lookupKey, TrackingRule.RuleType callsRule, TrackingRule.RuleType messagesRule, boolean showToast) {
        int ruleId = -1;

        try {
            ContentValues values = new ContentValues();
            values.put(RulesTable._USER_ID, userId);
            values.put(RulesTable._LOOKUP_KEY, lookupKey);
            if (callsRule != null) {
                values.put(RulesTable._CALLS_RULE, callsRule.ordinal());
            }
            if (messagesRule != null) {
                values.put(RulesTable._MESSAGES_RULE, messagesRule.ordinal());
            }

            Uri result = mContext.getContentResolver().insert(RulesTable.CONTENT_URI, values);
            if (result != null) {
                // The toast is shown as soon as insert returns a Uri, before the id is parsed. A
                // parse failure therefore still shows the toast but returns -1.
                if (showToast) {
                    TrackerApplication.showToast("Rule has been created!");
                }

                ruleId = Integer.parseInt(result.getPathSegments().get(1));
            }
        } catch (Exception exc) {
            Logger.logApplicationException(exc, SyncDatabaseManager.class.getSimpleName() + ".addRule: failed.");
        }

        return ruleId;
    }

    /**
     * Sets only the calls rule, stores NOT_SPECIFIED for messages, and allows the toast.
     */
    public int addRule(int userId, String lookupKey, TrackingRule.RuleType ruleType) {
        return addRule(userId, lookupKey, ruleType, TrackingRule.RuleType.NOT_SPECIFIED);
    }

    /**
     * Creates a row with both rules NOT_SPECIFIED. getRules filters out such a row.
     */
    public int addRule(int userId, String lookupKey) {
        return addRule(userId, lookupKey, TrackingRule.RuleType.NOT_SPECIFIED);
    }

    /**
     * Returns the rule from the first row matching user and lookup key, or null when none exists
     * or the query fails. The lookup key is bound as a selection argument.
     */
    public TrackingRule getRuleByLookupKey(int userId, String lookupKey) {
        Cursor cursor = null;
        TrackingRule rule = null;
        try {
            cursor = mContext.getContentResolver().query(
                    RulesTable.CONTENT_URI,
                    RULES_PROJECTION,
                    String.format(Locale.getDefault(), "%s=%d AND %s=?",
                            RulesTable._USER_ID, userId,
                            RulesTable._LOOKUP_KEY),
                    new String[]{String.valueOf(lookupKey)}, null);
            if (cursor != null && cursor.moveToFirst()) {
                rule = getTrackingRuleFromCursor(cursor);
            }
        } catch (Exception exc) {
            Logger.logApplicationException(exc, SyncDatabaseManager.class.getSimpleName() + ".getRuleByLookupKey: Failed");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return rule;
    }

    /**
     * Returns a CrmEntityInfo whenever a matching rules row exists, even if its participant
     * columns are empty or null. Null means no row was found or the query failed, and
     * updateParticipant relies on exactly that to decide between update and insert.
     */
    public CrmEntityInfo getParticipantByLookupKey(int userId, String lookupKey) {
        Cursor cursor = null;
        CrmEntityInfo participant = null;

        try {
            cursor = mContext.getContentResolver().query(
                    RulesTable.CONTENT_URI,
                    PARTICIPANT_PROJECTION,
                    String.format(Locale.getDefault(), "%s=%d AND %s=?",
                            RulesTable._USER_ID, userId,
                            RulesTable._LOOKUP_KEY),
                    new String[]{String.valueOf(lookupKey)}, null);
            if (cursor != null && cursor.moveToFirst()) {
                String id = cursor.getString(cursor.getColumnIndex(RulesTable._PARTICIPANT_ID));
                String type = cursor.getString(cursor.getColumnIndex(RulesTable._PARTICIPANT_TYPE));
                String name = cursor.getString(cursor.getColumnIndex(RulesTable._PARTICIPANT_NAME));
                participant = new CrmEntityInfo(id, type, name);
            }
        } catch (Exception exc) {
            Logger.logApplicationException(exc, SyncDatabaseManager.class.getSimpleName() + ".getParticipantByLookupKey: Failed");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return participant;
    }

    /**
     * Writes both rule ordinals to the row with this id. The toast appears when at least one type
     * differs from NOT_SPECIFIED, whether or not any row matched. A null argument throws on
     * ordinal() and is only logged.
     */
    public void updateRule(int ruleId, TrackingRule.RuleType callsRuleType,
                           TrackingRule.RuleType messagesRuleType) {
        try {
            ContentValues values = new ContentValues();
            values.put(RulesTable._CALLS_RULE, callsRuleType.ordinal());
            values.put(RulesTable._MESSAGES_RULE, messagesRuleType.ordinal());

            mContext.getContentResolver().update(RulesTable.CONTENT_URI,
                    values,
                    RulesTable._ID + "=" + ruleId,
                    null);
            if ((callsRuleType != TrackingRule.RuleType.NOT_SPECIFIED) ||
                    (messagesRuleType != TrackingRule.RuleType.NOT_SPECIFIED)) {
                TrackerApplication.showToast("Rule has been updated!");
            }
        } catch (Exception exc) {
            Logger.logApplicationException(exc, SyncDatabaseManager.class.getSimpleName() + ".updateRule: failed.");
        }
    }

    /**
     * Sets the calls rule and resets the messages rule to NOT_SPECIFIED.
     */
    public void updateRule(int ruleId, TrackingRule.RuleType ruleType) {
        updateRule(ruleId, ruleType, TrackingRule.RuleType.NOT_SPECIFIED);
    }

    /**
     * Takes one of three paths. If a row exists for user and lookup key, its participant columns
     * are overwritten (blank strings when participant is null), and the result is true only if
     * exactly one row changed. If no row exists and a participant is given, a new rules row is
     * inserted. If no row exists and participant is null, there is nothing to clear and the result
     * is true.
     */
    public boolean updateParticipant(int userId, String lookupKey, CrmEntityInfo participant) {
        boolean updated = false;
        try {
            ContentValues values = new ContentValues();
            if (participant != null) {
                values.put(RulesTable._PARTICIPANT_ID, participant.getId());
                values.put(RulesTable._PARTICIPANT_TYPE, participant.getType());
                values.put(RulesTable._PARTICIPANT_NAME, participant.getName());
            } else {
                values.put(RulesTable._PARTICIPANT_ID, "");
                values.put(RulesTable._PARTICIPANT_TYPE, "");
                values.put(RulesTable._PARTICIPANT_NAME, "");
            }

            // A failed lookup also returns null here, so an error in getParticipantByLookupKey
            // sends control to the insert path.
            if (getParticipantByLookupKey(userId, lookupKey) != null) {
                int count = mContext.getContentResolver().update(RulesTable.CONTENT_URI,
                        values,
                        String.format(Locale.getDefault(), "%s=%d AND %s=?",
                                RulesTable._USER_ID, userId, RulesTable._LOOKUP_KEY),
                        new String[]{String.valueOf(lookupKey)});

                // Duplicate rows for the same user and lookup key make count 2, which reports
                // false even though both rows were changed.
                updated = count == 1;
            } else  if (null != participant) {
                values.put(RulesTable._USER_ID, userId);
                values.put(RulesTable._LOOKUP_KEY, lookupKey);
                // The new row stores NOT_SPECIFIED for calls and does not write the messages rule,
                // which keeps its table default.
                values.put(RulesTable._CALLS_RULE, TrackingRule.RuleType.NOT_SPECIFIED.ordinal());

                Uri result = mContext.getContentResolver().insert(RulesTable.CONTENT_URI, values);
                if (result != null) {
                    int ruleId = Integer.parseInt(result.getPathSegments().get(1));
                    // Success requires a positive parsed id. An id of 0 or below counts as failure
                    // even though insert returned a Uri.
                    updated = ruleId > 0;
                }
            } else {
                updated = true;
            }
        } catch (Exception exc) {
            Logger.logApplicationException(exc, SyncDatabaseManager.class.getSimpleName() + ".updateParticipant: failed.");
        }

        return updated;
    }

}
