package com.lanvora.crm.atracker.data;

/**
 * A CRM record (contact, lead, account or system user) picked as a participant.
 */
public class CrmEntityInfo {
    private String id;
    private String type;
    private String name;

    public CrmEntityInfo() {
    }

    /**
     * Takes its arguments in id, type, name order; the empty constructor leaves all three null.
     */
    public CrmEntityInfo(String id, String type, String name) {
        this.id = id;
        this.type = type;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
