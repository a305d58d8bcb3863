/*
 * Describes one tracked call or message linked to a device log entry, on top of the user, state
 * and times held by BaseActivity. The four constructors all funnel into the eight-argument one,
 * and the shorter ones supply default ids, times or type. Type converts between stored integers
 * and the call or message kind.
 */
package com.lanvora.crm.atracker.data;

/**
 * User Phone activity
 */
public class PhoneActivity extends BaseActivity {
    /**
     * Set to -1 when built through either of the two shortest constructors.
     */
    private int phoneActivityId;
    private int deviceLogId;
    private ActivityPhoneCallInfo phoneCallInfo;
    private Type activityType;

    public PhoneActivity(int userId, int deviceLogId, ActivityState activityState, ActivityPhoneCallInfo activityPhoneCallInfo) {
        // Delegates with phoneActivityId -1 and failTime and createTime 0; the seven-argument
        // constructor then adds Type.CALL.
        this(userId, -1, deviceLogId, activityState, activityPhoneCallInfo, 0, 0);
    }

    public PhoneActivity(int userId, int deviceLogId, ActivityState activityState, ActivityPhoneCallInfo activityPhoneCallInfo, Type activityType) {
        // Uses the same defaults as above but keeps the caller's activityType.
        this(userId, -1, deviceLogId, activityState, activityPhoneCallInfo, 0, 0, activityType);
    }

    public PhoneActivity(int userId, int phoneActivityId, int deviceLogId, ActivityState activityState, ActivityPhoneCallInfo activityPhoneCallInfo, long failTime, long createTime) {
        // Defaults the type to CALL, so callers that build a message must use the eight-argument
        // form or setActivityType.
        this(userId, phoneActivityId, deviceLogId, activityState, activityPhoneCallInfo, failTime, createTime, Type.CALL);
    }

    public PhoneActivity(int userId, int phoneActivityId, int deviceLogId, ActivityState activityState, ActivityPhoneCallInfo activityPhoneCallInfo, long failTime, long createTime, Type activityType) {
        // Uses the four-argument base constructor, so createTime is set from the argument rather
        // than left at its default.
        super(userId, activityState, failTime, createTime);
        this.activityType = activityType;
        this.phoneActivityId = phoneActivityId;
        this.deviceLogId = deviceLogId;
        this.phoneCallInfo = activityPhoneCallInfo;
    }

    public int getPhoneActivityId() {
        return phoneActivityId;
    }

    public int getDeviceLogId() {
        return deviceLogId;
    }

    public ActivityPhoneCallInfo getPhoneCallInfo() {
        return phoneCallInfo;
    }

    public Type getActivityType() {
        return activityType;
    }

    public void setActivityType(Type activityType) {
        this.activityType = activityType;
    }

    /**
     * Kind of the tracked activity: messages and calls are tracked separately.
     */
    public enum Type {
        CALL(0), MESSAGE(1);
        private int value;

        Type(int value) {
            this.value = value;
        }

        /**
         * fromValue(1) returns MESSAGE; any unknown value, such as 5, falls back to CALL instead
         * of failing.
         */
        public static Type fromValue(int value) {
            for (Type t : Type.values()) {
                if (t.getValue() == value) {
                    return t;
                }
            }
            return CALL;
        }

        public int getValue() {
            return value;
        }
    }
}
