/*
 * Holds the parts of an ADFS security token as strings that are set once through the constructor
 * and read back through getters; nothing is parsed or checked, and the class has no setters.
 */
package com.lanvora.crm.atracker.connection.auth;

public class AdfsCredentials {

    private String mCreated;
    private String mExpires;
    private String mEncryptedDataRaw;
    private String mBinarySecret;
    private String mKeyIdentifier;

    public AdfsCredentials(String created, String expires, String encryptedDataRaw, String binarySecret, String keyIdentifier) {
        mCreated = created;
        mExpires = expires;
        mEncryptedDataRaw = encryptedDataRaw;
        mBinarySecret = binarySecret;
        mKeyIdentifier = keyIdentifier;
    }

    public String getCreatedTimestamp() {
        return mCreated;
    }

    public String getExpiresTimestamp() {
        return mExpires;
    }

    /**
     * Returns the raw encrypted-data text exactly as it was passed to the constructor; no XML
     * parsing happens here.
     */
    public String getEncryptedDataXml() {
        return mEncryptedDataRaw;
    }

    public String getBinarySecret() {
        return mBinarySecret;
    }

    public String getKeyIdentifier() {
        return mKeyIdentifier;
    }

    @Override
    public String toString() {
        // Builds a single-line summary of all five fields in constructor order, printing null for
        // any value that is unset.
        return "AdfsCredentials: " +
                "Created=" + mCreated +
                ", Expires=" + mExpires +
                ", SecurityTokenReferenceRaw=" + mEncryptedDataRaw +
                ", BinarySecret=" + mBinarySecret +
                ", KeyIdentifier=" + mKeyIdentifier;
    }
}
