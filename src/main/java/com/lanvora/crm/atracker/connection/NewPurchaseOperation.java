/*
 * Sends purchase data and its signature to the license server and records whether the purchase is
 * verified. getServerRequest serializes a request, signs it with an HMAC keyed by a SHA-1 hash of
 * the prefixed device identifier, and RSA-encrypts it. handleServerResponse decrypts the reply,
 * rejects a non-zero status, then recomputes an HMAC over the reply with its serverSecret element
 * removed, using the client secret as key. clientSecret is set only while building the request, so
 * the request must be built before a response is handled.
 */
package com.lanvora.crm.atracker.connection;

import android.text.TextUtils;

import com.lanvora.crm.atracker.data.LicenseServerRequest;
import com.lanvora.crm.atracker.data.LicenseServerResponse;
import com.lanvora.crm.atracker.logger.Logger;
import com.lanvora.crm.atracker.miscellaneous.AppInfo;
import com.lanvora.crm.atracker.miscellaneous.Base64;
import com.lanvora.crm.atracker.miscellaneous.CryptoUtils;
import com.lanvora.crm.atracker.miscellaneous.XmlUtility;
import com.lanvora.crm.atracker.ui.flurry.FlurryHelper;

/**
 * Operation to verify whether purchase is correct or not.
 */
public class NewPurchaseOperation extends BaseOperation {
    /**
     * Device identifier.
     */
    private String deviceIdentifier;
    /**
     * Phone number associated with the device.
     */
    private String phoneNumber;
    /**
     * Purchase data.
     */
    private String purchaseData;
    /**
     * Signature of the purchase data.
     */
    private String dataSignature;
    /**
     * Whether purchase is verified or not.
     */
    private boolean verified;

    /**
     * Set in getServerRequest and used as the HMAC key when checking the server's reply.
     */
    private String clientSecret;

    /**
     * Creates new purchase operation.
     *
     * @param deviceIdentifier Device identifier.
     * @param phoneNumber      Phone number associated with the device.
     * @param purchaseData     Purchase data.
     * @param dataSignature    Signature of the purchase data.
     */
    public NewPurchaseOperation(String deviceIdentifier, String phoneNumber, String purchaseData, String dataSignature) {
        // The prefixed identifier is both sent in the request and hashed to form the signing key.
        this.deviceIdentifier = "CRMCallTracker" + deviceIdentifier;
        this.phoneNumber = phoneNumber;
        // Purchase data is Base64-encoded here, once, before it is added to the request.
        this.purchaseData = Base64.encodeToString(purchaseData);
        this.dataSignature = dataSignature;
    }

    @Override
    protected String getServerRequest() {
        String outgoingMessage = null;

        try {
            LicenseServerRequest request = new LicenseServerRequest("Android CRM Tracker", AppInfo.getApplicationVersion(context),
                    deviceIdentifier, phoneNumber, "newPurchase");

            request.addParameter("purchaseData", purchaseData);
            request.addParameter("dataSignature", dataSignature);

            // The HMAC covers the request serialized before the secret is set, so it signs
            // everything except the secret itself; the request is then serialized again with the
            // secret included.
            clientSecret = CryptoUtils.hasHmacSha1(XmlUtility.writeToString(request).getBytes(), CryptoUtils.hashSha1(deviceIdentifier.getBytes()));
            request.setClientSecret(clientSecret);

            outgoingMessage = XmlUtility.writeToString(request);
            outgoingMessage = CryptoUtils.encryptRsa(outgoingMessage);

        } catch (Exception ex) {
            Logger.logApplicationException(ex, CheckLicenseOperation.class.toString() + ".getServerRequest() Failed.");
            outgoingMessage = null;
        }

        return outgoingMessage;
    }

    @Override
    protected void handleError() {
        if (isServerDownIssue) {
            FlurryHelper.logEvent("server_down");
            Logger.logMessage("NewPurchaseOperation .execute() has failed due to server down issue.");
        }
    }

    @Override
    protected boolean handleServerResponse(String encryptedResponse) {
        try {
            LicenseServerResponse response = XmlUtility.readFromXml(LicenseServerResponse.class,
                    CryptoUtils.decryptRsa(encryptedResponse));

            // Any non-zero status is treated as failure, flagged as server-down and reported
            // through handleError.
            if (response.getStatus() != 0) {
                Logger.logMessage("CheckLicenseOperation.handleServerResponse(): Received non OK status: " + response.getStatus() + " " + response.getMessage());

                errorMessage = response.getMessage();
                isServerDownIssue = true;

                handleError();

                return false;
            }

            // The reply is decrypted again and the serverSecret element stripped. Without DOTALL,
            // ".*" does not cross line breaks, so "<a/><serverSecret>X</serverSecret>" becomes
            // "<a/>" only when the element sits on one line.
            String serverSecret =
                    CryptoUtils.hasHmacSha1(CryptoUtils.decryptRsa(encryptedResponse).replaceAll("<serverSecret>.*<\\/serverSecret>", "").getBytes(),
                            clientSecret.getBytes());

            // TextUtils.equals also treats two nulls as equal.
            if (!TextUtils.equals(response.getServerSecret(), serverSecret)) {
                Logger.logMessage(CheckLicenseOperation.class.toString() + ".getServerRequest() Validation failed.");

                return false;
            }

            // Set only after both checks pass; otherwise verified keeps its previous value, false
            // for a new operation.
            verified = response.isVerified();

        } catch (Exception ex) {
            Logger.logApplicationException(ex, CheckLicenseOperation.class.toString() + ".getServerRequest() Failed.");

            return false;
        }

        return true;
    }

    @Override
    protected String getServerUrl() {
        return "http://license.example:8181/Integration/MobileApi.ashx";
    }

    /**
     * Gets whether server is down or not.
     *
     * @return Whether server is down or not.
     */
    public boolean isServerDown() {
        return isServerDownIssue;
    }

    /**
     * Gets whether purchase is verified or not.
     *
     * @return Whether purchase is verified or not.
     */
    public boolean isVerified() {
        return verified;
    }
}
