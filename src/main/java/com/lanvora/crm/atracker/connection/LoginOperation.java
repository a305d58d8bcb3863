/*
 * Logs in to CRM along one of three paths chosen by isCrmOnline and useStoredOrganization. On
 * premise without a stored organization, it tries one or more auth types in turn until one returns
 * organizations. On premise with a stored organization, it fetches either ADFS credentials or a
 * CRM ticket. Online, it looks up the location and STS endpoint, gets a security token
 * (registering the device first unless the type is Office365), and optionally lists organizations.
 * Sub-operation results land in crmTicket, officeCredentials and adfsCredentials, read through the
 * getters after execute, while errorMessage, statusCode, response and the certificate flag are
 * shared inherited state.
 */
package com.lanvora.crm.atracker.connection;

import android.content.Context;
import android.text.TextUtils;

import com.lanvora.crm.atracker.R;
import com.lanvora.crm.atracker.connection.auth.AdfsCredentials;
import com.lanvora.crm.atracker.connection.auth.AuthType;
import com.lanvora.crm.atracker.connection.auth.OfficeCredentials;
import com.lanvora.crm.atracker.connection.crm2013.RetrieveOrganizationsCrm2013Operation;
import com.lanvora.crm.atracker.connection.crm2013.RetrieveSecurityTokenOperation;
import com.lanvora.crm.atracker.connection.crmSts.RetrieveEnpointOperation;
import com.lanvora.crm.atracker.connection.crmSts.RetrieveLocationOperation;
import com.lanvora.crm.atracker.connection.crmSts.RetrieveSecurityTokenWLIDOperation;
import com.lanvora.crm.atracker.connection.onpremise.RetrieveCrmTicketOnPremiseOperation;
import com.lanvora.crm.atracker.connection.onpremise.RetrieveOrganizationsOnPremiseOperation;
import com.lanvora.crm.atracker.connection.onpremise.RetrieveSecurityTokenAdfsOperation;
import com.lanvora.crm.atracker.data.DeviceCredentials;
import com.lanvora.crm.atracker.data.OrganizationInfo;
import com.lanvora.crm.atracker.listener.OrganizationsListener;
import com.lanvora.crm.atracker.logger.Logger;
import com.lanvora.crm.atracker.miscellaneous.HostAddressUtils;
import com.lanvora.crm.atracker.miscellaneous.Preferences;

import org.apache.http.HttpStatus;

import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Implementation of login to Crm Online or CRM On Premise
 */
public class LoginOperation extends BaseOperation {
    /**
     * Notified with the organization list only on the paths that fetch organizations; may be null.
     */
    private OrganizationsListener organizationsListener;
    private String addressHost;
    private String userName;
    private String password;
    /**
     * Selects the online branch or the on-premise branch of execute.
     */
    private boolean isCrmOnline;
    /**
     * When true, no organization list is fetched; on premise it switches to ticket or ADFS token
     * retrieval for the organization name kept in Preferences.
     */
    private boolean useStoredOrganization;
    /**
     * IMPORTANT: Only for CRM Online!
     */
    private OfficeCredentials officeCredentials;
    /**
     * IMPORTANT: Only for CRM On premise!
     */
    private String crmTicket;
    /**
     * IMPORTANT: Only for Crm On premise with Adfs authentication!
     */
    private AdfsCredentials adfsCredentials;
    /**
     * Checked only after each on-premise organization attempt; null disables that cancellation
     * check.
     */
    private Thread thread;

    /**
     * Constructor for CRM Online or CRM on premise.
     *
     * @param addressHost           - URL to CRM server
     * @param authType              - authentication type
     * @param userName              - username
     * @param password              - password
     * @param isCrmOnline           - checks if this is Crm Online or Crm On Premise
     * @param useStoredOrganization - if this flag is set organization will be retrieved from properties
     * @param organizationsListener - organizations listener
     */
    public LoginOperation(String addressHost, AuthType authType, String userName, String password, boolean isCrmOnline,
                          boolean useStoredOrganization, OrganizationsListener organizationsListener) {
        // Values are stored as given, with no checks; authType is also changed later by execute.
        this.addressHost = addressHost;
        this.authType = authType;
        this.userName = userName;
        this.password = password;
        this.isCrmOnline = isCrmOnline;
        this.useStoredOrganization = useStoredOrganization;
        this.organizationsListener = organizationsListener;
    }

    /**
     * Constructor for CRM Online or CRM on premise.
     *
     * @param addressHost           - URL to CRM server
     * @param authType              - authentication type
     * @param userName              - username
     * @param password              - password
     * @param isCrmOnline           - checks if this is Crm Online or Crm On Premise
     * @param useStoredOrganization - if this flag is set organization will be retrieved from properties
     * @param organizationsListener - organizations listener
     * @param thread                - thread whose interruption stops the login
     */
    public LoginOperation(String addressHost, AuthType authType, String userName, String password, boolean isCrmOnline,
                          boolean useStoredOrganization, OrganizationsListener organizationsListener, Thread thread) {
        // Delegates all other fields to the seven-argument constructor, then adds the cancellation
        // thread.
        this(addressHost, authType, userName, password, isCrmOnline, useStoredOrganization, organizationsListener);
        this.thread = thread;
    }

    /**
     * execute below drives the sub-operations itself, so this operation builds no request body of
     * its own.
     */
    @Override
    protected String getServerRequest() {
        return null;
    }

    @Override
    protected String getServerUrl() {
        return Preferences.getCrmServiceUrl();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean execute(Context context) {
        // Only host, auth type and user name are traced; the password is not written to the log.
        Logger.logTraceMessage("Login to CRM " + (isCrmOnline ? "online" : "on premise") + (useStoredOrganization ? "" : " to get organizations list") + " with addressHost=" + addressHost + ", authType=" + authType + ", userName=" + userName);
        // Must be set first, because getRetrieveEnpointOperation,
        // executeOnPremiseRetrieveOrganizations and executeAdfsRetrieveSecurityToken read this
        // field rather than taking a parameter.
        this.context = context;

        OrganizationInfo[] organizationInfos;
        if (!isCrmOnline) {
            if (!useStoredOrganization) {
                // A known auth type is tried alone; UNDEFINED expands to ADFS, NTLM, SPLA, AD,
                // tried in that order.
                AuthType[] authTypes = new AuthType[]{authType};
                if (authType == AuthType.UNDEFINED) {
                    // all possible authentications
                    authTypes = new AuthType[]{AuthType.ADFS, AuthType.NTLM, AuthType.SPLA, AuthType.AD};
                }
                // Needed for definite assignment; authTypes is never empty, so the loop always
                // runs at least once.
                organizationInfos = null;
                for (AuthType authType : authTypes) {
                    // The field is overwritten because executeOnPremiseRetrieveOrganizations reads
                    // this.authType, so after a break the field holds the type that succeeded.
                    this.authType = authType;
                    // Clears the message left by the previous attempt, so only the latest
                    // attempt's failure is reported.
                    errorMessage = null;
                    organizationInfos = executeOnPremiseRetrieveOrganizations();
                    // if the operation was terminated
                    if (thread != null && thread.isInterrupted()) {
                        return false;
                    }

                    if (organizationInfos != null) {
                        break;
                    }
                    Logger.logMessage("Cannot login: addressHost=" + addressHost + ", authType=" + authType + ", errorMessage=" + errorMessage);
                    // An untrusted certificate ends the loop at once instead of going on to the
                    // remaining auth types.
                    if (isUntrustedCertificateIssue) {
                        return false; //if we have untrusted certificate we need to take this step fore stop loop.
                    }
                }

                // A failure recorded by the last attempt tried is returned with that attempt's
                // errorMessage.
                if (hasError()) {
                    return false;
                }

                // Also reached when the server answers successfully but with an empty array.
                if (organizationInfos == null || organizationInfos.length == 0) {
                    errorMessage = context.getString(R.string.connection_cannot_get_organizations);
                    Logger.logMessage(errorMessage);
                    return false;
                }

                // authType here is the field, i.e. the type that produced the list.
                Logger.logMessage("LoginOperation.execute: Received " + organizationInfos.length + " organizations using " + authType);
                if (organizationsListener != null) {
                    organizationsListener.onNewOrganizations(organizationInfos);
                }

                Logger.logTraceMessage("Retrieving on-premise organizations completed successfully.");
                return true;
            } else {
                // ADFS with a stored organization only needs ADFS credentials; no CRM ticket is
                // requested.
                if (authType == AuthType.ADFS) {
                    return executeAdfsRetrieveSecurityToken();
                }
                String organizationName = Preferences.getOrganizationName();
                RetrieveCrmTicketOnPremiseOperation operation = new RetrieveCrmTicketOnPremiseOperation(addressHost, organizationName);
                if (!operation.execute(context)) {
                    String response = operation.getResponse();
                    Logger.logMessage("Retrieving CRM ticket for CRM on-premise failed with response: " + response);

                    // A null response means there is no server text to inspect, so the
                    // sub-operation's own error message is shown.
                    if (response == null) {
                        Logger.logMessage("Retrieving CRM ticket for CRM on-premise failed with error message: " + operation.getErrorMessage());
                        errorMessage = context.getString(R.string.connection_could_not_retreive_ticket, operation.getErrorMessage());
                        Logger.logMessage(errorMessage);
                        return false;
                    }

                    if (response.contains("User Was Not Found")) {
                        errorMessage = context.getString(R.string.connection_user_not_found_in_crm, userName);
                        Logger.logMessage(errorMessage);
                        return false;
                    }

                    // DOTALL lets the match span line breaks, so a multi-line fault containing
                    // "Organization With Name = Sales Does Not Exist" matches the whole response.
                    Pattern pattern = Pattern.compile("(.){0,}Organization With Name = (.){0,} Does Not Exist(.|\\s){0,}", Pattern.DOTALL);
                    Matcher matcher = pattern.matcher(response);
                    if (matcher.matches()) {
                        errorMessage = context.getString(R.string.connection_organization_not_exist, organizationName);
                        Logger.logMessage(errorMessage);
                        return false;
                    }

                    if (response.contains("Organization state is invalid")) {
                        errorMessage = context.getString(R.string.connection_organization_state_invalid, organizationName);
                        Logger.logMessage(errorMessage);
                        return false;
                    }

                    // Fallback when the response matches none of the known fault texts.
                    errorMessage = context.getString(R.string.connection_could_not_retreive_ticket, operation.getErrorMessage());
                    Logger.logMessage(errorMessage);
                    return false;
                }

                // On success execution falls through to the final log and returns true; the caller
                // reads the ticket via getCrmTicket.
                crmTicket = operation.getCrmTicket();
            }
            // Crm Online
        } else {
            // retrieving location
            Logger.logTraceMessage("Retrieving location...");
            // A null result means the helper has already set and logged errorMessage.
            RetrieveEnpointOperation retrieveEnpointOperation = getRetrieveEnpointOperation();
            if (retrieveEnpointOperation == null) {
                Logger.logMessage("Cannot login: addressHost=" + addressHost + ", authType=" + authType + ", errorMessage=" + errorMessage);
                return false;
            }

            // From here the online path uses the auth type stored in Preferences; the location and
            // endpoint lookup above ran with the constructor's type.
            authType = Preferences.getAuthType();
            if (authType != AuthType.Office365) {
                // registering device
                DeviceCredentials deviceCredentials = null;
                boolean isRegistered = false;
                deviceCredentials = DeviceCredentials.generateCredentials();

                // Up to five registration attempts, each with a fresh request UUID. If attempts 1
                // and 2 fail, attempt 3 uses the third generated credential set.
                for (int i = 0; i < 5; i++) {
                    UUID uuid = UUID.randomUUID(); // generating trackableId (requestId)
                    DeviceRegistrationOperation deviceRegistrationOperation = new DeviceRegistrationOperation(uuid.toString(),
                            deviceCredentials.getName(), deviceCredentials.getPassword());

                    if (deviceRegistrationOperation.execute(context)) {
                        isRegistered = true;
                        break;
                    } else {
                        // New credentials for the next attempt, so only the set that finally
                        // registered reaches the device login below.
                        deviceCredentials = DeviceCredentials.generateCredentials();
                    }
                }
                if (!isRegistered) {
                    errorMessage = "Couldn't register device.";
                    Logger.logMessage(errorMessage);
                    return false;
                }

                // retrieving device token
                DeviceLoginOperation deviceLoginOperation = new DeviceLoginOperation(retrieveEnpointOperation.getStsEndpoint(),
                        deviceCredentials.getName(), deviceCredentials.getPassword(), retrieveEnpointOperation.getStsEndpoint());
                // The device token obtained here is passed into the WLID token request below.
                if (!deviceLoginOperation.execute(context)) {
                    errorMessage = "Couldn't retrieve device token: " + deviceLoginOperation.getErrorMessage();
                    Logger.logMessage(errorMessage);
                    return false;
                }

                // retrieving security token WLID
                RetrieveSecurityTokenWLIDOperation securityTokenOperation = new RetrieveSecurityTokenWLIDOperation(retrieveEnpointOperation.getStsEndpoint(),
                        retrieveEnpointOperation.getStsEndpoint(), userName, password, deviceLoginOperation.getDeviceToken(),
                        retrieveEnpointOperation.getUrnAddress());

                // A failure here is only logged; the check on the three token parts below decides
                // whether login stops.
                if (!securityTokenOperation.execute(context)) {
                    errorMessage = "Couldn't retrive WLID security token: " + securityTokenOperation.getErrorMessage();
                    Logger.logMessage(errorMessage);
                }

                if (securityTokenOperation.getKeyIdentifier() == null || securityTokenOperation.getCipherValueLong() == null
                        || securityTokenOperation.getCipherValueShort() == null) {
                    errorMessage = context.getString(R.string.connection_couldnt_retrieve_security_token);
                    Logger.logMessage(errorMessage);
                    return false;
                }
                // The key identifier and both cipher values together form the credentials returned
                // by getOfficeCredentials.
                officeCredentials = new OfficeCredentials(securityTokenOperation.getKeyIdentifier(),
                        securityTokenOperation.getCipherValueLong(), securityTokenOperation.getCipherValueShort());

            } else {
                // retrieving security token
                Logger.logTraceMessage("OCP Authentication");
                Logger.logTraceMessage("Retrieving security token...");
                final String stsEndpoint = retrieveEnpointOperation.getStsEndpoint();

                RetrieveSecurityTokenOperation securityTokenOperation = new RetrieveSecurityTokenOperation(stsEndpoint
                        , stsEndpoint, userName, password, retrieveEnpointOperation.getUrnAddress());

                // Success requires both a true result and all three token parts; any missing part
                // gives the same error.
                boolean isExecuted = securityTokenOperation.execute(context);
                if (!isExecuted || securityTokenOperation.getKeyIdentifier() == null || securityTokenOperation.getCipherValueLong() == null
                        || securityTokenOperation.getCipherValueShort() == null) {
                    errorMessage = (context.getString(R.string.connection_couldnt_retrieve_security_token));
                    // The sub-operation's detail is appended only when it is non-empty.
                    if (!TextUtils.isEmpty(securityTokenOperation.getErrorMessage())) {
                        errorMessage += " " + securityTokenOperation.getErrorMessage();
                    }
                    Logger.logMessage(errorMessage);
                    return false;
                }
                officeCredentials = new OfficeCredentials(securityTokenOperation.getKeyIdentifier(),
                        securityTokenOperation.getCipherValueLong(), securityTokenOperation.getCipherValueShort());
            }

            // The credentials are already stored at this point, so with a stored organization,
            // login succeeds without listing organizations.
            if (!useStoredOrganization) {
                // retrieving organizations
                RetrieveOrganizationsCrm2013Operation organizationsOperation = new RetrieveOrganizationsCrm2013Operation(addressHost,
                        authType, officeCredentials, adfsCredentials);

                if (!organizationsOperation.execute(context)) {
                    errorMessage = "Couldn't retrieve organizations: " + organizationsOperation.getErrorMessage();
                    Logger.logMessage(errorMessage);
                    return false;
                }

                // Unlike the on-premise branch, an empty list is only logged here and login still
                // returns true, without notifying the listener.
                if (organizationsOperation.getOrganizationInfos().length == 0) {
                    Logger.logMessage("No one organization was found.");
                } else {
                    if (organizationsListener != null) {
                        organizationsListener.onNewOrganizations(organizationsOperation.getOrganizationInfos());
                    }
                    Logger.logMessage("Retrieve organizations operation found: " + organizationsOperation.getOrganizationInfos().length);
                }
            }
        }
        Logger.logTraceMessage("Login operation is complete.");
        return true;
    }

    /**
     * Two steps: host address → location → endpoint, both run with the current this.authType. Any
     * failure sets errorMessage and returns null, so callers need only check for null.
     */
    private RetrieveEnpointOperation getRetrieveEnpointOperation() {
        String hostAddress = HostAddressUtils.getHostAddressFromUrl(addressHost);
        RetrieveLocationOperation retrieveLocationOperation = new RetrieveLocationOperation(hostAddress);
        if (!retrieveLocationOperation.execute(context, authType)) {
            errorMessage = "Couldn't retrieve location: " + retrieveLocationOperation.getErrorMessage();
            Logger.logMessage(errorMessage);
            return null;
        }
        if (retrieveLocationOperation.getLocation() == null) {
            errorMessage = "Couldn't retrieve location";
            Logger.logMessage(errorMessage);
            return null;
        }

        // Retrieve the organization's endpoint
        Logger.logTraceMessage("Retrieving end point...");
        RetrieveEnpointOperation retrieveEnpointOperation = new RetrieveEnpointOperation(retrieveLocationOperation.getLocation());
        if (!retrieveEnpointOperation.execute(context, authType)) {
            errorMessage = "Couldn't retrieve end point: " + retrieveEnpointOperation.getErrorMessage();
            Logger.logMessage(errorMessage);
            return null;
        }

        // ADFS needs only the STS endpoint; every other type also needs the URN address.
        if (retrieveEnpointOperation.getStsEndpoint() == null || (authType != AuthType.ADFS && retrieveEnpointOperation.getUrnAddress() == null)) {
            errorMessage = "Couldn't retrieve end point";
            Logger.logMessage(errorMessage);
            return null;
        }
        return retrieveEnpointOperation;
    }

    /**
     * Picks the Crm2013 organizations operation for auth types whose isCrm2013 is true, fetching
     * ADFS credentials first for ADFS, and the older on-premise operation otherwise. Returns null
     * with errorMessage set on failure.
     */
    private OrganizationInfo[] executeOnPremiseRetrieveOrganizations() {
        BaseOperation baseOperation;
        if (authType.isCrm2013()) {
            // An ADFS token failure returns null before any organizations request is sent, leaving
            // errorMessage from the token helper.
            if (authType == AuthType.ADFS && !executeAdfsRetrieveSecurityToken()) {
                return null;
            }

            baseOperation = new RetrieveOrganizationsCrm2013Operation(Preferences.getUrl(), authType, officeCredentials,
                    adfsCredentials);
        } else  {
            baseOperation = new RetrieveOrganizationsOnPremiseOperation(Preferences.getUrl());
        }
        // Uses Preferences.getUrl() rather than addressHost.
        boolean success = baseOperation.execute(context, authType);
        // Status, response and certificate flag are copied onto this operation so execute and its
        // callers can inspect them.
        statusCode = baseOperation.getStatusCode();
        response = baseOperation.getResponse();
        isUntrustedCertificateIssue = baseOperation.isUntrusedCertificatteIssue();
        if (baseOperation.hasError()) {
            // Status is mapped to a message, e.g. 401 gives the wrong-credentials text and 503
            // falls to the generic one.
            if (statusCode == HttpStatus.SC_NOT_FOUND) {
                errorMessage = context.getString(R.string.connection_autentication_failed_404);
            } else if (statusCode == HttpStatus.SC_UNAUTHORIZED) {
                errorMessage = context.getString(R.string.connection_autentication_failed_wrong_credentials);
            } else if (statusCode == HttpStatus.SC_INTERNAL_SERVER_ERROR) {
                errorMessage = context.getString(R.string.connection_autentication_failed_internal_server_error);
            } else {
                errorMessage = context.getString(R.string.connection_autentication_failed_any);
            }
            Logger.logTraceMessage("LoginOperation.executeOnPremiseRetrieveOrganizations: " + baseOperation.getClass().getSimpleName() + ", authType=" + authType + ", errorMessage=" + errorMessage);
            return null;
        }

        // No error but a false result is treated as an unparseable response.
        if (!success) {
            errorMessage = "Cannot parse server response";
            return null;
        }

        // Both operation classes chosen above are cast to IRetrieveOrganizationsOperation to read
        // the list.
        return ((IRetrieveOrganizationsOperation) baseOperation).getOrganizationInfos();
    }

    /**
     * Retrieves Adfs security token.
     */
    private boolean executeAdfsRetrieveSecurityToken() {
        // Reuses the location and endpoint lookup, but replaces its message with the generic
        // authentication failure.
        RetrieveEnpointOperation retrieveEnpointOperation = getRetrieveEnpointOperation();
        if (retrieveEnpointOperation == null) {
            errorMessage = context.getString(R.string.connection_autentication_failed_any);
            return false;
        }

        String stsEndpoint = retrieveEnpointOperation.getStsEndpoint();
        if (stsEndpoint.startsWith("http:")) {
            stsEndpoint = stsEndpoint.replace("http", "https");
        }

        // User name and password come from the Preferences getters, not from the fields passed to
        // the constructor.
        RetrieveSecurityTokenAdfsOperation securityTokenAdfsOperation = new RetrieveSecurityTokenAdfsOperation(addressHost,
                stsEndpoint, Preferences.getCryptedUserName(), Preferences.getCryptedPassword());
        // The boolean result is ignored; hasError below decides success.
        securityTokenAdfsOperation.execute(context);

        if (securityTokenAdfsOperation.hasError()) {
            errorMessage = context.getString(R.string.connection_autentication_failed_any);
            Logger.logTraceMessage("LoginOperation.executeAdfsRetrieveSecurityToken: cannot retrieve adfs security token, errorMessage=" + securityTokenAdfsOperation.errorMessage);
            return false;
        }

        // Stored both for getAdfsCredentials and for the Crm2013 organizations request that
        // follows in executeOnPremiseRetrieveOrganizations.
        adfsCredentials = securityTokenAdfsOperation.getCredentials();
        return true;
    }

    /**
     * Gets Crm ticket.
     *
     * @return crm ticket
     */
    public String getCrmTicket() {
        // Null unless execute took the on-premise stored-organization path with a non-ADFS type
        // and succeeded.
        return crmTicket;
    }

    /**
     * Gets security token cipher.
     * IMPORTANT: for CRM Online only!
     *
     * @return office credentials
     */
    public OfficeCredentials getOfficeCredentials() {
        return officeCredentials;
    }

    /**
     * Gets Adfs credentials.
     *
     * @return adfs credentials
     */
    public AdfsCredentials getAdfsCredentials() {
        // Set only by executeAdfsRetrieveSecurityToken, on the on-premise ADFS paths.
        return adfsCredentials;
    }
}
