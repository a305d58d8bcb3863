package com.lanvora.crm.atracker.connection;

import com.lanvora.crm.atracker.connection.crm2013.RetrieveSecurityTokenOperation;

/**
 * Logs the registered device in to the Live security token service; the device token is the
 * first cipher value of the answer.
 */
public class DeviceLoginOperation extends RetrieveSecurityTokenOperation {

    private static final String DEVICE_NAME_PREFIX = "11";
    private static final String DEVICE_TOKEN_APPLIES_TO = "http://Passport.NET/tb";

    public DeviceLoginOperation(String serverUrl, String deviceName, String devicePassword, String stsEndpoint) {
        // The user name sent is the prefix plus the device name, e.g. "11" and "abc" give "11abc".
        super(serverUrl, stsEndpoint, DEVICE_NAME_PREFIX + deviceName, devicePassword, DEVICE_TOKEN_APPLIES_TO);
    }

    @Override
    protected boolean handleServerResponse(String response) {
        // The base result is ignored: success needs only the first cipher value, not the key
        // identifier or the second cipher value.
        super.handleServerResponse(response);
        return getDeviceToken() != null;
    }

    public String getDeviceToken() {
        return getCipherValueShort();
    }
}
