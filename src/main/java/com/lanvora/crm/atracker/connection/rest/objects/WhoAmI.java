/*
 * Maps three ids from capitalized JSON names: UserId, BusinessUnitId and OrganizationId.
 */
package com.lanvora.crm.atracker.connection.rest.objects;

import com.google.gson.annotations.SerializedName;

public class WhoAmI {

    @SerializedName("BusinessUnitId")
    public String businessUnitId;
    @SerializedName("UserId")
    public String id;
    @SerializedName("OrganizationId")
    public String organizationId;
}
