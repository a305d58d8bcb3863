/*
 * Request body that sets ownerid to the user id stored in Preferences; toMe builds it.
 */
package com.lanvora.crm.atracker.connection.rest.objects;

import com.lanvora.crm.atracker.miscellaneous.Preferences;
import com.google.gson.annotations.SerializedName;

@SuppressWarnings( value = "unused")
public class Assign {

    @SerializedName("ownerid")
    String newOwnerId;

    public static Assign toMe() {
        Assign assign = new Assign();
        assign.newOwnerId = Preferences.getUserId();
        return assign;
    }
}
