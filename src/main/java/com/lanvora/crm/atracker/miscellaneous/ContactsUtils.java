package com.lanvora.crm.atracker.miscellaneous;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.lanvora.crm.atracker.TrackerApplication;
import com.lanvora.crm.atracker.data.TrackingRule;
import com.lanvora.crm.atracker.logger.Logger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContactsUtils {

    /**
     * Unbounded cache shared by all callers with no locking; misses are cached as the number
     * itself.
     */
    private static Map<String, String> sDisplayNames = new HashMap<>();

    public static String getDisplayNameByPhone(@NonNull Context context, String number) {
        // A cached entry is returned as is, so later changes to contacts are not picked up.
        if (sDisplayNames.containsKey(number)) {
            return sDisplayNames.get(number);
        }

        String displayName = null;

        Uri uri = Uri.withAppendedPath(
                ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(number));

        String[] projection = new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME};

        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, projection, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                displayName = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.PhoneLookup.DISPLAY_NAME));
            }
        } catch (Exception e) {
            Logger.logApplicationException(e, "ContactsUtils.getDisplayNameByPhone: Failed for phoneNumber=" + number);
            // Not cached, so a later call looks the name up again.
            return number;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        if (displayName == null) {
            // Falls back to the raw number, which is then cached like a real name.
            displayName = number;
        }

        sDisplayNames.put(number, displayName);

        return displayName;
    }

    /**
     * Gets lookup key for contact by incoming phone number.
     *
     * @param context - current application context.
     * @param contactPhone - phone number of contact.
     * @return lookup key of contact or phone number.
     */
    public static String getLookupKeyForContact(@NonNull Context context, String contactPhone) {

        // Empty input is rejected here, before any content provider query runs.
        if (TextUtils.isEmpty(contactPhone)) {
            throw new IllegalArgumentException("contactPhone parameter is empty.");
        }

        Uri uri = Uri.withAppendedPath(
                ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(contactPhone));

        String[] projection = new String[]{ContactsContract.PhoneLookup.LOOKUP_KEY};

        String lookupKey = null;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, projection, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                lookupKey = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.PhoneLookup.LOOKUP_KEY));
            }
        } catch (Exception e) {
            Logger.logApplicationException(e, "ContactsUtils.getLookupKeyForContact: Failed for contactPhone=" + contactPhone);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // Falls back to the phone number, so callers cannot tell a real lookup key from a number.
        return lookupKey != null ? lookupKey : contactPhone;
    }

    public static String getNameForContact(String contactLookupKey) {
        String displayName = null;
        // LIKE with an unescaped key lets '%' or '_' in the key match other contacts.
        String where = ContactsContract.Contacts.LOOKUP_KEY + " LIKE ?";
        Cursor cursor = null;
        try {
            cursor = TrackerApplication.getAppContext().getContentResolver().query(
                    ContactsContract.Contacts.CONTENT_URI,
                    new String[]{ContactsContract.Data.DISPLAY_NAME},
                    where,
                    new String[]{contactLookupKey},
                    null);
            if (cursor != null && cursor.moveToFirst()) {
                displayName = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DISPLAY_NAME));
            }
        } catch (Exception e) {
            Logger.logApplicationException(e, "ContactsUtils.getNameForContact: Failed for lookupKey=" + contactLookupKey);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // Returns the key itself when no contact matches.
        return displayName != null ? displayName : contactLookupKey;
    }

    /**
     * Modifies the given list in place, setting names and photos and removing entries, then
     * returns the same list.
     */
    public static List<TrackingRule> populateTrackingRules(Context context, List<TrackingRule> rules) {
        if (rules.size() > 0) {
            Cursor cursor = null;
            try {
                String select = ContactsContract.CommonDataKinds.Contactables.MIMETYPE + "=? OR " +
                        ContactsContract.CommonDataKinds.Contactables.MIMETYPE + "=?";
                String[] selectionArgs = new String[]{ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE,
                        ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE};
                String[] projection = new String[]{ContactsContract.Data.LOOKUP_KEY, ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Data.CONTACT_ID};
                String sortOrder = ContactsContract.Data.LOOKUP_KEY + " ASC";

                cursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                        projection,
                        select,
                        selectionArgs,
                        sortOrder);

                // The whole cursor is scanned for each rule, so cost grows with rules times data
                // rows.
                for (int i = 0; i < rules.size(); i++) {
                    TrackingRule rule = rules.get(i);
                    // The name defaults to the lookup key until a matching row replaces it.
                    rule.setName(rule.getLookupKey());
                    boolean isContactFound = false;
                    if (cursor != null && cursor.moveToFirst()) {
                        do {
                            String lookupKey = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.LOOKUP_KEY));
                            if (lookupKey.equals(rule.getLookupKey())) {
                                rule.setName(cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME)));
                                rule.setPhotoUri(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI,
                                        cursor.getString(cursor.getColumnIndex(ContactsContract.Data.CONTACT_ID))));
                                isContactFound = true;
                            }
                        } while (cursor.moveToNext());
                    }

                    // Drop rules whose contact is gone, unless the name is a plain phone number
                    if (!isContactFound) {
                        // The pattern also matches an empty name, so a rule with an empty key is
                        // kept.
                        if (!rule.getName().matches("[0-9+\\-()]*")) {
                            rules.remove(i);
                            // Steps back so the element shifted into slot i is not skipped.
                            i--;
                            continue;
                        }
                    }
                }
            } catch (Exception ex) {
                // A failure partway through leaves earlier rules updated and later ones untouched.
                Logger.logApplicationException(ex, "ContactsUtils" + ".populateTrackingRules: failed.");
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        return rules;
    }
}
