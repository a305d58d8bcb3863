/*
 * Notified once a sign-out request ends, whether it succeeded or failed.
 */
package com.lanvora.crm.atracker.connection.rest.callback;

public interface LogoutCallback {

    void onFinished();
}
