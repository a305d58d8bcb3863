package com.lanvora.crm.atracker.connection.rest;

import com.lanvora.crm.atracker.connection.rest.auth.OAuth2;

import okhttp3.Headers;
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
        // Refreshes the token before every request, then adds the current authorization headers
        // to it.
        return chain -> {
            OAuth2.getInstance().refreshToken();
            // The request keeps its own headers; one it already sets, such as its own Accept, is
            // not replaced.
            Headers authorization = OAuth2.getInstance().authorizationHeaders();
            Request.Builder request = chain.request().newBuilder();
            for (String name : authorization.names()) {
                if (chain.request().header(name) == null) {
                    request.header(name, authorization.get(name));
                }
            }
            return chain.proceed(request.build());
        };
    }
}
