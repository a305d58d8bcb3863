package com.lanvora.crm.atracker.connection.rest.objects.search;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Response containing multiple entity objects
 *
 * @param <T> Entity type
 */
public class SearchResponse<T> {

    /**
     * Stays null when the JSON has no "value" member, so check for null before iterating.
     */
    @SerializedName("value")
    public List<T> value;
}
