/*
 * Runs the license check as a BaseOperation: getServerRequest builds an RSA-encrypted request XML
 * that carries a client secret derived from the device identifier, and keeps that secret in a
 * field. handleServerResponse decrypts the reply, checks its status, and verifies its server
 * secret against that client secret before it records the expiration date, so getServerRequest
 * must run first.
 */
package com.lanvora.crm.atracker.connection;

import android.text.TextUtils;

import com.lanvora.crm.atracker.data.LicenseServerRequest;
import com.lanvora.crm.atracker.data.LicenseServerResponse;
import com.lanvora.crm.atracker.logger.Logger;
import com.lanvora.crm.atracker.miscellaneous.AppInfo;
import com.lanvora.crm.atracker.miscellaneous.CryptoUtils;
import com.lanvora.crm.atracker.miscellaneous.XmlUtility;

import java.util.Date;

public class CheckLicenseOperation extends BaseOperation {

  private String deviceIdentifier;
  private String phoneNumber;
  private String clientSecret;
  private Date expirationDate;

  public CheckLicenseOperation(String deviceIdentifier, String phoneNumber) {
    super();
    this.deviceIdentifier = deviceIdentifier;
    this.phoneNumber = phoneNumber;
  }

  @Override
  protected String getServerUrl() {
    return "http://licensing.example:8181/Integration/MobileApi.ashx";
  }

  @Override
  protected String getServerRequest() {
    String result = null;
    try {
      LicenseServerRequest request = new LicenseServerRequest("Android CRM Tracker", AppInfo.getApplicationVersion(context), deviceIdentifier, phoneNumber, "checkLicense");
      // The secret is computed over the request as serialized before the secret is set, with
      // CryptoUtils.hashSha1 of the device identifier as the key; it is stored because
      // handleServerResponse needs it to verify the reply.
      clientSecret = CryptoUtils.hasHmacSha1(XmlUtility.writeToString(request).getBytes(), CryptoUtils.hashSha1(deviceIdentifier.getBytes()));
      request.setClientSecret(clientSecret);
      String xml = XmlUtility.writeToString(request);
      result = CryptoUtils.encryptRsa(xml);
    } catch (Exception ex) {
      Logger.logApplicationException(ex, CheckLicenseOperation.class.toString() + ".getServerRequest() Failed.");
    }
    // Null when any step above threw; the exception is only logged.
    return result;
  }

  @Override
  protected boolean handleServerResponse(String response) {
    try {
      LicenseServerResponse serverResponse = XmlUtility.readFromXml(LicenseServerResponse.class, CryptoUtils.decryptRsa(response));
      if (serverResponse.getStatus() != 0) {
        Logger.logMessage("CheckLicenseOperation.handleServerResponse(): Received non OK status: " + serverResponse.getStatus() + " " + serverResponse.getMessage());
        errorMessage = serverResponse.getMessage();
        return false;
      }
      // The expected secret covers the decrypted reply with its serverSecret element removed and
      // is keyed with the client secret bytes; if no client secret was stored, this throws and the
      // method returns false.
      String newServerSecret = CryptoUtils.hasHmacSha1(CryptoUtils.decryptRsa(response).replaceAll("<serverSecret>.*<\\/serverSecret>", "").getBytes(), clientSecret.getBytes());
      if (TextUtils.equals(serverResponse.getServerSecret(), newServerSecret)) {
        expirationDate = serverResponse.getExpirationDate();
        return true;
      } else {
        Logger.logMessage(CheckLicenseOperation.class.toString() + ".handleServerResponse() Validation failed.");
        return false;
      }
    } catch (Exception ex) {
      Logger.logApplicationException(ex, CheckLicenseOperation.class.toString() + ".handleServerResponse() Failed.");
    }
    return false;
  }

  /**
   * Null until a response passes both the status check and the secret check.
   */
  public Date getExpirationDate() {
    return expirationDate;
  }
}
