/*
 * Search callback whose result groups records by entity type, each record a string-to-string map,
 * with extra hooks for an empty result and a partial one.
 */
package com.lanvora.crm.atracker.connection.rest.callback;

import com.lanvora.crm.atracker.connection.rest.objects.EntityType;

import java.util.List;
import java.util.Map;

public abstract class SearchCallback extends RetrieveCallback<Map<EntityType, List<Map<String, String>>>> {

    public abstract void onNothingFound();

    public abstract void onPartialSuccess(Map<EntityType, List<Map<String, String>>> retrievedEntities);
}
