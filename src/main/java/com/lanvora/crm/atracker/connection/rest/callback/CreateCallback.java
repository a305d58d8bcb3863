/*
 * Callback for a create request, adding a success hook that carries no result.
 */
package com.lanvora.crm.atracker.connection.rest.callback;

public abstract class CreateCallback extends DefaultCallback {
    public abstract void onSuccess();
}
