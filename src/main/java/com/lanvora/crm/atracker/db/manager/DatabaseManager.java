/*
 * Converts cursors from the tracker's content tables into activity and rule lists for
 * AsyncDatabaseManager. Each list method rewinds the cursor, maps every row, returns null only
 * when the cursor itself is null, and returns an empty list when there are no rows. Pending
 * activities also get the subject, description and recipient fields plus a device call-log or
 * message-log entry looked up by log id. They are then sorted by subject. Rule rows are decoded by
 * one static helper that maps stored ordinals back to RuleType.
 */
package com.lanvora.crm.atracker.db.manager;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.lanvora.crm.atracker.data.ActivityPhoneCallInfo;
import com.lanvora.crm.atracker.data.BaseActivity;
import com.lanvora.crm.atracker.data.PhoneActivity;
import com.lanvora.crm.atracker.data.TrackingRule;
import com.lanvora.crm.atracker.db.tables.PhoneActivityTable;
import com.lanvora.crm.atracker.db.tables.RulesTable;
import com.lanvora.crm.atracker.logger.Logger;
import com.lanvora.crm.atracker.miscellaneous.DeviceLogUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

class DatabaseManager {

    /**
     * Set by the subclass constructor; the mapping methods here do not read it.
     */
    Context mContext;

    ArrayList<PhoneActivity> cursorToCallActivities(int userId, Cursor cursor) {
        ArrayList<PhoneActivity> phoneActivityItems = new ArrayList<>();
        if (cursor != null) {
            // A loader can hand over the same cursor again, with its position left at the end from
            // an earlier pass; without rewinding to -1, moveToNext would return false at once and
            // the list would be empty.
            cursor.moveToPosition(-1);
            while (cursor.moveToNext()) {
                int activityItemId = cursor.getInt(cursor.getColumnIndex(PhoneActivityTable._ID));
                PhoneActivity.Type activityType = PhoneActivity.Type.fromValue(cursor.getInt(cursor.getColumnIndex(PhoneActivityTable._TYPE)));
                int logId = cursor.getInt(cursor.getColumnIndex(PhoneActivityTable._LOG_ID));
                int stateValue = cursor.getInt(cursor.getColumnIndex(PhoneActivityTable._ACTIVITY_STATE));
                BaseActivity.ActivityState state = BaseActivity.ActivityState.getStateFromValue(stateValue);
                // Only id, log id, state and type are read here, so these items have null call
                // info and zero fail and create times.
                phoneActivityItems.add(new PhoneActivity(userId, activityItemId, logId, state, null, 0, 0, activityType));
            }
        } else {
            Logger.logMessage("SyncDatabaseManager.getLastCallActivityItems: cursor is null for userId=" + userId);
            // Null signals failure to the caller, which turns it into the activities error
            // message; it differs from an empty list.
            return null;
        }
        return phoneActivityItems;
    }

    ArrayList<PhoneActivity> cursorToPendingActivities(int userId, Cursor cursor) {
        ArrayList<PhoneActivity> phoneCallActivityItems = new ArrayList<>();
        if (cursor != null) {
            cursor.moveToPosition(-1);
            while (cursor.moveToNext()) {
                int id = cursor.getInt(cursor.getColumnIndex(PhoneActivityTable._ID));
                int logId = cursor.getInt(cursor.getColumnIndex(PhoneActivityTable._LOG_ID));
                int stateValue = cursor.getInt(cursor.getColumnIndex(PhoneActivityTable._ACTIVITY_STATE));
                BaseActivity.ActivityState state = BaseActivity.ActivityState.getStateFromValue(stateValue);
                String subject = cursor.getString(cursor.getColumnIndex(PhoneActivityTable._SUBJECT));
                String description = cursor.getString(cursor.getColumnIndex(PhoneActivityTable._DESCRIPTION));
                String recipientId = cursor.getString(cursor.getColumnIndex(PhoneActivityTable._RECIPIENT_ID));
                String recipientType = cursor.getString(cursor.getColumnIndex(PhoneActivityTable._RECIPIENT_TYPE));
                String fileName = cursor.getString(cursor.getColumnIndex(PhoneActivityTable._FILE_NAME));
                boolean is_completed = cursor.getInt(cursor.getColumnIndex(PhoneActivityTable._IS_COMPLETED)) > 0;
                long failTime = cursor.getLong(cursor.getColumnIndex(PhoneActivityTable._FAIL_TIME));
                long createTime = cursor.getLong(cursor.getColumnIndex(PhoneActivityTable._CREATE_TIME));
                PhoneActivity.Type activityType = PhoneActivity.Type.fromValue(cursor.getInt(cursor.getColumnIndex(PhoneActivityTable._TYPE)));

                // Call info stays null unless the row has a non-empty subject; the optional fields
                // are set only when non-empty, so empty columns leave whatever the setters'
                // defaults are.
                ActivityPhoneCallInfo activityPhoneCallInfo = null;
                DeviceLogUtils logUtils = new DeviceLogUtils();

                if (subject != null && subject.length() > 0) {
                    activityPhoneCallInfo = new ActivityPhoneCallInfo();
                    activityPhoneCallInfo.setSubject(subject);

                    if (!TextUtils.isEmpty(description)) {
                        activityPhoneCallInfo.setDescription(description);
                    }

                    if (!TextUtils.isEmpty(recipientId)) {
                        activityPhoneCallInfo.setRecipientId(recipientId);
                    }

                    if (!TextUtils.isEmpty(recipientType)) {
                        activityPhoneCallInfo.setRecipientType(recipientType);
                    }

                    if (!TextUtils.isEmpty(fileName)) {
                        activityPhoneCallInfo.setFileName(fileName);
                    }

                    activityPhoneCallInfo.setCompleted(is_completed);

                    // A CALL row looks up the call log by logId; every other type looks up the
                    // message log.
                    if (activityType == PhoneActivity.Type.CALL) {
                        activityPhoneCallInfo.setPhoneActivityInfo(logUtils.getCallLogWithId(logId));
                    } else {
                        activityPhoneCallInfo.setPhoneActivityInfo(logUtils.getMessageLogWithId(logId));
                    }
                }
                phoneCallActivityItems.add(new PhoneActivity(userId,
                        id,
                        logId,
                        state,
                        activityPhoneCallInfo,
                        failTime,
                        createTime,
                        activityType));
            }

            // Sorting happens after all rows are collected. Collections.sort is stable, so rows
            // with equal subjects keep cursor order. Subjects "b", none and "A" come out as none,
            // "A", "b", because uppercase letters compare lower than lowercase.
            Collections.sort(phoneCallActivityItems, new Comparator<PhoneActivity>() {
                @Override
                public int compare(PhoneActivity f1, PhoneActivity f2) {
                    // Sorts by subject in ascending, case-sensitive order. A row without a subject
                    // has null call info and sorts as an empty subject, first.
                    String s1 = f1.getPhoneCallInfo() == null ? "" : f1.getPhoneCallInfo().getSubject();
                    String s2 = f2.getPhoneCallInfo() == null ? "" : f2.getPhoneCallInfo().getSubject();
                    return s1.compareTo(s2);
                }
            });

        } else {
            Logger.logMessage("SyncDatabaseManager.getPendingRecords: cursor is empty.");
            return null;
        }

        return phoneCallActivityItems;
    }

    ArrayList<TrackingRule> cursorToRules(Cursor cursor) {

        ArrayList<TrackingRule> trackingRules = new ArrayList<>();

        if (cursor != null) {
            cursor.moveToPosition(-1);
            while (cursor.moveToNext()) {
                // Each row is decoded by the same static helper, so the list follows the cursor
                // order, lookupKey ascending for getRules.
                trackingRules.add(getTrackingRuleFromCursor(cursor));
            }
        } else {
            Logger.logMessage("SyncDatabaseManager.getRules: cursor is empty.");
            return null;
        }
        return trackingRules;
    }

    /**
     * Rule columns store the enum ordinal, so reordering RuleType constants changes the meaning of
     * saved rows. Any stored value below 0 or at least the number of constants, for example -1,
     * decodes as NOT_SPECIFIED instead of throwing.
     */
    static TrackingRule getTrackingRuleFromCursor(Cursor cursor) {
        int id = cursor.getInt(cursor.getColumnIndex(RulesTable._ID));
        String lookupKey = cursor.getString(cursor.getColumnIndex(RulesTable._LOOKUP_KEY));

        TrackingRule.RuleType callsRuleType;

        int callsRuleValue = cursor.getInt(cursor.getColumnIndex(RulesTable._CALLS_RULE));
        if (callsRuleValue < TrackingRule.RuleType.values().length && callsRuleValue >= 0) {
            callsRuleType = TrackingRule.RuleType.values()[callsRuleValue];
        } else {
            callsRuleType = TrackingRule.RuleType.NOT_SPECIFIED;
        }

        TrackingRule.RuleType messagesRuleType;

        int messagesRuleValue = cursor.getInt(cursor.getColumnIndex(RulesTable._MESSAGES_RULE));
        if (messagesRuleValue < TrackingRule.RuleType.values().length && messagesRuleValue >= 0) {
            messagesRuleType = TrackingRule.RuleType.values()[messagesRuleValue];
        } else {
            messagesRuleType = TrackingRule.RuleType.NOT_SPECIFIED;
        }

        // Each rule direction is decoded independently, so a bad calls value does not affect a
        // valid messages value.
        return new TrackingRule(id, lookupKey, callsRuleType, messagesRuleType);
    }
}
