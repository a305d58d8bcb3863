/*
 * Record types this code binds and searches, each pairing its logical name with the collection
 * path used in URLs and bindings.
 */
package com.lanvora.crm.atracker.connection.rest.objects;

public enum EntityType {
    CONTACT("contact", "/contacts"),
    ACCOUNT("account", "/accounts"),
    SYSTEM_USER("systemuser", "/systemusers"),
    LEAD("lead", "/leads");

    public final String entityName;
    public final String endpoint;

    EntityType(String entityName, String endpoint) {
        this.entityName = entityName;
        this.endpoint = endpoint;
    }

    /**
     * Matches by exact, case-sensitive name, so "Contact" and null both end at the fallback.
     */
    public static EntityType getByName(String name) {
        for (EntityType entityType : EntityType.values()) {
            if (entityType.entityName.equals(name)) {
                return entityType;
            }
        }
        // unknown names fall back to the system user type
        return SYSTEM_USER;
    }
}
