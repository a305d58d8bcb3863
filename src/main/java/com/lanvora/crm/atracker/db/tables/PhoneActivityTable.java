/*
 * Defines the phone_activities table: its provider URI, MIME types, newest-first default order,
 * thirteen column names, an identity projection map and the CREATE TABLE SQL. No column is
 * declared NOT NULL, and only type has a database default (0). Any column an insert omits is
 * therefore stored as NULL.
 */
package com.lanvora.crm.atracker.db.tables;

import android.net.Uri;
import android.provider.BaseColumns;

import java.util.HashMap;

public final class PhoneActivityTable implements BaseColumns {
        public static final String NAME = "phone_activities";
        public static final Uri CONTENT_URI = Uri.parse("content://com.lanvora.crm.atracker.db.ATrackerContentProvider/" + NAME);
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.crmtracker.callactivities";
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.crmtracker.callactivity";
        public static final String DEFAULT_SORT_ORDER = _ID + " DESC";

        /**
         * Column names mix camelCase (userId) with snake_case (log_id). Only the string values
         * reach the database, so queries must use these constants rather than guessed names.
         */
        public static final String _USER_ID = "userId";
        public static final String _LOG_ID = "log_id";
        public static final String _RECIPIENT_TYPE = "recipient_type";
        public static final String _RECIPIENT_ID = "recipient_id";
        public static final String _TYPE = "type";
        public static final String _SUBJECT = "subject";
        public static final String _DESCRIPTION = "description";
        /**
         * The database column is called state, not activity_state.
         */
        public static final String _ACTIVITY_STATE = "state";
        public static final String _FILE_NAME = "file_name";
        public static final String _IS_COMPLETED = "is_completed";
        public static final String _FAIL_TIME = "fail_time";
        public static final String _CREATE_TIME = "create_time";

        /**
         * Identity mapping of all thirteen columns, _ID included, so each one can be requested
         * under its own name.
         */
        public static final HashMap<String, String> PROJECTION_MAP;

        static {
            PROJECTION_MAP = new HashMap<String, String>();
            PROJECTION_MAP.put(_ID, _ID);
            PROJECTION_MAP.put(_USER_ID, _USER_ID);
            PROJECTION_MAP.put(_LOG_ID, _LOG_ID);
            PROJECTION_MAP.put(_TYPE, _TYPE);
            PROJECTION_MAP.put(_ACTIVITY_STATE, _ACTIVITY_STATE);
            PROJECTION_MAP.put(_SUBJECT, _SUBJECT);
            PROJECTION_MAP.put(_DESCRIPTION, _DESCRIPTION);
            PROJECTION_MAP.put(_RECIPIENT_ID, _RECIPIENT_ID);
            PROJECTION_MAP.put(_RECIPIENT_TYPE, _RECIPIENT_TYPE);
            PROJECTION_MAP.put(_FILE_NAME, _FILE_NAME);
            PROJECTION_MAP.put(_IS_COMPLETED, _IS_COMPLETED);
            PROJECTION_MAP.put(_FAIL_TIME, _FAIL_TIME);
            PROJECTION_MAP.put(_CREATE_TIME, _CREATE_TIME);
        }

        public static final String CREATE_QUERY;

        static {
            final StringBuilder sb = new StringBuilder();
            // Recipient ids are stored as TEXT, while user and log ids are INTEGER. SQLite has no
            // boolean type, so is_completed is kept as an INTEGER.
            sb.append("CREATE TABLE ").append(NAME).append(" (").append(_ID)
                    .append(" INTEGER PRIMARY KEY,").append(_USER_ID)
                    .append(" INTEGER,").append(_LOG_ID).append(" INTEGER,")
                    .append(_TYPE).append(" INTEGER DEFAULT 0,").append(_ACTIVITY_STATE)
                    .append(" INTEGER,").append(_SUBJECT)
                    .append(" TEXT,").append(_DESCRIPTION).append(" TEXT,")
                    .append(_RECIPIENT_ID).append(" TEXT,")
                    .append(_RECIPIENT_TYPE).append(" TEXT,").append(_FILE_NAME)
                    .append(" TEXT,").append(_IS_COMPLETED).append(" INTEGER,").append(_FAIL_TIME)
                    .append(" INTEGER,").append(_CREATE_TIME).append(" INTEGER);");
            CREATE_QUERY = sb.toString();
        }
    }
