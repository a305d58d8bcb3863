package com.lanvora.crm.atracker.connection.rest.objects.auth;

import com.google.gson.annotations.SerializedName;

/**
 * Token endpoint answer; only the fields the app stores are read.
 */
public class AuthCredentials {

    /**
     * Each field's JSON key comes from its annotation, so the Java field names can change freely.
     */
    @SerializedName("token_type")
    public String tokenType;
    @SerializedName("access_token")
    public String accessToken;
    @SerializedName("refresh_token")
    public String refreshToken;
}
