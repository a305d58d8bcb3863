/*
 * Mutable holder for three strings, a key identifier and a long and a short cipher value. They are
 * set through the constructor or individual setters and read back unchanged, and no validation is
 * done.
 */
package com.lanvora.crm.atracker.connection.auth;

public class OfficeCredentials {
    private String mKeyIdentifier;
    private String mCipherValueLong;
    private String mCipherValueShort;

    public OfficeCredentials(String keyIdentifier, String cipherValueLong, String cipherValueShort) {
        mKeyIdentifier = keyIdentifier;
        mCipherValueLong = cipherValueLong;
        mCipherValueShort = cipherValueShort;
    }

    public void setKeyIdentifier(String keyIdentifier) {
        mKeyIdentifier = keyIdentifier;
    }

    public String getKeyIdentifier() {
        return mKeyIdentifier;
    }

    public void setCipherValueLong(String cipherValueLong) {
        mCipherValueLong = cipherValueLong;
    }

    public String getCipherValueLong() {
        return mCipherValueLong;
    }

    public void setCipherValueShort(String cipherValueShort) {
        mCipherValueShort = cipherValueShort;
    }

    public String getCipherValueShort() {
        return mCipherValueShort;
    }

    @Override
    public String toString() {
        // Lists the short cipher value before the long one, the reverse of the field and
        // constructor order, and prints null for any value that is unset.
        return "OfficeCredentials: " +
                "KeyIdentifier=" + mKeyIdentifier +
                ", CipherValueShort=" + mCipherValueShort +
                ", CipherValueLong=" + mCipherValueLong;
    }

}
