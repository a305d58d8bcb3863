/*
 * Holds the state shared by every tracked item: the owning user id, its lifecycle state, and a
 * failure time and a creation time. ActivityState pairs each state with an integer code, and
 * getStateFromValue turns a stored code back into a state.
 */
package com.lanvora.crm.atracker.data;

/**
 * Base class for entities that can be tracked and sent to the crm.
 */
public abstract class BaseActivity {

    protected int userId;
    protected ActivityState activityState;
    protected long failTime;
    protected long createTime;

    /**
     * This constructor leaves createTime at its default of 0; only the four-argument constructor
     * sets it.
     */
    public BaseActivity(int userId, ActivityState activityState) {
        this.userId = userId;
        this.activityState = activityState;
        failTime = 0;
    }

    public BaseActivity(int userId, ActivityState activityState, long failTime, long createTime) {
        this.userId = userId;
        this.activityState = activityState;
        this.failTime = failTime;
        this.createTime = createTime;
    }

    public int getUserId() {
        return userId;
    }

    public ActivityState getActivityState() {
        return activityState;
    }

    public long getFailTime() {
        return failTime;
    }

    public long getCreateTime() {
        return createTime;
    }

    /**
     * getStateFromValue(102) returns PENDING and getStateFromValue(109) returns FAILED.
     */
    public enum ActivityState {
        UNDEFINED(-1),
        CREATED(101),
        PENDING(102),
        FAILED(109),
        REMOVED(110);

        private int value;

        ActivityState(int value) {

            this.value = value;
        }

        /**
         * Does a linear scan over all values. An unknown code such as 0 yields UNDEFINED instead
         * of throwing, so callers must handle UNDEFINED.
         */
        public static ActivityState getStateFromValue(int value) {
            for (ActivityState t : ActivityState.values()) {
                if (t.getValue() == value) {
                    return t;
                }
            }
            return UNDEFINED;
        }

        public int getValue() {
            return value;
        }
    }
}
