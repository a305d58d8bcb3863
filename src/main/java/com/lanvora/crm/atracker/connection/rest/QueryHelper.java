/*
 * Joins OData contains() clauses into one filter string for the same search text.
 */
package com.lanvora.crm.atracker.connection.rest;

import java.util.Locale;

public class QueryHelper {

    private static final String CONTAINS_FILTER = "contains(%s,'%s')";

    private static final String OR = " or ";

    /**
     * For {"fullname","city"} and "O'Neil" the result is "contains(fullname,'O''Neil') or
     * contains(city,'O''Neil')". No parameters give "", and a null query is formatted as the text
     * null.
     */
    public static String createFilerQuery(String[] parameters, String query) {
        // OData string literals escape a single quote by doubling it
        String escapedQuery = query == null ? null : query.replace("'", "''");
        StringBuilder filterQuery = new StringBuilder();
        for (int i = 0; i < parameters.length; i++) {
            filterQuery.append(String.format(Locale.US, CONTAINS_FILTER, parameters[i], escapedQuery));
            if (i != parameters.length - 1) {
                filterQuery.append(OR);
            }
        }
        return filterQuery.toString();
    }
}
