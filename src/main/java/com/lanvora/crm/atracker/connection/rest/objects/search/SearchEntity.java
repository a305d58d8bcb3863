package com.lanvora.crm.atracker.connection.rest.objects.search;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of the Web API search rows. Their ids come as bare GUIDs, so the map marks them to be
 * used as they are.
 */
public abstract class SearchEntity {

    /**
     * Builds a new map on every call, so callers may add entries to it freely.
     */
    public Map<String, String> toMap() {
        Map<String, String> map = new HashMap<>();
        map.put("id_immutable", "true");
        return map;
    }
}
