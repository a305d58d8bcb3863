/*
 * Activity body for the CRM, mapping subject, schedule, duration, parties, type code, phone number
 * and direction to their JSON names. State lists the status values that ChangeState sends.
 */
package com.lanvora.crm.atracker.connection.rest.objects;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class CrmEntity {

    @SerializedName("subject")
    public String subject;
    @SerializedName("description")
    public String description;
    @SerializedName("scheduledstart")
    public String startDate;
    @SerializedName("scheduledend")
    public String endDate;
    @SerializedName("scheduleddurationminutes")
    public long duration;
    @SerializedName("phonecall_activity_parties")
    public List<ActivityParty> parties = new ArrayList<>();
    @SerializedName("activitytypecode")
    public String activityTypeCode;
    @SerializedName("phonenumber")
    public String phoneNumber;
    /**
     * Sent as JSON true or false under directioncode.
     */
    @SerializedName("directioncode")
    public boolean direction;

    /**
     * Gson writes these by their SerializedName strings "0", "1" and "2", while code() gives the
     * same values as ints.
     */
    public enum State {
        @SerializedName("0")
        OPEN(0),
        @SerializedName("1")
        COMPLETED(1),
        @SerializedName("2")
        CANCELLED(2);

        private final int code;

        State(final int code) {
            this.code = code;
        }

        public int code() {
            return code;
        }
    }
}
