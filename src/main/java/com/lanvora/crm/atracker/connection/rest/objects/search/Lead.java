/*
 * Binds one lead record from a CRM search response through Gson's SerializedName keys and flattens
 * it into a string map. SELECTED_FIELDS requests the five attributes that the annotated fields
 * receive, and SEARCH_FIELDS lists the attributes a search matches against. toMap layers the
 * lead's values over the base entity's map.
 */
package com.lanvora.crm.atracker.connection.rest.objects.search;

import com.lanvora.crm.atracker.connection.CrmSearchData;
import com.google.gson.annotations.SerializedName;

import java.util.Map;

public class Lead extends SearchEntity {
    /**
     * companyname is requested here in addition to the id, name, state and phone; it reaches toMap
     * through the companyName field.
     */
    public static final String SELECTED_FIELDS = "leadid,fullname,statecode,telephone1,companyname";

    /**
     * Includes mobile phone but not the assistant or manager phone that Contact searches. The
     * trailing comma after FULLNAME is legal Java and adds no element.
     */
    public static final String[] SEARCH_FIELDS = {
            CrmSearchData.FieldToSearch.ADDRESS1_TELEPHONE1.getName(),
            CrmSearchData.FieldToSearch.ADDRESS1_TELEPHONE2.getName(),
            CrmSearchData.FieldToSearch.ADDRESS1_TELEPHONE3.getName(),
            CrmSearchData.FieldToSearch.ADDRESS2_TELEPHONE1.getName(),
            CrmSearchData.FieldToSearch.ADDRESS2_TELEPHONE2.getName(),
            CrmSearchData.FieldToSearch.ADDRESS2_TELEPHONE3.getName(),
            CrmSearchData.FieldToSearch.MOBILE_PHONE.getName(),
            CrmSearchData.FieldToSearch.TELEPHONE1.getName(),
            CrmSearchData.FieldToSearch.TELEPHONE2.getName(),
            CrmSearchData.FieldToSearch.TELEPHONE3.getName(),
            CrmSearchData.FieldToSearch.FAX.getName(),
            CrmSearchData.FieldToSearch.ADDRESS1_FAX.getName(),
            CrmSearchData.FieldToSearch.ADDRESS2_FAX.getName(),
            CrmSearchData.FieldToSearch.FULLNAME.getName(),
    };

    @SerializedName("leadid")
    String id;
    @SerializedName("fullname")
    String fullName;
    @SerializedName("statecode")
    String stateCode;
    @SerializedName("telephone1")
    String phone;
    @SerializedName("companyname")
    String companyName;

    @Override
    public Map<String, String> toMap() {
        Map<String, String> map = super.toMap();
        map.put("leadid", id);
        // Unlike Contact, the full name goes under ATTRIBUTE_NAME_FULLNAME, so a consumer reading
        // leads must use that key and not ATTRIBUTE_NAME_NAME.
        map.put(CrmSearchData.ATTRIBUTE_NAME_FULLNAME, fullName);
        map.put("statecode", stateCode);
        map.put("telephone1", phone);
        map.put("companyname", companyName);
        return map;
    }
}
