/*
 * Signs the app in to the CRM through the Microsoft login service and keeps the resulting tokens
 * in Preferences. A sign-in starts with authPostParams, which makes a fresh PKCE verifier and
 * returns the form body for the authorization page. The code from that page's redirect goes to
 * retrieveToken, which sends the same stored verifier, so the two must run in that order within
 * one process. saveCredentials and refreshToken write the token type, access token and refresh
 * token, which authorizationHeaders reads back on every call. logout wipes tokens and user
 * settings locally, then asks the server to end the session.
 */
package com.lanvora.crm.atracker.connection.rest.auth;

import android.util.Base64;

import com.lanvora.crm.atracker.connection.rest.NetworkModule;
import com.lanvora.crm.atracker.connection.rest.callback.LogoutCallback;
import com.lanvora.crm.atracker.connection.rest.objects.auth.AuthCredentials;
import com.lanvora.crm.atracker.db.manager.SyncDatabaseManager;
import com.lanvora.crm.atracker.logger.Logger;
import com.lanvora.crm.atracker.miscellaneous.Preferences;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import okhttp3.Headers;
import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public final class OAuth2 {

    private static final String BASE_URL = "https://login.microsoftonline.com";
    /**
     * The id of web application (Call Tracker) in Azure Active Directory.
     */
    private static final String CLIENT_ID = "YOUR_CLIENT_ID";
    /**
     * URL to where the service will redirect the user-agent after the resource owner
     * grants/denies permission.
     */
    private static final String REDIRECT_URI = "crmcalltracker://auth";
    /**
     * Asks for an authorization code, delivered as query parameters of the redirect to
     * REDIRECT_URI.
     */
    private static final String RESPONSE_TYPE = "code";
    private static final String RESPONSE_MODE = "query";
    /**
     * Grant types sent to the same token endpoint: one exchanges a code, the other a stored
     * refresh token.
     */
    private static final String GRANT_TYPE_CODE = "authorization_code";
    private static final String GRANT_TYPE_REFRESH_TOKEN = "refresh_token";

    private static final String ACCEPT_JSON = "application/json";
    private static final String HEADER_NAME_ACCEPT = "Accept";
    private static final String HEADER_NAME_AUTHORIZATION = "Authorization";

    private static final String PARAM_NAME_CLIENT_ID = "client_id";
    private static final String PARAM_NAME_CODE = "code";
    private static final String PARAM_NAME_CODE_VERIFIER = "code_verifier";
    private static final String PARAM_NAME_GRANT_TYPE = "grant_type";
    private static final String PARAM_NAME_POST_LOGOUT_REDIRECT_URI = "post_logout_redirect_uri";
    private static final String PARAM_NAME_REDIRECT_URI = "redirect_uri";
    private static final String PARAM_NAME_REFRESH_TOKEN = "refresh_token";
    private static final String PARAM_NAME_RESOURCE = "resource";
    private static final String PARAM_NAME_RESPONSE_MODE = "response_mode";
    private static final String PARAM_NAME_RESPONSE_TYPE = "response_type";
    private static final String PARAM_NAME_SCOPE = "scope";

    /**
     * Kept percent-encoded because they are pasted into AUTH_POST_PARAMS as is, and are sent
     * through form fields declared with encoded = true, which Retrofit does not escape again.
     */
    private static final String PERMISSION_USER_CRM_USER_ACCESS = "https%3A%2F%2Fadmin.services.crm.dynamics.com%2Fuser_impersonation";
    private static final String PERMISSION_USER_READ = "https%3A%2F%2Fgraph.microsoft.com%2Fuser.read";

    private static final String AUTH_PATH = "/common/oauth2/authorize";
    /**
     * Built once as the fixed part of the form body; the scope joins openid and the two
     * permissions with "%20", so the values must stay percent-encoded.
     */
    private static final String AUTH_POST_PARAMS = PARAM_NAME_CLIENT_ID + "=" + CLIENT_ID + "&"
            + PARAM_NAME_RESPONSE_TYPE + "=" + RESPONSE_TYPE + "&"
            + PARAM_NAME_REDIRECT_URI + "=" + REDIRECT_URI + "&"
            + PARAM_NAME_RESPONSE_MODE + "=" + RESPONSE_MODE + "&"
            + PARAM_NAME_SCOPE + "=" + "openid%20"
            + PERMISSION_USER_READ + "%20"
            + PERMISSION_USER_CRM_USER_ACCESS;

    /**
     * Query parameter names and error values a caller can match against the redirect URI: a code
     * on success, otherwise an error with a description.
     */
    public static final String QUERY_PARAM_NAME_CODE = "code";

    public static final String QUERY_PARAM_NAME_ERROR = "error";
    public static final String QUERY_PARAM_VALUE_ACCESS_DENIED = "access_denied";
    public static final String QUERY_PARAM_VALUE_TEMPORARY_UNAVAILABLE = "temporarily_unavailable";
    public static final String QUERY_PARAM_VALUE_SERVER_ERROR = "server_error";
    public static final String QUERY_PARAM_NAME_ERROR_DESCRIPTION = "error_description";

    private final AuthApiClient authApi;

    /**
     * The PKCE code verifier of the sign-in page last opened; the code from its redirect is
     * exchanged with it.
     */
    private static String codeVerifier;

    /**
     * Weak so a pending logout request does not keep the caller alive; if the caller has been
     * collected by the time the request ends, no one is notified.
     */
    private volatile WeakReference<LogoutCallback> weakLogoutCallback;

    /**
     * Volatile so the double-checked locking in getInstance never hands out a reference before the
     * constructor's writes are visible to other threads.
     */
    private static volatile OAuth2 instance;

    /**
     * Logs traffic through the shared interceptor from NetworkModule and parses JSON replies with
     * Gson.
     */
    private OAuth2() {
        authApi = new Retrofit.Builder()
                .client(new OkHttpClient.Builder().addInterceptor(NetworkModule.getLoggingInterceptor()).build())
                .baseUrl(BASE_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(AuthApiClient.class);
    }

    /**
     * The outer check skips locking once the instance exists; the inner one stops two threads that
     * both saw null from each building a client.
     */
    public static OAuth2 getInstance() {
        if (instance == null) {
            synchronized (OAuth2.class) {
                if (instance == null) {
                    instance = new OAuth2();
                }
            }
        }
        return instance;
    }

    /**
     * Starts a sign-in with a new PKCE code verifier, whose S256 challenge is sent with the
     * parameters. Encodes with the platform default charset; the string is ASCII, so the bytes
     * match under any ASCII-compatible charset.
     */
    public static byte[] authPostParams() {
        // 32 random bytes encode to 43 base64url characters without padding, the shortest verifier
        // length PKCE allows.
        byte[] random = new byte[32];
        new SecureRandom().nextBytes(random);
        // Stored before hashing so retrieveToken can send it later; each call replaces it, so only
        // the code from the newest sign-in page matches.
        codeVerifier = Base64.encodeToString(random, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        try {
            // The S256 challenge is the base64url form of the SHA-256 digest of the verifier; the
            // 32-byte digest also gives 43 characters.
            byte[] challenge = MessageDigest.getInstance("SHA-256").digest(codeVerifier.getBytes());
            return (AUTH_POST_PARAMS + "&code_challenge_method=S256&code_challenge="
                    + Base64.encodeToString(challenge, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP)).getBytes();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this is not expected; wrapping it keeps
            // the method free of checked exceptions.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Read from Preferences on each call, so a request built after a refresh carries the new
     * token.
     */
    public Headers authorizationHeaders() {
        return new Headers.Builder()
                .add(HEADER_NAME_AUTHORIZATION, authorizationHeaderValue())
                .add(HEADER_NAME_ACCEPT, ACCEPT_JSON)
                .build();
    }

    /**
     * Returns the call without running it; the code is paired with the verifier from the last
     * authPostParams, which is null if that has not run in this process.
     */
    public Call<AuthCredentials> retrieveToken(String code) {
        return authApi.retrieveToken(CLIENT_ID, REDIRECT_URI, GRANT_TYPE_CODE, PERMISSION_USER_CRM_USER_ACCESS, code, codeVerifier);
    }

    /**
     * Runs the request on the calling thread, so it must not be called on the Android main thread;
     * synchronized so concurrent refreshes run one after another. Any failure only logs and leaves
     * the stored tokens as they were, and nothing tells the caller which outcome happened.
     */
    public synchronized void refreshToken() {
        String crmUrl = Preferences.getUrl();
        String refreshToken = Preferences.getRefreshToken();

        Response<AuthCredentials> response;
        try {
            // Sends the same client, redirect and scope as the code exchange, plus the stored CRM
            // URL as the resource.
            response = authApi.refreshToken(CLIENT_ID, REDIRECT_URI, GRANT_TYPE_REFRESH_TOKEN,
                    PERMISSION_USER_CRM_USER_ACCESS, refreshToken, crmUrl).execute();
            AuthCredentials body = response.body();
            // A successful status with an empty body counts as a failure, so nothing partial is
            // saved.
            if (response.isSuccessful() && body != null) {
                saveCredentials(body);
            } else {
                Logger.logTraceMessage("Error while refreshing a token. Keep on using the old token");
            }
        } catch (IOException e) {
            // keep on using the old access token
            Logger.logTraceMessage(e, "Error while refreshing a token. Keep on using the old token");
        }
    }

    /**
     * Overwrites all three stored values with the response's fields as given, including the
     * refresh token.
     */
    public void saveCredentials(AuthCredentials credentials) {
        Preferences.saveAccessTokenType(credentials.tokenType);
        Preferences.saveAccessToken(credentials.accessToken);
        Preferences.saveRefreshToken(credentials.refreshToken);
    }

    /**
     * Local sign-out happens first and does not wait for the server: tokens, the user's activities
     * and user settings are cleared before the request is sent, so a failed request still leaves
     * the app signed out.
     */
    public synchronized void logout(final LogoutCallback callback) {
        weakLogoutCallback = new WeakReference<>(callback);
        Preferences.clearAccessTokenType();
        Preferences.clearAccessToken();
        Preferences.clearRefreshToken();
        // Must come before setCurrentUserId(-1), since it reads the current user id to choose
        // which activities to clean.
        new SyncDatabaseManager().cleanActivitiesTable(Preferences.getCurrentUserId());
        
        Preferences.clearUrl();
        Preferences.setCurrentUserId(-1);
        Preferences.setConnectionState(Preferences.ConnectionState.NONE);

        Preferences.clearUserId();
        Preferences.clearOrganizationId();
        Preferences.clearOrganizationName();
        // Sent asynchronously; both outcomes call onFinished, so the caller hears back once either
        // way.
        authApi.logout(redirectionUrl()).enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                if (response.isSuccessful()) {
                    Logger.logTraceMessage("User successfully logged out");
                } else {
                    Logger.logTraceMessage("User logged out with code : " + response.code() + " message : " + response.message());
                }
                // Empty if the caller was collected while the request was pending, in which case
                // nothing is called.
                LogoutCallback logoutCallback = weakLogoutCallback.get();
                if (logoutCallback != null) {
                    logoutCallback.onFinished();
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                Logger.logApplicationException(t, "User logged out with an exception");
                LogoutCallback logoutCallback = weakLogoutCallback.get();
                if (logoutCallback != null) {
                    logoutCallback.onFinished();
                }
            }
        });
    }

    /**
     * Token type, a space, then the token: type Bearer and token abc123 give "Bearer abc123".
     */
    private String authorizationHeaderValue() {
        return Preferences.getAccessTokenType() + " " + Preferences.getAccessToken();
    }

    /**
     * Absolute address of the authorization page; unlike the token and logout calls, it is not
     * reached through Retrofit.
     */
    public static String authEndpoint() {
        return BASE_URL + AUTH_PATH;
    }

    /**
     * The same URI is sent as redirect_uri in the sign-in and both token requests, and as the
     * post-logout target.
     */
    public static String redirectionUrl() {
        return REDIRECT_URI;
    }

    /**
     * Every form field is declared encoded = true, so values go out exactly as passed; only the
     * logout query is escaped by Retrofit.
     */
    interface AuthApiClient {

        @FormUrlEncoded
        @POST("/common/oauth2/token")
        Call<AuthCredentials> retrieveToken(@Field(value = PARAM_NAME_CLIENT_ID, encoded = true) String clientId,
                                            @Field(value = PARAM_NAME_REDIRECT_URI, encoded = true) String redirectUri,
                                            @Field(value = PARAM_NAME_GRANT_TYPE, encoded = true) String grantType,
                                            @Field(value = PARAM_NAME_SCOPE, encoded = true) String scope,
                                            @Field(value = PARAM_NAME_CODE, encoded = true) String code,
                                            @Field(value = PARAM_NAME_CODE_VERIFIER, encoded = true) String codeVerifier);

        /**
         * Same endpoint as retrieveToken; the refresh grant swaps code and code_verifier for
         * refresh_token and resource.
         */
        @FormUrlEncoded
        @POST("/common/oauth2/token")
        Call<AuthCredentials> refreshToken(@Field(value = PARAM_NAME_CLIENT_ID, encoded = true) String clientId,
                                           @Field(value = PARAM_NAME_REDIRECT_URI, encoded = true) String redirectUri,
                                           @Field(value = PARAM_NAME_GRANT_TYPE, encoded = true) String grantType,
                                           @Field(value = PARAM_NAME_SCOPE, encoded = true) String scope,
                                           @Field(value = PARAM_NAME_REFRESH_TOKEN, encoded = true) String refreshToken,
                                           @Field(value = PARAM_NAME_RESOURCE, encoded = true) String resource);

        /**
         * Relative path, resolved against the base host since BASE_URL has no path of its own.
         */
        @GET("common/oauth2/v2.0/logout")
        Call<Void> logout(@Query(PARAM_NAME_POST_LOGOUT_REDIRECT_URI) String redirectUri);
    }
}
