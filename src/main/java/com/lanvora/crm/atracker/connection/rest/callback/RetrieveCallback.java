/*
 * Callback that hands a successful request's parsed result of type T to onSuccess.
 */
package com.lanvora.crm.atracker.connection.rest.callback;

public abstract class RetrieveCallback<T> extends DefaultCallback {
    public abstract void onSuccess(T object);
}
