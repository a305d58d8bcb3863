package com.lanvora.crm.atracker.data;

import java.io.Serializable;

/**
 * One row of the device call log or SMS log.
 */
public class PhoneActivityInfo implements Serializable {
    private int id;
    private String number;
    private String cachedName;
    private String cachedNumberLabel;
    /**
     * Java serialization writes an enum by its name, so renaming a constant breaks reading objects
     * serialized earlier.
     */
    private DirectionType type;
    private long date;
    private int duration;

    public PhoneActivityInfo(int id, String number, String cachedName, String cachedNumberLabel,
                             DirectionType type, long date, int duration) {
        this.id = id;
        this.number = number;
        this.cachedName = cachedName;
        this.cachedNumberLabel = cachedNumberLabel;
        this.type = type;
        this.date = date;
        this.duration = duration;
    }

    public int getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getCachedName() {
        return cachedName;
    }

    public DirectionType getType() {
        return type;
    }

    public long getDate() {
        return date;
    }

    public int getDuration() {
        return duration;
    }

    /**
     * Direction of a call or message. The ordinal is stored in the database, so existing
     * constants must keep their order.
     */
    public enum DirectionType {
        /**
         * The values match CallLog.Calls INCOMING_TYPE, OUTGOING_TYPE and MISSED_TYPE. They differ
         * from the ordinals: MISSED has ordinal 2 but value 3.
         */
        INCOMING(1), OUTGOING(2), MISSED(3);
        private int value;

        DirectionType(int value) {
            this.value = value;
        }

        /**
         * Maps a CallLog.Calls.TYPE value; any other type falls back to INCOMING.
         */
        public static DirectionType fromValue(int value) {
            for (DirectionType t : DirectionType.values()) {
                if (t.getValue() == value) {
                    return t;
                }
            }
            // Other call types, such as voicemail or rejected calls, land here; for example,
            // fromValue(5) gives INCOMING.
            return INCOMING;
        }

        public int getValue() {
            return value;
        }
    }
}
