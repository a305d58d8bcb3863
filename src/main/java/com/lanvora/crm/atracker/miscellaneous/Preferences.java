/*
 * Stores the app's settings as key-value pairs and reads them back through static getters and
 * setters. It uses three stores: a private SharedPreferences file for ordinary settings, a
 * separate private file for license data, and the shared instance from SecuredPreferenceStore for
 * credentials and tokens. Each accessor fetches its store from the application context on every
 * call, so no state is cached in this class and callers need not set anything up first beyond the
 * application context being available. Writes use apply(), which updates the in-memory copy at
 * once and writes to disk in the background, so a read made right after a write sees the new
 * value.
 */
package com.lanvora.crm.atracker.miscellaneous;

import android.content.Context;
import android.content.SharedPreferences;

import com.lanvora.crm.atracker.R;
import com.lanvora.crm.atracker.TrackerApplication;
import com.lanvora.crm.atracker.connection.auth.AuthType;
import com.lanvora.crm.atracker.licensing.License;
import com.lanvora.crm.atracker.licensing.LicenseType;
import com.lanvora.crm.atracker.security.SecuredPreferenceStore;

import java.util.Date;

/**
 * A static-only holder that cannot be instantiated. Each setting pairs a key constant with a
 * getter that supplies its own default when the key is absent, so the first read after install
 * gets that default rather than null or zero unless noted.
 */
@SuppressWarnings("ConstantConditions")
public class Preferences {
    /**
     * Name of the private file that holds most settings. Change listeners registered through this
     * class are attached only to this file.
     */
    private static final String PREFERENCES_FILE = "com.lanvora.crm.atracker_preferences";
    /**
     * Name of a second private file kept apart from the general settings. It holds the current
     * license fields and both license sync timestamps.
     */
    private static final String CURRENT_LICENSE_FILE = "com.lanvora.crm.atracker_license";

    private static final String SHOW_PRECONFIG = "show_preconfig";
    private static final String HINT_SHOWN = "hint_shown";
    private static final String FIRST_LAUNCH = "first_launch";
    private static final String CURRENT_USER_ID = "current_user_id";
    private static final String SIGNATURE_ENABLED_KEY = "signature_enabled";
    private static final String SIGNATURE_KEY = "signature";
    /**
     * Stores true for the online server type and false for on-premise. An unset value reads as
     * true.
     */
    private static final String CRM_ONLINE_SERVER_TYPE_KEY = "crm_online_server_type";//false if on-premise type is used
    private static final String URL_KEY = "url";
    private static final String CRM_SERVICE_URL_KEY = "crm_service_url";
    private static final String ALLOW_NOT_TRUSTED_SERVER_CERT_KEY = "support_not_trusted_server_cert";
    private static final String AUTH_TYPE_KEY = "auth_type";
    private static final String LAST_TRIAL_SYNC = "last_trial_sync";
    private static final String LAST_LICENSE_SYNC_KEY = "last_license_sync";
    private static final String RATE_DIALOG_SHOWN_TIME_KEY = "rate_dialog_swown_time";
    private static final String RATE_DIALOG_NEED_TO_SHOW_KEY = "rate_dialog_need_to_show";
    private static final String DATA_VERSION = "data_version";
    private static final String CALL_RECORDING_KEY = "call_recording";
    private static final String CALL_RECORDING_SOURCE = "call_recording_source";
    private static final String CALL_RECORDING_RULE_NUMBER = "call_recording_rule_number";
    private static final String CALL_RECORDING_RULE_TIME = "call_recording_rule_time";
    private static final String CALL_RECORDING_RULE_NUMBER_ENABLED = "call_recording_rule_number_enabled";
    private static final String CALL_RECORDING_RULE_TIME_ENABLED = "call_recording_rule_time_enabled";
    /**
     * The only key constant that is public, so code outside this class can refer to the
     * pending-rule key by name.
     */
    public static final String RULE_PENDING = "rule_pending";
    private static final String CALL_RECORDS_HINT_SHOW_KEY = "call_records_hint_show";

    /**
     * The password, username and token keys below are used with the secured store. The deprecated
     * username and password accessors reuse the same key strings in the plain file, but the two
     * stores are separate, so values in one never appear in the other.
     */
    private static final String PASSWORD_KEY = "password";
    private static final String ORGANIZATION_NAME_KEY = "organization_name";
    private static final String ORGANIZATION_FRIENDLY_NAME_KEY = "organization_friendly_name";
    private static final String USERNAME_KEY = "username";
    private static final String HOST_ADDRESS_KEY = "host_address";
    private static final String TEST_CONNECTION_STATE_KEY = "test_connection_state";
    private static final String SHOW_PASSWORD_KEY = "show_password";
    private static final String ACCESS_TOKEN_KEY = "access_token";
    private static final String ACCESS_TOKEN_TYPE_KEY = "access_token_type";
    private static final String REFRESH_TOKEN_KEY = "refresh_token";
    private static final String USER_ID_STR_KEY = "user_str_id";
    private static final String ORGANIZATION_ID_KEY = "organization_str_id";

    private Preferences() {
    }

    /**
     * Resolves the general settings file from the application context on each call. Many methods
     * below repeat this lookup inline instead of calling this helper, with the same result.
     */
    private static SharedPreferences getDefaultSharedPreferences() {
        Context context = TrackerApplication.getAppContext();
        return context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
    }

    /**
     * Returns the store used for credentials and tokens. Every secured accessor in this class goes
     * through it, directly or via this helper.
     */
    private static SharedPreferences getSecuredSharedPreferences() {
        return SecuredPreferenceStore.getSharedInstance();
    }

    /**
     * Attaches the listener to the general settings file only, so changes to license data or to
     * anything in the secured store do not reach it.
     */
    public static void registerChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        getDefaultSharedPreferences().registerOnSharedPreferenceChangeListener(listener);
    }

    /**
     * Must receive the same listener instance that was registered, or it will not be detached.
     */
    public static void unregisterChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        getDefaultSharedPreferences().unregisterOnSharedPreferenceChangeListener(listener);
    }

    /**
     * Once this writes false, isShowPreconfig returns false for good, because nothing in this
     * class sets the key back to true.
     */
    public static void dontShowPreconfigAnymore() {
        Context context = TrackerApplication.getAppContext();
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(SHOW_PRECONFIG, false);
        editor.apply();
    }

    /**
     * Defaults to true, so the preconfiguration screen counts as due until
     * dontShowPreconfigAnymore has run.
     */
    public static boolean isShowPreconfig() {
        Context context = TrackerApplication.getAppContext();
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        return prefs.getBoolean(SHOW_PRECONFIG, true);
    }

    /**
     * Writes false under the hint key, and isShowHint reads that same key with a default of true.
     * So after this call isShowHint returns false.
     */
    public static void hintShown() {
        Context context = TrackerApplication.getAppContext();
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(HINT_SHOWN, false);
        editor.apply();
    }

    public static boolean isShowHint() {
        Context context = TrackerApplication.getAppContext();
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        return prefs.getBoolean(HINT_SHOWN, true);
    }

    /**
     * True until setNotFirstLaunch writes false. There is no method here that resets it.
     */
    public static boolean isFirstLaunch() {
        Context context = TrackerApplication.getAppContext();
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        return prefs.getBoolean(FIRST_LAUNCH, true);
    }

    public static void setNotFirstLaunch() {
        Context context = TrackerApplication.getAppContext();
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(FIRST_LAUNCH, false);
        editor.apply();
    }

    /**
     * Returns -1 when no user id has been stored, so callers can use a negative value to mean no
     * current user.
     */
    public static int getCurrentUserId() {
        Context context = TrackerApplication.getAppContext();
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        //noinspection ResourceType
        return prefs.getInt(CURRENT_USER_ID, -1);
    }

    /**
     * Signature is treated as on until it is explicitly turned off.
     */
    public static boolean isSignatureEnabled() {
        Context context = TrackerApplication.getAppContext();
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        return prefs.getBoolean(SIGNATURE_ENABLED_KEY, true);
    }

    public static void setSignatureEnabled(boolean enabled) {
        Context context = TrackerApplication.getAppContext();
        context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(SIGNATURE_ENABLED_KEY, enabled)
                .apply();
    }

    /**
     * When no signature has been saved, the text comes from a string resource. The default
     * therefore follows the device locale, while a saved signature does not.
     */
    public static String getSignature() {
        Context context = TrackerApplication.getAppContext();
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        String defaultSignature = context.getString(R.string.settings_signature_post);
        return prefs.getString(SIGNATURE_KEY, defaultSignature);
    }

    /**
     * Passing null stores nothing under the key, so the next getSignature falls back to the
     * resource default.
     */
    public static void setSignature(String signature) {
        Context context = TrackerApplication.getAppContext();
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(SIGNATURE_KEY, signature);
        editor.apply();
    }

    public static void setCurrentUserId(int id) {
        Context context = TrackerApplication.getAppContext();
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(CURRENT_USER_ID, id);
        editor.apply();
    }

    /**
     * Defaults to 0 when no call-recording number rule has been stored.
     */
    public static int getCrRuleNumber() {
        return TrackerApplication.getAppContext().getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE)
                .getInt(CALL_RECORDING_RULE_NUMBER, 0);
    }

    public static void setCrRuleNumber(int rule) {
        Context context = TrackerApplication.getAppContext();
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(CALL_RECORDING_RULE_NUMBER, rule);
        editor.apply();
    }

    /**
     * Reads the int stored under the public RULE_PENDING key, or 0 when it is missing.
     */
    public static int getGRulePending() {
        return TrackerApplication.getAppContext().getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE)
                .getInt(RULE_PENDING, 0);
    }

    public static void setGRulePending(int grule) {
        Context context = TrackerApplication.getAppContext();
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(RULE_PENDING, grule);
        editor.apply();
    }

    /**
     * Defaults to 0 when no call-recording time rule has been stored.
     */
    public static int getCrRuleTime() {
        return TrackerApplication.getAppContext().getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE)
                .getInt(CALL_RECORDING_RULE_TIME, 0);
    }

    public static void setCrRuleTime(int time) {
        Context context = TrackerApplication.getAppContext();
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(CALL_RECORDING_RULE_TIME, time);
        editor.apply();
    }

    /**
     * The number rule defaults to enabled, while the time rule getter below defaults to disabled,
     * so a fresh install has only the number rule active.
     */
    public static boolean getCallRecordingRuleNumberEnabled() {
        Context context = TrackerApplication.getAppContext();
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        return prefs.getBoolean(CALL_RECORDING_RULE_NUMBER_ENABLED, true);
    }

    public static void setCallRecordingRuleNumberEnabled(boolean enabled) {
        Context context = TrackerApplication.getAppContext();
        context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(CALL_RECORDING_RULE_NUMBER_ENABLED, enabled)
                .apply();
    }

    public static boolean getCallRecordingRuleTimeEnabled() {
        Context context = TrackerApplication.getAppContext();
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        return prefs.getBoolean(CALL_RECORDING_RULE_TIME_ENABLED, false);
    }

    public static void setCallRecordingRuleTimeEnabled(boolean enabled) {
        Context context = TrackerApplication.getAppContext();
        context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(CALL_RECORDING_RULE_TIME_ENABLED, enabled)
                .apply();
    }

    /**
     * Reads the flag that marks online versus on-premise. An absent key reads as online.
     */
    public static boolean getUseCrmOnline() {
        Context context = TrackerApplication.getAppContext();
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        return prefs.getBoolean(CRM_ONLINE_SERVER_TYPE_KEY, true);
    }

    public static void setUseCrmOnline(boolean useCrmOnline) {
        Context context = TrackerApplication.getAppContext();
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(CRM_ONLINE_SERVER_TYPE_KEY, useCrmOnline);
        editor.apply();
    }

    /**
     * Defaults to false, so certificates that are not trusted are refused until this is set to
     * true.
     */
    public static boolean getAllowNotTrustedServerCertificates() {
        return TrackerApplication.getAppContext()
                .getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE)
                .getBoolean(ALLOW_NOT_TRUSTED_SERVER_CERT_KEY, false);
    }

    public static void setAllowNotTrustedServerCertificates(boolean allow) {
        SharedPreferences prefs = TrackerApplication.getAppContext().getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(ALLOW_NOT_TRUSTED_SERVER_CERT_KEY, allow);
        editor.apply();
    }

    /**
     * The auth type is stored as its enum ordinal and mapped back through AuthType.values().
     * Reordering, inserting or removing AuthType constants changes what stored numbers mean, and a
     * stored ordinal outside the current range throws ArrayIndexOutOfBoundsException.
     */
    public static AuthType getAuthType() {
        SharedPreferences prefs = TrackerApplication.getAppContext().getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        return AuthType.values()[prefs.getInt(AUTH_TYPE_KEY, AuthType.Passport.ordinal())];
    }

    /**
     * Saves the position of the constant in its enum rather than its name. A null type throws
     * NullPointerException before anything is written.
     */
    public static void setAuthType(AuthType type) {
        SharedPreferences prefs = TrackerApplication.getAppContext().getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(AUTH_TYPE_KEY, type.ordinal());
        editor.apply();
    }


    public static void setUrl(String url) {
        Context context = TrackerApplication.getAppContext();
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(URL_KEY, url);
        editor.apply();
    }

    /**
     * An unset URL reads as the scheme prefix alone, so a form can prefill it. Callers that need a
     * real URL must check for more than that prefix.
     */
    public static String getUrl() {
        Context context = TrackerApplication.getAppContext();
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        return prefs.getString(URL_KEY, "https://");
    }

    /**
     * Removes the key instead of writing an empty value, so the next getUrl returns the
     * scheme-prefix default again.
     */
    public static void clearUrl() {
        getDefaultSharedPreferences().edit().remove(URL_KEY).apply();
    }

    public static void setCrmServiceUrl(String url) {
        Context context = TrackerApplication.getAppContext();
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(CRM_SERVICE_URL_KEY, url);
        editor.apply();
    }

    /**
     * Unlike getUrl, this returns null when unset, so callers must handle null.
     */
    public static String getCrmServiceUrl() {
        Context context = TrackerApplication.getAppContext();
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        return prefs.getString(CRM_SERVICE_URL_KEY, null);
    }

    /**
     * Reads from the secured store and returns an empty string, not null, when no username is
     * stored.
     */
    public static String getCryptedUserName() {
        return SecuredPreferenceStore.getSharedInstance().getString(USERNAME_KEY, "");
    }

    public static void setCryptedUserName(String username) {
        SecuredPreferenceStore.getSharedInstance().edit().putString(USERNAME_KEY, username).apply();
    }

    /**
     * Reads the username from the plain settings file and returns null when absent. It does not
     * see values written by setCryptedUserName.
     */
    @Deprecated
    public static String getUserName() {
        Context context = TrackerApplication.getAppContext();
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        return prefs.getString(USERNAME_KEY, null);
    }

    @Deprecated
    public static void setUserName(String username) {
        Context context = TrackerApplication.getAppContext();
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(USERNAME_KEY, username);
        editor.apply();
    }

    /**
     * Reads from the plain file under the same key name the secured password uses. The two values
     * are independent.
     */
    @Deprecated
    public static String getPassword() {
        Context context = TrackerApplication.getAppContext();
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        return prefs.getString(PASSWORD_KEY, null);
    }

    @Deprecated
    public static void setPassword(String password) {
        Context context = TrackerApplication.getAppContext();
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PASSWORD_KEY, password);
        editor.apply();
    }

    /**
     * Like the other secured getters, this returns an empty string when nothing is stored.
     */
    public static String getCryptedPassword() {
        return SecuredPreferenceStore.getSharedInstance().getString(PASSWORD_KEY, "");
    }

    public static void setCryptedPassword(String password) {
        SecuredPreferenceStore.getSharedInstance().edit().putString(PASSWORD_KEY, password).apply();
    }

    /**
     * Returns null when unset. clearOrganizationName removes the key, so after clearing this is
     * null again.
     */
    public static String getOrganizationName() {
        return getDefaultSharedPreferences().getString(ORGANIZATION_NAME_KEY, null);
    }

    public static void setOrganizationName(String organizationName) {
        SharedPreferences.Editor editor = getDefaultSharedPreferences().edit();
        editor.putString(ORGANIZATION_NAME_KEY, organizationName);
        editor.apply();
    }

    public static void clearOrganizationName() {
        getDefaultSharedPreferences().edit().remove(ORGANIZATION_NAME_KEY).apply();
    }

    public static String getOrganizationFriendlyName() {
        Context context = TrackerApplication.getAppContext();
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        return prefs.getString(ORGANIZATION_FRIENDLY_NAME_KEY, null);
    }

    public static void setOrganizationFriendlyName(String organizationFriendlyName) {
        Context context = TrackerApplication.getAppContext();
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(ORGANIZATION_FRIENDLY_NAME_KEY, organizationFriendlyName);
        editor.apply();
    }

    /**
     * When no host address has been saved, this falls back to a fixed default host name.
     */
    public static String getHostAddress() {
        Context context = TrackerApplication.getAppContext();
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        return prefs.getString(HOST_ADDRESS_KEY, "crm.dynamics.com");
    }

    public static void setHostAddress(String hostAddress) {
        Context context = TrackerApplication.getAppContext();
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(HOST_ADDRESS_KEY, hostAddress);
        editor.apply();
    }

    /**
     * The password is hidden by default until setShowPassword(true) is called.
     */
    public static boolean getShowPassword() {
        Context context = TrackerApplication.getAppContext();
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        return prefs.getBoolean(SHOW_PASSWORD_KEY, false);
    }

    public static void setShowPassword(boolean showPassword) {
        Context context = TrackerApplication.getAppContext();
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(SHOW_PASSWORD_KEY, showPassword);
        editor.apply();
    }

    /**
     * The state is stored as the enum constant name and rebuilt with valueOf. A missing key yields
     * NONE, while a stored string that matches no constant throws IllegalArgumentException.
     */
    public static ConnectionState getConnectionState() {
        Context context = TrackerApplication.getAppContext();
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        String state = prefs.getString(TEST_CONNECTION_STATE_KEY, null);
        return state == null ? ConnectionState.NONE : ConnectionState.valueOf(state);
    }

    /**
     * A null state writes a null string, which SharedPreferences treats as removing the key. The
     * getter then reports NONE.
     */
    public static void setConnectionState(ConnectionState state) {
        Context context = TrackerApplication.getAppContext();
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(TEST_CONNECTION_STATE_KEY, state != null ? state.name() : null);
        editor.apply();
    }

    /**
     * Result of the last connection test: PROGRESS while running, SUCCESS or FAILURE when
     * finished, and NONE when nothing is recorded.
     */
    public enum ConnectionState {
        PROGRESS,
        SUCCESS,
        FAILURE,
        NONE
    }

    /**
     * Rebuilds the license from the license file. The presence of friendly_name decides whether a
     * license exists at all. If it is missing, null is returned even when other fields are stored.
     */
    public static License getCurrentLicense() {
        Context context = TrackerApplication.getAppContext();
        SharedPreferences prefs = context.getSharedPreferences(CURRENT_LICENSE_FILE, Context.MODE_PRIVATE);
        String friendlyName = prefs.getString("friendly_name", null);
        if (friendlyName == null) {
            return null;
        }

        // A missing type falls back to the int value of LicenseType.UNKNOWN and goes through
        // fromIntValue like any stored value.
        License license = new License(LicenseType.fromIntValue(prefs.getInt("type", LicenseType.UNKNOWN.getIntValue())));
        license.setId(prefs.getString("id", null));
        license.setFriendlyName(friendlyName);
        // A missing valid_till defaults to the current time, so a license with no stored expiry
        // appears to expire at the moment of reading.
        license.setExpirationDate(new Date(prefs.getLong("valid_till", new Date().getTime())));

        return license;
    }

    /**
     * Writes all four fields in one editor, so they are applied together. The license and its
     * expiration date must be non-null, or getExpirationDate().getTime() throws before apply is
     * reached. A null friendly name removes that key, which makes getCurrentLicense return null
     * afterwards.
     */
    public static void setCurrentLicense(License license) {
        Context context = TrackerApplication.getAppContext();
        SharedPreferences prefs = context.getSharedPreferences(CURRENT_LICENSE_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("type", license.getType().getIntValue());
        editor.putString("id", license.getId());
        editor.putString("friendly_name", license.getFriendlyName());
        editor.putLong("valid_till", license.getExpirationDate().getTime());
        editor.apply();
    }

    /**
     * The purchase id lives in the general settings file, not in the license file, so nothing that
     * clears the license file touches it.
     */
    public static void setPurchaseId(String purchaseId) {
        Context context = TrackerApplication.getAppContext();
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("purchase_id", purchaseId);
        editor.apply();
    }

    public static String getPurchaseId(){
        Context context = TrackerApplication.getAppContext();
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        return prefs.getString("purchase_id", null);
    }

    /**
     * Reads the same valid_till field as getCurrentLicense, with the same current-time default. It
     * returns a date even when no license is stored.
     */
    public static Date getExpirationDate() {
        Context context = TrackerApplication.getAppContext();
        SharedPreferences prefs = context.getSharedPreferences(CURRENT_LICENSE_FILE, Context.MODE_PRIVATE);
        return new Date(prefs.getLong("valid_till", new Date().getTime()));
    }

    /**
     * The date must be non-null. The time is saved as epoch milliseconds in the license file.
     */
    public static void setTrialLicenseLastSync(Date date) {
        Context context = TrackerApplication.getAppContext();
        SharedPreferences.Editor editor = context.getSharedPreferences(CURRENT_LICENSE_FILE, Context.MODE_PRIVATE).edit();
        editor.putLong(LAST_TRIAL_SYNC, date.getTime());
        editor.apply();
    }

    /**
     * An unset value reads as epoch 0, which is earlier than any real sync time, so an age check
     * against now treats the trial as never synced.
     */
    public static Date getTrialLicenseLastSync() {
        Context context = TrackerApplication.getAppContext();
        SharedPreferences prefs = context.getSharedPreferences(CURRENT_LICENSE_FILE, Context.MODE_PRIVATE);
        return new Date(prefs.getLong(LAST_TRIAL_SYNC, 0));
    }

    public static void setGPLicenseLastSync(Date date){
        Context context = TrackerApplication.getAppContext();
        SharedPreferences.Editor editor = context.getSharedPreferences(CURRENT_LICENSE_FILE, Context.MODE_PRIVATE).edit();
        editor.putLong(LAST_LICENSE_SYNC_KEY, date.getTime());
        editor.apply();
    }

    /**
     * The default is Long.MIN_VALUE rather than 0. An unset sync therefore becomes a Date far
     * before the epoch, and a subtraction such as now minus this time can overflow a long.
     */
    public static Date getGPLicenseLastSync(){
        Context context = TrackerApplication.getAppContext();
        SharedPreferences prefs = context.getSharedPreferences(CURRENT_LICENSE_FILE, Context.MODE_PRIVATE);
        return new Date(prefs.getLong(LAST_LICENSE_SYNC_KEY, Long.MIN_VALUE));
    }

    public static void setRateDialogShownTime(Date date) {
        Context context = TrackerApplication.getAppContext();
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE).edit();
        editor.putLong(RATE_DIALOG_SHOWN_TIME_KEY, date.getTime());
        editor.apply();
    }

    /**
     * Reads the last time the rate dialog was shown. If the value is missing, the default
     * Long.MIN_VALUE is negative, so the branch below stores the current time and returns it.
     */
    public static Date getRateDialogShownTime() {
        Context context = TrackerApplication.getAppContext();
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        Long value = prefs.getLong(RATE_DIALOG_SHOWN_TIME_KEY, Long.MIN_VALUE);
        //if not exists, application will set shown time now
        if (value < 0) {
            setRateDialogShownTime(new Date());
            value = TrackerApplication.getAppContext()
                    .getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE)
                    .getLong(RATE_DIALOG_SHOWN_TIME_KEY, Long.MIN_VALUE);
        }
        return new Date(value);

    }

    /**
     * Writes false under the need-to-show key. Nothing here sets it back, so
     * getRateDialogNeedToShow returns false from then on.
     */
    public static void setNotShowRateDialogAnymore() {
        Context context = TrackerApplication.getAppContext();
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(RATE_DIALOG_NEED_TO_SHOW_KEY, false);
        editor.apply();
    }

    /**
     * Defaults to true, so the rate dialog counts as due until setNotShowRateDialogAnymore has
     * run.
     */
    public static boolean getRateDialogNeedToShow() {
        Context context = TrackerApplication.getAppContext();
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        return prefs.getBoolean(RATE_DIALOG_NEED_TO_SHOW_KEY, true);
    }

    public static void setVersionOfData(int versionOfData) {
        Context context = TrackerApplication.getAppContext();
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE).edit();
        editor.putInt(DATA_VERSION, versionOfData);
        editor.apply();
    }

    /**
     * Package-private, so only code in this package can read the stored data version. It returns 0
     * when none has been written.
     */
    static int getVersionOfData() {
        Context context = TrackerApplication.getAppContext();
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        return prefs.getInt(DATA_VERSION, 0);
    }

    @SuppressWarnings("unused")
    public static boolean isCallRecordingEnabled() {
        return false;
    }

    /**
     * Stores the flag under CALL_RECORDING_KEY. isCallRecordingEnabled above does not read this
     * key.
     */
    public static void setCallRecordingEnabled(boolean enabled) {
        TrackerApplication.getAppContext().getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE)
                .edit().putBoolean(CALL_RECORDING_KEY, enabled).apply();
    }

    /**
     * Returns -1 when no recorder source has been chosen, so callers can tell unset apart from any
     * stored source value.
     */
    public static int getCallRecorderSource() {
        return TrackerApplication.getAppContext().getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE)
                .getInt(CALL_RECORDING_SOURCE, -1);
    }

    public static void setCallRecorderSource(int source) {
        TrackerApplication.getAppContext().getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE)
                .edit().putInt(CALL_RECORDING_SOURCE, source).apply();
    }

    /**
     * Tokens and the token type are kept only in the secured store.
     */
    public static void saveAccessToken(String token) {
        getSecuredSharedPreferences().edit()
                .putString(ACCESS_TOKEN_KEY, token)
                .apply();
    }

    /**
     * Removes the key, so hasAccessToken turns false and getAccessToken returns an empty string.
     */
    public static void clearAccessToken() {
        getSecuredSharedPreferences().edit().remove(ACCESS_TOKEN_KEY).apply();
    }

    /**
     * Returns an empty string when no token is stored. Use hasAccessToken to tell a stored empty
     * token apart from no token.
     */
    public static String getAccessToken() {
        return getSecuredSharedPreferences().getString(ACCESS_TOKEN_KEY, "");
    }

    /**
     * Checks that the key exists, not that its value is non-empty, so a stored empty string still
     * counts as present.
     */
    public static boolean hasAccessToken() {
        return getSecuredSharedPreferences().contains(ACCESS_TOKEN_KEY);
    }

    public static void saveAccessTokenType(String tokenType) {
        getSecuredSharedPreferences().edit()
                .putString(ACCESS_TOKEN_TYPE_KEY, tokenType)
                .apply();
    }

    public static void clearAccessTokenType() {
        getSecuredSharedPreferences().edit().remove(ACCESS_TOKEN_TYPE_KEY).apply();
    }

    /**
     * Returns an empty string when no token type has been saved.
     */
    public static String getAccessTokenType() {
        return getSecuredSharedPreferences().getString(ACCESS_TOKEN_TYPE_KEY, "");
    }

    public static void saveRefreshToken(String token) {
        getSecuredSharedPreferences().edit()
                .putString(REFRESH_TOKEN_KEY, token)
                .apply();
    }

    public static void clearRefreshToken() {
        getSecuredSharedPreferences().edit().remove(REFRESH_TOKEN_KEY).apply();
    }

    /**
     * Returns an empty string when absent, which matches getAccessToken.
     */
    public static String getRefreshToken() {
        return getSecuredSharedPreferences().getString(REFRESH_TOKEN_KEY, "");
    }

    /**
     * Reports whether the refresh token key exists, whatever its value.
     */
    public static boolean hasRefreshToken() {
        return getSecuredSharedPreferences().contains(REFRESH_TOKEN_KEY);
    }

    /**
     * Unlike the tokens, the user id string is kept in the plain settings file. It is separate
     * from the int id handled by getCurrentUserId and setCurrentUserId.
     */
    public static void saveUserId(String userId){
        getDefaultSharedPreferences().edit()
                .putString(USER_ID_STR_KEY, userId)
                .apply();
    }

    /**
     * Returns an empty string when no user id string is stored.
     */
    public static String getUserId(){
       return getDefaultSharedPreferences().getString(USER_ID_STR_KEY, "");
    }

    public static void clearUserId(){
        getDefaultSharedPreferences().edit().remove(USER_ID_STR_KEY).apply();
    }

    /**
     * Stored in the plain settings file, separate from the organization name and friendly name
     * keys.
     */
    public static void saveOrganizationId(String organizationId){
        getDefaultSharedPreferences().edit()
                .putString(ORGANIZATION_ID_KEY, organizationId)
                .apply();
    }

    /**
     * Returns an empty string when unset. clearOrganizationId removes the key and restores that
     * default.
     */
    public static String getOrganizationId(){
        return getDefaultSharedPreferences().getString(ORGANIZATION_ID_KEY, "");
    }

    public static void clearOrganizationId(){
        getDefaultSharedPreferences().edit().remove(ORGANIZATION_ID_KEY).apply();
    }


}
