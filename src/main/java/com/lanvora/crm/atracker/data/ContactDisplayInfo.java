package com.lanvora.crm.atracker.data;

import android.database.Cursor;
import android.provider.ContactsContract;

import com.lanvora.crm.atracker.TrackerApplication;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Simplified representation of Android ContactsContract.Contacts.CONTENT_URI in the form of the name, phone number and
 * URL, which can be retrieved using ContactsContract.Contacts.CONTENT_LOOKUP_URI
 */
public class ContactDisplayInfo {
    /**
     * The name of the contact.
     */
    public final String name;
    /**
     * The phone number that is associated with the contact.
     */
    public final String phone;
    /**
     * A permanent lookup key for the row in the Contacts table.
     */
    public final String lookupKey;

    /**
     * Create an ContactDisplayInfo.
     *
     * @param name
     *         the name of the contact. May be null.
     * @param phone
     *         the phone number that is associated with the contact.
     * @param lookupKey
     *         The lookup key. The contact is permanently pointed to in the URL, but only with respect to a given
     *         meaning of "the contact". May be null.
     * @see com.lanvora.crm.atracker.data.ContactDisplayInfo#name
     * @see com.lanvora.crm.atracker.data.ContactDisplayInfo#phone
     * @see com.lanvora.crm.atracker.data.ContactDisplayInfo#lookupKey
     */
    public ContactDisplayInfo(String name, String phone, String lookupKey) {
        this.name = name;
        this.phone = phone;
        this.lookupKey = lookupKey;
    }

    /**
     * Return a collection of ContactDisplayInfo from the cursor that was returned by query with
     * ContactsContract.Contacts.CONTENT_URI URI and not null projection.
     *
     * @param cursor
     *         that was returned by query with ContactsContract.Contacts.CONTENT_URI URI and not null projection.
     * @return the list of ContactDisplayInfo
     * @see android.provider.ContactsContract.Contacts#CONTENT_URI
     * @see android.content.ContentResolver#query(Uri, String[], String, String[], String)
     */
    public static List<ContactDisplayInfo> fromCursor(Cursor cursor) {
        // Never returns null: a null cursor yields an empty list. The caller keeps ownership of
        // the cursor and closes it.
        List<ContactDisplayInfo> contacts = new ArrayList<>();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String id = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                String lookupKey = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));

                String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                // Contacts without a phone number are skipped before the per-contact phone query
                // is issued.
                if (cursor.getInt(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER)) <= 0) {
                    continue;
                }

                // Issues one extra query per remaining contact, using the application context's
                // resolver.
                Cursor pCur = TrackerApplication.getAppContext().getContentResolver().query(
                        ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                        null,
                        ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                        new String[]{id}, null);
                // A null phone cursor drops only this contact, and the loop goes on.
                if (pCur == null) {
                    continue;
                }

                // The set removes duplicate numbers, so their joined order is not defined.
                Set<String> phoneNumbers = new HashSet<>();
                while (pCur.moveToNext()) {
                    String phone = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                    phoneNumbers.add(phone);
                }

                // Numbers are joined by single spaces, e.g. {"+1 555", "777"} gives "+1 555 777".
                // Numbers that contain spaces can't be split back apart.
                StringBuilder sb = new StringBuilder();
                for (String phone : phoneNumbers) {
                    if (sb.length() != 0) {
                        sb.append(" ");
                    }
                    sb.append(phone);
                }
                // A contact is added only if at least one number was read.
                if (sb.length() != 0) {
                    contacts.add(new ContactDisplayInfo(name, sb.toString(), lookupKey));
                }
                // Closed on every path that opened it; the early continue above happens only when
                // pCur is null.
                pCur.close();
            }
        }
        return contacts;
    }
}
