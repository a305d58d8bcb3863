package com.lanvora.crm.atracker.connection.crmSts;

import com.lanvora.crm.atracker.connection.crm2013.RetrieveSecurityTokenOperation;

/**
 * Live ID token request: the user token request also carries the device token.
 */
public class RetrieveSecurityTokenWLIDOperation extends RetrieveSecurityTokenOperation {

    private String deviceToken;

    public RetrieveSecurityTokenWLIDOperation(String serverUrl, String stsEndpoint, String userName, String password,
                                              String deviceToken, String urnAddress) {
        super(serverUrl, stsEndpoint, userName, password, urnAddress);
        this.deviceToken = deviceToken;
    }

    @Override
    protected String getAdditionalSecurityTokens() {
        // The device token is inserted as the cipher value as given, without escaping. The base
        // class places this token after the user name token.
        return "<wsse:BinarySecurityToken ValueType=\"urn:liveid:device\" xmlns:wsse=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd\">"
                + "<EncryptedData Id=\"BinaryDAToken0\" Type=\"http://www.w3.org/2001/04/xmlenc#Element\" xmlns=\"http://www.w3.org/2001/04/xmlenc#\">"
                + "<EncryptionMethod Algorithm=\"http://www.w3.org/2001/04/xmlenc#tripledes-cbc\"/>"
                + "<ds:KeyInfo xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\"><ds:KeyName>http://Passport.NET/STS</ds:KeyName></ds:KeyInfo>"
                + "<CipherData><CipherValue>" + deviceToken + "</CipherValue></CipherData>"
                + "</EncryptedData>"
                + "</wsse:BinarySecurityToken>";
    }
}
