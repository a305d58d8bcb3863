/*
 * Organization with id and name; SELECTED_FIELDS lists exactly those two JSON names for a field
 * selection.
 */
package com.lanvora.crm.atracker.connection.rest.objects;

import com.google.gson.annotations.SerializedName;

@SuppressWarnings("unused")
public class Organization {

    public static final String SELECTED_FIELDS = "organizationid,name";
    @SerializedName("organizationid")
    public String id;
    @SerializedName("name")
    public String name;
}
