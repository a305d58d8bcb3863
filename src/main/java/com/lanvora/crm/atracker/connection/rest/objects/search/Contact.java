/*
 * Binds one contact record from a CRM search response through Gson's SerializedName keys and
 * flattens it into a string map. SELECTED_FIELDS names the five attributes to request, which match
 * the five annotated fields. SEARCH_FIELDS lists the attributes a search matches against, and
 * toMap merges the base entity's map with this record's values.
 */
package com.lanvora.crm.atracker.connection.rest.objects.search;

import com.lanvora.crm.atracker.connection.CrmSearchData;
import com.google.gson.annotations.SerializedName;

import java.util.Map;

public class Contact extends SearchEntity {
    /**
     * Adds jobtitle beside the id, name, state and phone that Account also requests; each name
     * here needs a matching SerializedName field to be kept.
     */
    public static final String SELECTED_FIELDS = "contactid,fullname,statecode,jobtitle,telephone1";

    /**
     * Wider than Account's list: it adds the assistant, manager and mobile phone attributes and
     * ends with FULLNAME instead of NAME.
     */
    public static final String[] SEARCH_FIELDS = {
            CrmSearchData.FieldToSearch.ADDRESS1_TELEPHONE1.getName(),
            CrmSearchData.FieldToSearch.ADDRESS1_TELEPHONE2.getName(),
            CrmSearchData.FieldToSearch.ADDRESS1_TELEPHONE3.getName(),
            CrmSearchData.FieldToSearch.ADDRESS2_TELEPHONE1.getName(),
            CrmSearchData.FieldToSearch.ADDRESS2_TELEPHONE2.getName(),
            CrmSearchData.FieldToSearch.ADDRESS2_TELEPHONE3.getName(),
            CrmSearchData.FieldToSearch.ASSISTANT_PHONE.getName(),
            CrmSearchData.FieldToSearch.MANAGER_PHONE.getName(),
            CrmSearchData.FieldToSearch.MOBILE_PHONE.getName(),
            CrmSearchData.FieldToSearch.TELEPHONE1.getName(),
            CrmSearchData.FieldToSearch.TELEPHONE2.getName(),
            CrmSearchData.FieldToSearch.TELEPHONE3.getName(),
            CrmSearchData.FieldToSearch.FAX.getName(),
            CrmSearchData.FieldToSearch.ADDRESS1_FAX.getName(),
            CrmSearchData.FieldToSearch.ADDRESS2_FAX.getName(),
            CrmSearchData.FieldToSearch.FULLNAME.getName()
    };

    @SerializedName("contactid")
    String id;
    @SerializedName("fullname")
    String fullName;
    @SerializedName("statecode")
    String stateCode;
    @SerializedName("jobtitle")
    String jobTitle;
    @SerializedName("telephone1")
    String phone;

    @Override
    public Map<String, String> toMap() {
        // The base map comes first so the contact's own keys win over any base entry with the same
        // key.
        Map<String, String> map = super.toMap();
        map.put("contactid", id);
        // fullname is stored under ATTRIBUTE_NAME_NAME, the key Account uses for its name, whereas
        // Lead and SystemUser store their full name under ATTRIBUTE_NAME_FULLNAME.
        map.put(CrmSearchData.ATTRIBUTE_NAME_NAME, fullName);
        map.put("statecode", stateCode);
        map.put("jobtitle", jobTitle);
        map.put("telephone1", phone);
        return map;
    }
}
