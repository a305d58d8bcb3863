/*
 * Declares the rules table, which ties a contact lookup key to call and message rule values and to
 * a participant's id, type and name. It also holds the table's provider URI, MIME types, identity
 * projection map and CREATE TABLE SQL. addMissedValues gives every absent non-_ID column a default
 * before an insert.
 */
package com.lanvora.crm.atracker.db.tables;

import android.content.ContentValues;
import android.net.Uri;
import android.provider.BaseColumns;

import java.util.HashMap;

public final class RulesTable implements BaseColumns
{
    public static final String NAME = "rules";

    public static final Uri CONTENT_URI = Uri.parse("content://com.lanvora.crm.atracker.db.ATrackerContentProvider/" + NAME);

    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.crmtracker.rules";

    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.crmtracker.rule";

    public static final String DEFAULT_SORT_ORDER = _ID + " DESC";

    public static final String _USER_ID = "userId";

    public static final String _LOOKUP_KEY = "lookupKey";

    public static final String _CALLS_RULE = "calls_rule";

    public static final String _MESSAGES_RULE = "messages_rule";

    /**
     * The participant columns are stored under the shortened names partId, partType and partName.
     */
    public static final String _PARTICIPANT_ID = "partId";

    public static final String _PARTICIPANT_TYPE = "partType";

    public static final String _PARTICIPANT_NAME = "partName";

    public static final HashMap<String, String> PROJECTION_MAP;

    /**
     * Both static blocks run in source order when the class is first loaded. PROJECTION_MAP and
     * CREATE_QUERY are therefore set before any caller can read them.
     */
    public static final String CREATE_QUERY;

    static {
        PROJECTION_MAP = new HashMap<String, String>();
        // Maps all eight column names to themselves.
        PROJECTION_MAP.put(_ID, _ID);
        PROJECTION_MAP.put(_USER_ID, _USER_ID);
        PROJECTION_MAP.put(_LOOKUP_KEY, _LOOKUP_KEY);
        PROJECTION_MAP.put(_CALLS_RULE, _CALLS_RULE);
        PROJECTION_MAP.put(_MESSAGES_RULE, _MESSAGES_RULE);
        PROJECTION_MAP.put(_PARTICIPANT_ID, _PARTICIPANT_ID);
        PROJECTION_MAP.put(_PARTICIPANT_TYPE, _PARTICIPANT_TYPE);
        PROJECTION_MAP.put(_PARTICIPANT_NAME, _PARTICIPANT_NAME);
    }

    static {
        final StringBuilder sb = new StringBuilder();
        // lookupKey is the only NOT NULL column. Without addMissedValues, an insert lacking it
        // fails.
        sb.append("CREATE TABLE ").append(NAME).append(" (")
                .append(_ID).append(" INTEGER PRIMARY KEY,")
                .append(_USER_ID).append(" INTEGER,")
                .append(_LOOKUP_KEY).append(" TEXT NOT NULL,")
                .append(_CALLS_RULE).append(" INTEGER,")
                .append(_MESSAGES_RULE).append(" INTEGER,")
                .append(_PARTICIPANT_ID).append(" TEXT,")
                .append(_PARTICIPANT_TYPE).append(" TEXT,")
                .append(_PARTICIPANT_NAME).append(" TEXT);");
        CREATE_QUERY = sb.toString();
    }

    /**
     * Changes values in place and returns the same object. An absent userId becomes 0, and every
     * other absent column becomes the empty string. Keys that are already present, including those
     * holding null, are kept, so a null lookupKey would still break the NOT NULL rule.
     */
    public static ContentValues addMissedValues(final ContentValues values) {
        if (!values.containsKey(_USER_ID)) {
            values.put(_USER_ID, 0);
        }
        if (!values.containsKey(_LOOKUP_KEY)) {
            values.put(_LOOKUP_KEY, "");
        }
        if (!values.containsKey(_CALLS_RULE)) {
            values.put(_CALLS_RULE, "");
        }
        if (!values.containsKey(_MESSAGES_RULE)) {
            values.put(_MESSAGES_RULE, "");
        }
        if (!values.containsKey(_PARTICIPANT_ID)) {
            values.put(_PARTICIPANT_ID, "");
        }
        if (!values.containsKey(_PARTICIPANT_TYPE)) {
            values.put(_PARTICIPANT_TYPE, "");
        }
        if (!values.containsKey(_PARTICIPANT_NAME)) {
            values.put(_PARTICIPANT_NAME, "");
        }
        return values;
    }
}
