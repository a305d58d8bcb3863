/*
 * Moves per-contact tracking data kept in Android contact Data rows of a custom MIME type into the
 * app's SyncDatabaseManager, and moves stored credentials into crypted preferences, each step
 * gated by Preferences.getVersionOfData. upgradeToV14IfNeed resolves the current user id and calls
 * upgrade. upgrade reads every matching row into CrmContactsData holders, saves each rule and
 * participant, then blanks the source rows of contacts that saved. upgradeApiTo37IfNeed separately
 * handles credentials and a database update. Both public methods show a Toast when they run a
 * migration and return true when nothing needed doing.
 */
package com.lanvora.crm.atracker.miscellaneous;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.widget.Toast;

import com.lanvora.crm.atracker.data.CrmEntityInfo;
import com.lanvora.crm.atracker.data.TrackingRule;
import com.lanvora.crm.atracker.db.manager.SyncDatabaseManager;
import com.lanvora.crm.atracker.logger.Logger;

import java.util.ArrayList;
import java.util.List;

public class UpgradeDataHelper {
    /**
     * Rows carry this MIME type; data14 holds the decision code, and data11, data12 and data13
     * hold the related object's type, name and id.
     */
    public static final String DECISION_INFO_MIMETYPE = "vnd.android.cursor.item/trackcontact";
    public static final String DECISION_DATA_FIELD = "data14";
    public static final String RELATED_OBJECT_NAME_DATA_FIELD = "data12";
    public static final String RELATED_OBJECT_ID_DATA_FIELD = "data13";
    public static final String RELATED_OBJECT_TYPE_DATA_FIELD = "data11";
    /**
     * This names the contact lookup key column that Data rows return; it links each row to a
     * contact in the database calls and in the clearing update.
     */
    private static final String LOOKUP_KEY = ContactsContract.CommonDataKinds.SipAddress.LOOKUP_KEY;


    /**
     * Returns false if reading contacts, adding a rule or updating a participant fails; a failure
     * to clear contact rows is only logged. A contact whose rule or participant was not saved
     * keeps its data.
     */
    private static boolean upgrade(Context context, int userId) {
        boolean result = true;

        ContentResolver contentResolver = context.getContentResolver();
        String[] projection = {
                LOOKUP_KEY,
                DECISION_DATA_FIELD,
                RELATED_OBJECT_NAME_DATA_FIELD,
                RELATED_OBJECT_ID_DATA_FIELD,
                RELATED_OBJECT_TYPE_DATA_FIELD
        };

        List<CrmContactsData> contacts = new ArrayList<>();
        Cursor cursor = null;
        try {
            // LIKE without wildcards matches the MIME type as a whole string, here acting as an
            // equality test.
            cursor = contentResolver.query(ContactsContract.Data.CONTENT_URI, projection, ContactsContract.Data.MIMETYPE + " LIKE '" + DECISION_INFO_MIMETYPE + "'", null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int indexLookup = cursor.getColumnIndex(LOOKUP_KEY);
                int indexDecision = cursor.getColumnIndex(DECISION_DATA_FIELD);
                int indexObjectName = cursor.getColumnIndex(RELATED_OBJECT_NAME_DATA_FIELD);
                int indexObjectId = cursor.getColumnIndex(RELATED_OBJECT_ID_DATA_FIELD);
                int indexObjectType = cursor.getColumnIndex(RELATED_OBJECT_TYPE_DATA_FIELD);
                do {
                    CrmContactsData data = new CrmContactsData();
                    data.lookupKey = cursor.getString(indexLookup);
                    // A row without a lookup key is skipped; later rows are still migrated.
                    if (TextUtils.isEmpty(data.lookupKey)) {
                        Logger.logMessage("UpgradeDataHelper" + ".upgrade: row not contains lookup key!");
                        // The cursor must be advanced before continue, because continue in a
                        // do-while jumps to the while(true) test and would otherwise reread this
                        // row forever.
                        if (!cursor.moveToNext()) {
                            break;
                        }
                        continue;
                    }

                    String decisionAsString = cursor.getString(indexDecision);
                    // Decision codes map as "0" to ASK_ME, "1" to DO_NOT_TRACK and "2" to
                    // TRACK_ALL; null or anything else, such as "3", becomes NOT_SPECIFIED.
                    if (decisionAsString != null) {
                        if (decisionAsString.equalsIgnoreCase("0")) {
                            data.rule = TrackingRule.RuleType.ASK_ME;
                        } else if (decisionAsString.equalsIgnoreCase("1")) {
                            data.rule = TrackingRule.RuleType.DO_NOT_TRACK;
                        } else if (decisionAsString.equalsIgnoreCase("2")) {
                            data.rule = TrackingRule.RuleType.TRACK_ALL;
                        } else {
                            data.rule = TrackingRule.RuleType.NOT_SPECIFIED;
                        }
                    } else {
                        data.rule = TrackingRule.RuleType.NOT_SPECIFIED;
                    }

                    CrmEntityInfo entityInfo = new CrmEntityInfo();
                    entityInfo.setName(cursor.getString(indexObjectName));
                    entityInfo.setId(cursor.getString(indexObjectId));
                    entityInfo.setType(cursor.getString(indexObjectType));
                    // A participant is kept only when name, id and type are all non-empty; a name
                    // and id with a blank type leave participant null.
                    if (!TextUtils.isEmpty(entityInfo.getName()) && !TextUtils.isEmpty(entityInfo.getId()) && !TextUtils.isEmpty(entityInfo.getType())) {
                        data.participant = entityInfo;
                    }

                    // A row with neither a known decision nor a full participant is not collected,
                    // so it is neither saved nor cleared later.
                    if (data.rule != TrackingRule.RuleType.NOT_SPECIFIED
                            || data.participant != null) {
                        contacts.add(data);
                    }

                    if (!cursor.moveToNext()) {
                        break;
                    }
                } while (true);
            }
        } catch (Exception ex) {
            // If reading fails partway, the contacts collected so far still go through saving and
            // clearing below, and the method returns false.
            Logger.logApplicationException(ex, "UpgradeDataHelper" + ".upgrade: Failed to read android contacts.");
            result = false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        //Saving rules and participants.
        SyncDatabaseManager db = new SyncDatabaseManager();
        for (CrmContactsData data : contacts) {
            // Rule and participant are saved independently; a failure in either marks the contact
            // unsaved and makes the result false, while later contacts are still processed.
            if (data.rule != null && data.rule != TrackingRule.RuleType.NOT_SPECIFIED) {
                long key = db.addRule(userId, data.lookupKey, data.rule);
                // -1 is the value this code treats as a failed insert.
                if (key == -1) {
                    result = false;
                    data.unsaved = true;
                }
            }
            if (data.participant != null) {
                if (!db.updateParticipant(userId, data.lookupKey, data.participant)) {
                    result = false;
                    data.unsaved = true;
                }
            }
        }

        //Clear the old tracking data values in android contacts.
        try {
            // Only the contact's own tracking row is cleared, and only once its data is saved.
            for (CrmContactsData data : contacts) {
                // Skipping unsaved contacts keeps their original rows, so the data is not lost
                // when its copy failed.
                if (data.unsaved) {
                    continue;
                }
                ContentValues values = new ContentValues();
                // The MIME type is blanked along with the fields, so the row no longer matches the
                // DECISION_INFO_MIMETYPE filter and a later run will not read it again.
                values.put(ContactsContract.Data.MIMETYPE, "");
                values.put(DECISION_DATA_FIELD, (String) null);
                values.put(RELATED_OBJECT_NAME_DATA_FIELD, "");
                values.put(RELATED_OBJECT_ID_DATA_FIELD, "");
                values.put(RELATED_OBJECT_TYPE_DATA_FIELD, "");
                // The where clause matches both the lookup key and the tracking MIME type, so the
                // contact's other Data rows are not touched.
                contentResolver.update(ContactsContract.Data.CONTENT_URI, values, LOOKUP_KEY + " LIKE ? AND " + ContactsContract.Data.MIMETYPE + " LIKE ?", new String[]{data.lookupKey, DECISION_INFO_MIMETYPE});
            }
        } catch (Exception ex) {
            // A failure here stops clearing the remaining contacts but does not change the result,
            // because the data was already saved.
            Logger.logApplicationException(ex, "UpgradeDataHelper" + ".upgrade: Failed to clear data in android contacts.");
        }

        return result;
    }


    /**
     * Runs only when the stored data version is below 14 and the connection state is SUCCESS;
     * otherwise it returns true without doing anything.
     */
    public static boolean upgradeToV14IfNeed(Context context) {
        if (Preferences.getVersionOfData() < 14) {
            if (Preferences.getConnectionState() == Preferences.ConnectionState.SUCCESS) {
                int userId = Preferences.getCurrentUserId();
                SyncDatabaseManager db = new SyncDatabaseManager();

                // -1 means no current user id is stored; the id is looked up from user name,
                // service URL and organization name and saved to preferences. A negative result
                // skips the migration and falls through to return true.
                if (userId == -1) {
                    userId = db.getUserId(Preferences.getUserName(), Preferences.getCrmServiceUrl(), Preferences.getOrganizationName());
                    Preferences.setCurrentUserId(userId);
                }

                if (userId >= 0) {
                    if (upgrade(context, userId)) {
                        Toast.makeText(context, "You tracking rules and contact participants successfully applied to new app version.", Toast.LENGTH_LONG).show();
                        return true;
                    } else {
                        Toast.makeText(context, "Catched error when trying to apply you tracking rules and contact participants to new application version. Sorry.", Toast.LENGTH_LONG).show();
                        return false;
                    }
                }
            }
        }
        return true;
    }


    /**
     * Below data version 37, a non-empty plain user name or password is copied to its crypted
     * setter and the plain value blanked with ""; empty values are left alone. The credential move
     * happens whatever updateDatabaseTo32 returns, and that result alone decides the Toast and the
     * return value.
     */
    public static boolean upgradeApiTo37IfNeed(Context context) {
        if (Preferences.getVersionOfData() < 37) {
            // Move username/pass to crypted preferences.
            String old;
            old = Preferences.getUserName();
            if (old != null && old.length() > 0) {
                Preferences.setCryptedUserName(old);
                Preferences.setUserName("");
            }
            old = Preferences.getPassword();
            if (old != null && old.length() > 0) {
                Preferences.setCryptedPassword(old);
                Preferences.setPassword("");
            }

            boolean result = SyncDatabaseManager.updateDatabaseTo32(context);
            if (result) {
                Toast.makeText(context, "Your data successfully updated to use 37 API version.", Toast.LENGTH_SHORT).show();
                return true;
            } else {
                Toast.makeText(context, "Cannot update your data to 37 API version - you old rules will not be used after relogin.", Toast.LENGTH_LONG).show();
                // No exception exists here, so null is passed and only the message records the
                // failure.
                Logger.logApplicationException(null, "upgradeApiTo37 failed");
                return false;
            }
        } else {
            return true;
        }
    }


    /**
     * One contact row's migrated rule, participant and lookup key, and whether saving them failed.
     */
    private static class CrmContactsData {
        /**
         * Set only when all three entity fields are non-empty; null otherwise.
         */
        public CrmEntityInfo participant;
        /**
         * Always set for collected entries; NOT_SPECIFIED when the decision code was missing or
         * unknown.
         */
        public TrackingRule.RuleType rule;
        /**
         * Never empty for collected entries; used as the key for addRule, updateParticipant and
         * the clearing update.
         */
        public String lookupKey;
        /**
         * Set when addRule or updateParticipant fails; such contacts keep their Android contact
         * rows.
         */
        public boolean unsaved;
    }
}
