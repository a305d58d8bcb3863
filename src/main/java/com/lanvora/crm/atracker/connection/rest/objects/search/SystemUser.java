/*
 * Binds one system user record from a CRM search response through Gson's SerializedName keys and
 * flattens it into a string map. SELECTED_FIELDS requests the four attributes bound below, and
 * SEARCH_FIELDS lists the attributes a search matches against. toMap adds these values on top of
 * the base entity's map.
 */
package com.lanvora.crm.atracker.connection.rest.objects.search;

import com.lanvora.crm.atracker.connection.CrmSearchData;
import com.google.gson.annotations.SerializedName;

import java.util.Map;

public class SystemUser extends SearchEntity {
    /**
     * The phone is taken from address1_telephone1, not telephone1 as in the other entities.
     */
    public static final String SELECTED_FIELDS = "systemuserid,fullname,isdisabled,address1_telephone1";

    /**
     * Has no TELEPHONE1 to TELEPHONE3 or plain FAX entries, but adds HOME_PHONE, which no other
     * list here includes.
     */
    public static final String[] SEARCH_FIELDS = {
            CrmSearchData.FieldToSearch.ADDRESS1_TELEPHONE1.getName(),
            CrmSearchData.FieldToSearch.ADDRESS1_TELEPHONE2.getName(),
            CrmSearchData.FieldToSearch.ADDRESS1_TELEPHONE3.getName(),
            CrmSearchData.FieldToSearch.ADDRESS2_TELEPHONE1.getName(),
            CrmSearchData.FieldToSearch.ADDRESS2_TELEPHONE2.getName(),
            CrmSearchData.FieldToSearch.ADDRESS2_TELEPHONE3.getName(),
            CrmSearchData.FieldToSearch.HOME_PHONE.getName(),
            CrmSearchData.FieldToSearch.MOBILE_PHONE.getName(),
            CrmSearchData.FieldToSearch.ADDRESS1_FAX.getName(),
            CrmSearchData.FieldToSearch.ADDRESS2_FAX.getName(),
            CrmSearchData.FieldToSearch.FULLNAME.getName()
    };

    @SerializedName("systemuserid")
    String id;
    @SerializedName("fullname")
    String name;
    /**
     * Kept as a String. Gson's string adapter turns a JSON boolean into the text true or false,
     * and that text is what ends up in the map.
     */
    @SerializedName("isdisabled")
    String isDisabled;
    @SerializedName("address1_telephone1")
    String phone;

    @Override
    public Map<String, String> toMap() {
        Map<String, String> map = super.toMap();
        map.put("systemuserid", id);
        // Stored under ATTRIBUTE_NAME_FULLNAME, the same key Lead uses.
        map.put(CrmSearchData.ATTRIBUTE_NAME_FULLNAME, name);
        map.put("isdisabled", isDisabled);
        map.put("address1_telephone1", phone);
        return map;
    }
}
