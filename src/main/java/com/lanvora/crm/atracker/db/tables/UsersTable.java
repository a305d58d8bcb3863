/*
 * Defines the users table (name, CRM service and organization) with its provider URI, MIME types,
 * identity projection map and CREATE TABLE SQL. addMissedValues puts an empty string into each
 * absent column before an insert. This matters because all three data columns are NOT NULL.
 */
package com.lanvora.crm.atracker.db.tables;

import android.content.ContentValues;
import android.net.Uri;
import android.provider.BaseColumns;

import java.util.HashMap;

public final class UsersTable implements BaseColumns {
        public static final String NAME = "users";
        public static final Uri CONTENT_URI = Uri.parse("content://com.lanvora.crm.atracker.db.ATrackerContentProvider/" + NAME);

        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.crmtracker.users";
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.crmtracker.user";
        public static final String DEFAULT_SORT_ORDER = _ID + " DESC";

        public static final String _NAME = "name";
        public static final String _CRM_SERVICE = "crmService";
        public static final String _ORGANIZATION = "organization";

        public static final HashMap<String, String> PROJECTION_MAP;

        static {
            PROJECTION_MAP = new HashMap<String, String>();
            PROJECTION_MAP.put(_ID, _ID);
            PROJECTION_MAP.put(_NAME, _NAME);
            PROJECTION_MAP.put(_CRM_SERVICE, _CRM_SERVICE);
            PROJECTION_MAP.put(_ORGANIZATION, _ORGANIZATION);
        }

        public static final String CREATE_QUERY;

        static {
            final StringBuilder sb = new StringBuilder();
            // name, crmService and organization are all NOT NULL. An insert missing any of them
            // fails, and so does one that puts an explicit null, because addMissedValues keeps
            // present keys.
            sb.append("CREATE TABLE ").append(NAME).append(" (").append(_ID)
                    .append(" INTEGER PRIMARY KEY,").append(_NAME)
                    .append(" TEXT NOT NULL,").append(_CRM_SERVICE)
                    .append(" TEXT NOT NULL,").append(_ORGANIZATION)
                    .append(" TEXT NOT NULL);");
            CREATE_QUERY = sb.toString();
        }

        /**
         * Returns the same ContentValues after adding "" for each of the three columns it lacks.
         * _ID is left for SQLite to assign.
         */
        public static ContentValues addMissedValues(final ContentValues values) {
            if(!values.containsKey(_NAME)) {
                values.put(_NAME, "");
            }
            if(!values.containsKey(_CRM_SERVICE)) {
                values.put(_CRM_SERVICE, "");
            }
            if(!values.containsKey(_ORGANIZATION)) {
                values.put(_ORGANIZATION, "");
            }
            return values;
        }
    }
