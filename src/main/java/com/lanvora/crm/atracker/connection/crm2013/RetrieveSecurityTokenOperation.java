package com.lanvora.crm.atracker.connection.crm2013;

import com.lanvora.crm.atracker.connection.BaseOperation;
import com.lanvora.crm.atracker.logger.Logger;
import com.lanvora.crm.atracker.miscellaneous.XmlUtility;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;


import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Asks the online security token service (WS-Trust 2005) for a token for the user and keeps the
 * key identifier and the two cipher values the CRM service header needs.
 */
public class RetrieveSecurityTokenOperation extends BaseOperation {

    private String serverUrl;
    private String stsEndpoint;
    private String userName;
    private String password;
    private String urnAddress;

    /**
     * Set by handleServerResponse and never reset; each stays null while no answer has held it.
     */
    private String keyIdentifier;
    private String cipherValueShort;
    private String cipherValueLong;

    public RetrieveSecurityTokenOperation(String serverUrl, String stsEndpoint, String userName, String password,
                                          String urnAddress) {
        this.serverUrl = serverUrl;
        this.stsEndpoint = stsEndpoint;
        this.userName = userName;
        this.password = password;
        this.urnAddress = urnAddress;
    }

    @Override
    protected String getServerUrl() {
        return serverUrl;
    }

    /**
     * Extra tokens placed in the security header after the user name token.
     */
    protected String getAdditionalSecurityTokens() {
        return "";
    }

    @Override
    protected String getServerRequest() {
        // A new format per call, since SimpleDateFormat is not thread safe. UTC matches the
        // literal Z.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Expires is 60 * 60 * 1000 = 3,600,000 ms after Created, so the request timestamp is
        // valid for one hour.
        long now = System.currentTimeMillis();

        // User name and password are escaped because they are element text. The endpoint, the urn
        // address and the extra tokens are inserted as given.
        return "<s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\" xmlns:a=\"http://www.w3.org/2005/08/addressing\""
                + " xmlns:u=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd\">"
                + "<s:Header>"
                + "<a:Action s:mustUnderstand=\"1\">http://schemas.xmlsoap.org/ws/2005/02/trust/RST/Issue</a:Action>"
                + "<a:MessageID>urn:uuid:" + UUID.randomUUID() + "</a:MessageID>"
                + "<a:ReplyTo><a:Address>http://www.w3.org/2005/08/addressing/anonymous</a:Address></a:ReplyTo>"
                + "<a:To s:mustUnderstand=\"1\">" + stsEndpoint + "</a:To>"
                + "<o:Security s:mustUnderstand=\"1\" xmlns:o=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd\">"
                + "<u:Timestamp u:Id=\"_0\"><u:Created>" + format.format(new Date(now)) + "</u:Created>"
                + "<u:Expires>" + format.format(new Date(now + 60 * 60 * 1000)) + "</u:Expires></u:Timestamp>"
                + "<o:UsernameToken u:Id=\"user\"><o:Username>" + XmlUtility.escapeForXML(userName) + "</o:Username>"
                + "<o:Password>" + XmlUtility.escapeForXML(password) + "</o:Password></o:UsernameToken>"
                + getAdditionalSecurityTokens()
                + "</o:Security>"
                + "</s:Header>"
                + "<s:Body>"
                + "<t:RequestSecurityToken xmlns:t=\"http://schemas.xmlsoap.org/ws/2005/02/trust\">"
                + "<wsp:AppliesTo xmlns:wsp=\"http://schemas.xmlsoap.org/ws/2004/09/policy\"><a:EndpointReference>"
                + "<a:Address>" + urnAddress + "</a:Address></a:EndpointReference></wsp:AppliesTo>"
                + "<t:RequestType>http://schemas.xmlsoap.org/ws/2005/02/trust/Issue</t:RequestType>"
                + "</t:RequestSecurityToken>"
                + "</s:Body>"
                + "</s:Envelope>";
    }

    /**
     * The answer holds the key identifier, then the cipher value of the encrypted key (short) and
     * the one of the encrypted data (long).
     */
    @Override
    protected boolean handleServerResponse(String response) {
        try {
            Document document = parseXml(response);

            // Any namespace is matched. Only the first key identifier and the first two cipher
            // values in document order are used.
            NodeList keyIdentifiers = document.getElementsByTagNameNS("*", "KeyIdentifier");
            NodeList cipherValues = document.getElementsByTagNameNS("*", "CipherValue");
            if (keyIdentifiers.getLength() > 0) {
                keyIdentifier = keyIdentifiers.item(0).getTextContent();
            }
            if (cipherValues.getLength() > 0) {
                cipherValueShort = cipherValues.item(0).getTextContent();
            }
            if (cipherValues.getLength() > 1) {
                cipherValueLong = cipherValues.item(1).getTextContent();
            }
        } catch (Exception ex) {
            Logger.logApplicationException(ex, RetrieveSecurityTokenOperation.class.toString() + ".handleServerResponse() Failed.");
        }
        // The CRM header needs all three values, so a partial answer fails even though the values
        // found stay set.
        return keyIdentifier != null && cipherValueShort != null && cipherValueLong != null;
    }

    public String getKeyIdentifier() {
        return keyIdentifier;
    }

    public String getCipherValueLong() {
        return cipherValueLong;
    }

    public String getCipherValueShort() {
        return cipherValueShort;
    }
}
