/*
 * Binds one account record from a CRM search response to fields through Gson's SerializedName keys
 * and flattens it into a string map. SELECTED_FIELDS lists the attributes to request and
 * SEARCH_FIELDS the attributes a search matches against. toMap starts from the base entity's map
 * and adds this record's four values.
 */
package com.lanvora.crm.atracker.connection.rest.objects.search;

import com.lanvora.crm.atracker.connection.CrmSearchData;
import com.google.gson.annotations.SerializedName;

import java.util.Map;

public class Account extends SearchEntity {
    /**
     * Each comma-separated name matches a SerializedName key below; a name added here without a
     * matching annotated field is dropped by Gson and never reaches toMap.
     */
    public static final String SELECTED_FIELDS = "accountid,name,statecode,telephone1";

    /**
     * Phone and fax attributes plus NAME; unlike the Contact and Lead lists, this one has no
     * mobile phone and ends with NAME rather than FULLNAME.
     */
    public static final String[] SEARCH_FIELDS = {
            CrmSearchData.FieldToSearch.ADDRESS1_TELEPHONE1.getName(),
            CrmSearchData.FieldToSearch.ADDRESS1_TELEPHONE2.getName(),
            CrmSearchData.FieldToSearch.ADDRESS1_TELEPHONE3.getName(),
            CrmSearchData.FieldToSearch.ADDRESS2_TELEPHONE1.getName(),
            CrmSearchData.FieldToSearch.ADDRESS2_TELEPHONE2.getName(),
            CrmSearchData.FieldToSearch.ADDRESS2_TELEPHONE3.getName(),
            CrmSearchData.FieldToSearch.TELEPHONE1.getName(),
            CrmSearchData.FieldToSearch.TELEPHONE2.getName(),
            CrmSearchData.FieldToSearch.TELEPHONE3.getName(),
            CrmSearchData.FieldToSearch.FAX.getName(),
            CrmSearchData.FieldToSearch.ADDRESS1_FAX.getName(),
            CrmSearchData.FieldToSearch.ADDRESS2_FAX.getName(),
            CrmSearchData.FieldToSearch.NAME.getName()
    };

    @SerializedName("accountid")
    String id;
    @SerializedName("name")
    String name;
    @SerializedName("statecode")
    String stateCode;
    @SerializedName("telephone1")
    String phone;

    @Override
    public Map<String, String> toMap() {
        // Entries are put after the base map is built, so any base entry under the same key is
        // overwritten by these values.
        Map<String, String> map = super.toMap();
        map.put("accountid", id);
        // The account name is stored under the shared ATTRIBUTE_NAME_NAME key rather than "name",
        // the same key Contact uses for its full name.
        map.put(CrmSearchData.ATTRIBUTE_NAME_NAME, name);
        map.put("statecode", stateCode);
        map.put("telephone1", phone);
        return map;
    }
}
