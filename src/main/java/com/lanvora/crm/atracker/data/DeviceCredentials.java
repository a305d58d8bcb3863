/*
 * Holds a device name and password pair. generateCredentials builds both strings from fixed
 * charsets and lengths, and the constructor accepts a pair that already exists.
 */
package com.lanvora.crm.atracker.data;

import com.lanvora.crm.atracker.miscellaneous.StringUtils;

public class DeviceCredentials {
    /**
     * Device names are 24 characters drawn from lowercase letters and digits only.
     */
    public static final int DEVICE_NAME_LENGTH = 24;
    public static final String VALID_DEVICE_NAME_CHARSET = "0123456789abcdefghijklmnopqrstuvwxyz";
    public static final int DEVICE_PASSWORD_LENGTH = 24;
    /**
     * The password charset also contains punctuation and a space, so a generated password can
     * contain spaces.
     */
    public static final String VALID_DEVICE_PASSWORD_CHARSET =
            "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789!@#$%^*()-_=+; ,./?`~";

    private String deviceName;
    private String password;
    public static DeviceCredentials generateCredentials() {
        // Both values come from StringUtils.generateRandom with the charset and length constants
        // above; changing a constant changes every pair generated afterwards.
        String deviceName = StringUtils.generateRandom(VALID_DEVICE_NAME_CHARSET, DEVICE_NAME_LENGTH);
        String password = StringUtils.generateRandom(VALID_DEVICE_PASSWORD_CHARSET, DEVICE_PASSWORD_LENGTH);
        return new DeviceCredentials(deviceName, password);
    }
    public DeviceCredentials(String deviceName, String devicePassword) {
        this.deviceName = deviceName;
        this.password = devicePassword;
    }

    public String getName() {
        return deviceName;
    }
    public String getPassword() {
        return password;
    }
}
