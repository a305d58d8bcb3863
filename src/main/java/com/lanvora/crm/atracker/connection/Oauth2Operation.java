/*
 * Drives an OAuth2 sign-in in two stages. retrieveToken parses the redirect URL, exchanges its
 * authorization code for credentials and saves them. requestWhoAmI then fetches the current user
 * and, from its organization id, the organization, storing both in Preferences. Each outcome is
 * logged and forwarded to a weakly held AuthCallback; startAuth marks the connection as in
 * progress and onAuthSuccess marks it successful. The user is kept in mWhoAmI because saving the
 * organization reads it, so the organization step runs only from the user callback's success.
 */
package com.lanvora.crm.atracker.connection;

import android.net.Uri;

import com.lanvora.crm.atracker.connection.rest.RestApiClient;
import com.lanvora.crm.atracker.connection.rest.auth.OAuth2;
import com.lanvora.crm.atracker.connection.rest.callback.AuthCallback;
import com.lanvora.crm.atracker.connection.rest.callback.RetrieveCallback;
import com.lanvora.crm.atracker.connection.rest.objects.Organization;
import com.lanvora.crm.atracker.connection.rest.objects.WhoAmI;
import com.lanvora.crm.atracker.connection.rest.objects.auth.AuthCredentials;
import com.lanvora.crm.atracker.db.manager.SyncDatabaseManager;
import com.lanvora.crm.atracker.logger.Logger;
import com.lanvora.crm.atracker.miscellaneous.Preferences;
import com.lanvora.crm.atracker.miscellaneous.StringUtils;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.UnknownHostException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class Oauth2Operation {

    /**
     * Held weakly so this operation does not keep the listener alive; once the listener is cleared
     * or was never set, every notification below is skipped, while logging and Preferences writes
     * still happen.
     */
    private WeakReference<AuthCallback> mWeakAuthCallback;

    /**
     * Set by saveUser and read by saveOrganization; it stays null until a who-am-I request has
     * succeeded.
     */
    private WhoAmI mWhoAmI;

    private final SyncDatabaseManager syncDatabaseManager = new SyncDatabaseManager();

    public void setCallback(AuthCallback callback) {
        mWeakAuthCallback = new WeakReference<>(callback);
    }

    /**
     * True for any URL that begins with the configured redirection URL, so a URL with extra path
     * or query text after it also matches.
     */
    public boolean isOAuth2Successful(String url) {
        return url.startsWith(OAuth2.redirectionUrl());
    }

    public void startAuth() {
        Preferences.setConnectionState(Preferences.ConnectionState.PROGRESS);
    }

    /**
     * The checks run in order: an error parameter wins even if a code is also present, then a
     * missing or empty code stops the flow, and only then is the token request sent
     * asynchronously.
     */
    public void retrieveToken(String redirectedUrl) {
        Uri redirectedUri = Uri.parse(redirectedUrl);
        if (redirectedUri.getQueryParameterNames().contains(OAuth2.QUERY_PARAM_NAME_ERROR)) {
            onRedirectUrlHasError(redirectedUri.getQueryParameter(OAuth2.QUERY_PARAM_NAME_ERROR),
                    redirectedUri.getQueryParameter(OAuth2.QUERY_PARAM_NAME_ERROR_DESCRIPTION));
            return;
        }

        String authCode = redirectedUri.getQueryParameter(OAuth2.QUERY_PARAM_NAME_CODE);
        if (StringUtils.isNullOrEmpty(authCode)) {
            Logger.logMessage("Auth code is empty");
            onRedirectedUrlDoesNotContainCode(redirectedUrl);
            return;
        }

        Call<AuthCredentials> tokenCall = OAuth2.getInstance().retrieveToken(authCode);
        tokenCall.enqueue(new Callback<AuthCredentials>() {
            @Override
            public void onResponse(Call<AuthCredentials> call, Response<AuthCredentials> response) {
                AuthCredentials responseCredentials = response.body();
                // A successful status with an empty body is not accepted; for example, a 200 with
                // a null body falls through to handleErrorCode(200), which reports an unknown
                // error.
                if (response.isSuccessful() && responseCredentials != null) {
                    OAuth2.getInstance().saveCredentials(responseCredentials);
                    onTokenRetrieved();
                } else {
                    // Token failures share the mapping used for the later requests, so a 403 or
                    // 404 here also clears the stored URL.
                    handleErrorCode(response.code());
                }
            }

            @Override
            public void onFailure(Call<AuthCredentials> call, Throwable t) {
                // Transport failures, such as an unresolvable host, arrive here instead of in
                // onResponse.
                onUnknownError(t);
            }
        });
    }

    /**
     * Starts the chain of who-am-I, then organization, then onAuthSuccess; the client is told of
     * the organization URL change before the first request is made.
     */
    public void requestWhoAmI() {
        RestApiClient.getInstance().orgUrlChanged();
        RestApiClient.getInstance().whoAmI(mUserCallback);
    }

    /**
     * Field initializers run at construction, so this callback exists before requestWhoAmI can use
     * it; on success it saves the user before asking for the organization, so mWhoAmI is set by
     * the time that answer arrives.
     */
    private RetrieveCallback<WhoAmI> mUserCallback = new RetrieveCallback<WhoAmI>() {
        @Override
        public void onSuccess(WhoAmI whoAmIResponse) {
            saveUser(whoAmIResponse);
            requestOrganizationInfo(whoAmIResponse.organizationId);
        }

        @Override
        public void onRequestError(int errorCode, String message) {
            super.onRequestError(errorCode, message);
            handleErrorCode(errorCode);
        }

        @Override
        public void onUnhandledError(Throwable error) {
            super.onUnhandledError(error);
            onUnknownError(error);
        }
    };

    private void requestOrganizationInfo(String organizationId) {
        RestApiClient.getInstance().getOrganization(organizationId, mOrgCallback);
    }

    /**
     * Only this step's success sets the connection state to SUCCESS; its errors take the same
     * routes as those of the user request.
     */
    private RetrieveCallback<Organization> mOrgCallback = new RetrieveCallback<Organization>() {
        @Override
        public void onSuccess(Organization organization) {
            saveOrganization(organization);
            onAuthSuccess();
        }

        @Override
        public void onRequestError(int errorCode, String message) {
            super.onRequestError(errorCode, message);
            handleErrorCode(errorCode);
        }

        @Override
        public void onUnhandledError(Throwable error) {
            super.onUnhandledError(error);
            onUnknownError(error);
        }
    };

    private void saveUser (WhoAmI whoAmI) {
        mWhoAmI = whoAmI;
        Preferences.saveUserId(whoAmI.id);
    }

    private void saveOrganization(Organization organization) {
        Preferences.saveOrganizationId(organization.id);
        Preferences.setOrganizationName(organization.name);
        // The stored current user id is whatever the sync database manager returns for the
        // who-am-I id together with the organization id and name.
        Preferences.setCurrentUserId(syncDatabaseManager.getUserId(
                mWhoAmI.id, organization.id, organization.name));
    }

    /**
     * Maps HTTP status codes: 403 goes to user-not-in-organization and 404 to
     * organization-does-not-exist, and both clear the saved URL. Any other code, for example 500,
     * becomes an exception with the message "Response finishes with error code : 500" and is
     * reported as unhandled.
     */
    private void handleErrorCode(int errorCode) {
        switch (errorCode) {
            case HttpURLConnection.HTTP_FORBIDDEN:
                onUserDoesNotBelongToOrg();
                break;
            case HttpURLConnection.HTTP_NOT_FOUND:
                onOrgDoesNoExist();
                break;
            default:
                onUnknownError(new Exception("Response finishes with error code : " + errorCode));
                break;
        }
    }

    private void onTokenRetrieved() {
        Logger.logMessage("Access token retrieved");
        // The referent is read once into a local, so it cannot be cleared between the null check
        // and the call; each notifier below repeats this pattern.
        AuthCallback callback = mWeakAuthCallback != null ? mWeakAuthCallback.get() : null;
        if (callback != null) callback.onTokenRetrieved();
    }

    private void onRedirectUrlHasError(String error, String errorDescription) {
        Logger.logMessage("Redirected url contains error: " + error + ", message: " + errorDescription);
        AuthCallback callback = mWeakAuthCallback != null ? mWeakAuthCallback.get() : null;
        // With no listener the error is only logged.
        if (callback == null) return;

        // The access-denied value maps to onAccessDenied, the temporarily-unavailable and
        // server-error values both map to onServerUnavailable, and any other value maps to
        // onUnhandledError.
        switch (error) {
            case OAuth2.QUERY_PARAM_VALUE_ACCESS_DENIED:
                callback.onAccessDenied();
                break;
            case OAuth2.QUERY_PARAM_VALUE_TEMPORARY_UNAVAILABLE:
            case OAuth2.QUERY_PARAM_VALUE_SERVER_ERROR:
                callback.onServerUnavailable();
                break;
            default:
                callback.onUnhandledError();
                break;
        }
    }

    private void onRedirectedUrlDoesNotContainCode(String url) {
        Logger.logMessage("Redirected url does not contain code. Url is : " + url);
        AuthCallback callback = mWeakAuthCallback != null ? mWeakAuthCallback.get() : null;
        if (callback != null) callback.onRedirectedUrlDoesNotContainCode();
    }

    private void onUserDoesNotBelongToOrg() {
        Logger.logMessage("The user does not belong to the org");
        Preferences.clearUrl();
        AuthCallback callback = mWeakAuthCallback != null ? mWeakAuthCallback.get() : null;
        if (callback != null) callback.onUserDoesNotBelongToOrgError();
    }

    private void onOrgDoesNoExist() {
        Logger.logMessage("The org does not exist");
        Preferences.clearUrl();
        AuthCallback callback = mWeakAuthCallback != null ? mWeakAuthCallback.get() : null;
        if (callback != null) callback.onOrgDoesNotExistError();
    }

    private void onUnknownError(Throwable error) {
        Logger.logMessage("Unknown error is caught : " + error.getMessage());
        AuthCallback callback = mWeakAuthCallback != null ? mWeakAuthCallback.get() : null;
        if (callback == null) return;

        // An unresolvable host is reported as a missing organization, but unlike the 404 path the
        // saved URL is kept.
        if (error instanceof UnknownHostException) callback.onOrgDoesNotExistError();
        else callback.onUnhandledError();
    }

    private void onAuthSuccess() {
        Logger.logMessage("Successful authorization");
        // Reached only after both the user and the organization have been saved.
        Preferences.setConnectionState(Preferences.ConnectionState.SUCCESS);
        AuthCallback callback = mWeakAuthCallback != null ? mWeakAuthCallback.get() : null;
        if (callback != null) callback.onSuccess();
    }
}
