/*
 * Declares the Retrofit endpoints for the CRM Web API. Each method returns a Call that sends one
 * HTTP request when executed, and Retrofit's converter turns the response body into the named
 * type. Paths resolve against the base URL of the Retrofit instance that creates this interface.
 */
package com.lanvora.crm.atracker.connection.rest;

import com.lanvora.crm.atracker.connection.rest.objects.ChangeState;
import com.lanvora.crm.atracker.connection.rest.objects.CrmEntity;
import com.lanvora.crm.atracker.connection.rest.objects.Organization;
import com.lanvora.crm.atracker.connection.rest.objects.WhoAmI;
import com.lanvora.crm.atracker.connection.rest.objects.search.Account;
import com.lanvora.crm.atracker.connection.rest.objects.search.Contact;
import com.lanvora.crm.atracker.connection.rest.objects.search.Lead;
import com.lanvora.crm.atracker.connection.rest.objects.search.SearchResponse;
import com.lanvora.crm.atracker.connection.rest.objects.search.SystemUser;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.PATCH;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Url;

public interface RestApi {
    /**
     * Prefixed to each fixed path, so every call except changeState targets this API version.
     */
    String API_VERSION = "/api/data/v9.0";

    /**
     * organizationId fills the parentheses, giving for example "/api/data/v9.0/organizations(ID)".
     * $select limits the returned fields, and Retrofit leaves out a query parameter whose value is
     * null.
     */
    @GET(API_VERSION + "/organizations({organizationId})")
    Call<Organization> getOrganization(@Path("organizationId") String organizationId,
                                       @Query("$select") String fields);

    @GET(API_VERSION + "/contacts")
    Call<SearchResponse<Contact>> searchContacts(@Query("$select") String fields,
                                                 @Query("$filter") String filter);

    @GET(API_VERSION + "/accounts")
    Call<SearchResponse<Account>> searchAccounts(@Query("$select") String fields,
                                                 @Query("$filter") String filter);

    @GET(API_VERSION + "/leads")
    Call<SearchResponse<Lead>> searchLeads(@Query("$select") String fields,
                                           @Query("$filter") String filter);

    @GET(API_VERSION + "/systemusers")
    Call<SearchResponse<SystemUser>> searchSystemUsers(@Query("$select") String fields,
                                                       @Query("$filter") String filter);


    /**
     * Has no fixed path: the caller passes the URL of the record whose state changes, so
     * API_VERSION is not added.
     */
    @PATCH
    Call<Void> changeState(@Url String url, @Body ChangeState state);

    /**
     * With Void, any response body is discarded, so success can be read only from the response
     * status.
     */
    @POST(API_VERSION + "/phonecalls")
    Call<Void> createCall(@Body CrmEntity entity);

    @GET(API_VERSION + "/WhoAmI")
    Call<WhoAmI> whoAmI();
}
