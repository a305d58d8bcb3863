/*
 * Request body whose statecode is COMPLETED; Gson writes the enum by its SerializedName, so the
 * body carries "1".
 */
package com.lanvora.crm.atracker.connection.rest.objects;

import com.google.gson.annotations.SerializedName;

@SuppressWarnings("unused")
public class ChangeState {

    @SerializedName("statecode")
    CrmEntity.State newState;

    public static ChangeState toCompleted() {
        ChangeState state = new ChangeState();
        state.newState = CrmEntity.State.COMPLETED;
        return state;
    }
}
