package com.lanvora.crm.atracker.connection.rest;

import com.lanvora.crm.atracker.connection.rest.auth.OAuth2;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.logging.HttpLoggingInterceptor;

public class NetworkModule {

    public static HttpLoggingInterceptor getLoggingInterceptor() {
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        // Level NONE keeps this interceptor from logging requests or responses, including auth
        // headers.
        logging.level(HttpLoggingInterceptor.Level.NONE);
        return logging;
    }

    public static okhttp3.Interceptor getAuthInterceptor() {
        // Refreshes the token before every request, then copies the current authorization headers
        // onto it.
        return chain -> {
            OAuth2.getInstance().refreshToken();
            // headers() replaces the request's whole header set with the authorization headers,
            // not just adding to it.
            Request request = chain.request().newBuilder()
                    .headers(OAuth2.getInstance().authorizationHeaders())
                    .build();
            return chain.proceed(request);
        };
    }
}
