/*
 * Outcomes a sign-in flow reports: success, a retrieved token, and one method for each distinct
 * kind of failure.
 */
package com.lanvora.crm.atracker.connection.rest.callback;

public interface AuthCallback {

    void onAccessDenied();

    void onUserDoesNotBelongToOrgError();

    void onSuccess();

    void onTokenRetrieved();

    void onOrgDoesNotExistError();

    void onServerUnavailable();

    void onUnhandledError();

    void onRedirectedUrlDoesNotContainCode();
}
