/*
 * Two failure hooks for a REST request: an error status with its message, or a thrown exception.
 */
package com.lanvora.crm.atracker.connection.rest.callback;

public interface Callback {

    void onRequestError(int code, String message);

    void onUnhandledError(Throwable t);
}
