/*
 * Describes the callRecords SQLite table for the content provider: its URIs, MIME types, column
 * names, a projection map covering each column and the CREATE TABLE statement. addMissedValues
 * fills in absent columns before an insert, so every column gets a value.
 */
package com.lanvora.crm.atracker.db.tables;

import android.content.ContentValues;
import android.net.Uri;
import android.provider.BaseColumns;

import java.util.HashMap;

public class CallRecordTable implements BaseColumns {
        public static final String NAME = "callRecords";
        public static final Uri CONTENT_URI = Uri.parse("content://com.lanvora.crm.atracker.db.ATrackerContentProvider/" + NAME);
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.crmtracker.callRecords";
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.crmtracker.callRecords";
        /**
         * _ID DESC lists the most recently inserted rows first. SQLite gives an INTEGER PRIMARY
         * KEY a value one above the largest existing one when none is supplied.
         */
        public static final String DEFAULT_SORT_ORDER = _ID + " DESC";

        public static final String _LOOKUP_KEY = "lookupKey";
        public static final String _CALL_DATE = "callDate";
        public static final String _CALL_NUMBER = "callNumber";
        public static final String _CALL_TYPE = "callType";
        public static final String _FILE_NAME = "fileName";

        /**
         * Maps all six column names to themselves. A projection map like this only accepts these
         * columns, each under its own name.
         */
        public static final HashMap<String, String> PROJECTION_MAP;

        static {
            PROJECTION_MAP = new HashMap<String, String>();
            PROJECTION_MAP.put(_ID, _ID);
            PROJECTION_MAP.put(_LOOKUP_KEY, _LOOKUP_KEY);
            PROJECTION_MAP.put(_CALL_DATE, _CALL_DATE);
            PROJECTION_MAP.put(_CALL_NUMBER, _CALL_NUMBER);
            PROJECTION_MAP.put(_FILE_NAME, _FILE_NAME);
            PROJECTION_MAP.put(_CALL_TYPE, _CALL_TYPE);
        }

        public static final String CREATE_QUERY;

        static {
            final StringBuilder sb = new StringBuilder();
            // lookupKey is the only NOT NULL column. An insert that omits it fails unless
            // addMissedValues has first put in the empty string.
            sb.append("CREATE TABLE ").append(NAME).append(" (").append(_ID)
                    .append(" INTEGER PRIMARY KEY,").append(_LOOKUP_KEY)
                    .append(" TEXT NOT NULL,").append(_CALL_DATE)
                    .append(" INTEGER,").append(_CALL_NUMBER).append(" TEXT,")
                    .append(_CALL_TYPE).append(" INTEGER,")
                    .append(_FILE_NAME).append(" TEXT);");
            CREATE_QUERY = sb.toString();
        }

        /**
         * Changes the given ContentValues in place and returns it. Each absent non-_ID column gets
         * a default: 0 for callDate and callType, and the empty string for the three text columns.
         * A key that is already present, even with a null value, is left as it is.
         */
        public static ContentValues addMissedValues(final ContentValues values) {
            if(!values.containsKey(_LOOKUP_KEY)) {
                values.put(_LOOKUP_KEY, "");
            }
            if(!values.containsKey(_CALL_DATE)) {
                values.put(_CALL_DATE, 0);
            }
            if(!values.containsKey(_FILE_NAME)) {
                values.put(_FILE_NAME, "");
            }
            if(!values.containsKey(_CALL_NUMBER)) {
                values.put(_CALL_NUMBER, "");
            }
            if(!values.containsKey(_CALL_TYPE)) {
                values.put(_CALL_TYPE, 0);
            }
            return values;
        }
    }
