package com.lanvora.crm.atracker.connection.onpremise;

import com.lanvora.crm.atracker.R;
import com.lanvora.crm.atracker.connection.BaseOperation;
import com.lanvora.crm.atracker.connection.auth.AdfsCredentials;
import com.lanvora.crm.atracker.logger.Logger;
import com.lanvora.crm.atracker.miscellaneous.XmlUtility;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;


import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Asks ADFS (WS-Trust 1.3, user name and password) for a token to the CRM organization service.
 */
public class RetrieveSecurityTokenAdfsOperation extends BaseOperation {

    /**
     * Matches an EncryptedData start tag with or without a prefix and keeps the qualified name in
     * group 1. E.g. "<xenc:EncryptedData " gives "xenc:EncryptedData". The required following
     * character excludes longer names such as EncryptedDataX.
     */
    private static final Pattern ENCRYPTED_DATA_START = Pattern.compile("<(([\\w.-]+:)?EncryptedData)[\\s>/]");

    private String serverUrl;
    private String stsEndpoint;
    private String userName;
    private String password;

    private AdfsCredentials credentials;

    public RetrieveSecurityTokenAdfsOperation(String serverUrl, String stsEndpoint, String userName, String password) {
        this.serverUrl = serverUrl;
        this.stsEndpoint = stsEndpoint;
        this.userName = userName;
        this.password = password;
    }

    @Override
    protected String getServerUrl() {
        // WS-Trust 1.3 user name endpoint below the token service; e.g. an endpoint ending in
        // "/trust" becomes "/trust/13/usernamemixed".
        return stsEndpoint + "/13/usernamemixed";
    }

    @Override
    protected String getServerRequest() {
        long now = System.currentTimeMillis();
        // A slash is added only when missing, so ".../crm" and ".../crm/" both give
        // ".../crm/XRMServices/2011/Organization.svc".
        String organizationServiceUrl = (serverUrl.endsWith("/") ? serverUrl : serverUrl + "/") + "XRMServices/2011/Organization.svc";

        // To must equal the URL the request is posted to. User name and password are escaped
        // because they are element text.
        return "<s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\" xmlns:a=\"http://www.w3.org/2005/08/addressing\""
                + " xmlns:u=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd\">"
                + "<s:Header>"
                + "<a:Action s:mustUnderstand=\"1\">http://docs.oasis-open.org/ws-sx/ws-trust/200512/RST/Issue</a:Action>"
                + "<a:MessageID>urn:uuid:" + UUID.randomUUID() + "</a:MessageID>"
                + "<a:ReplyTo><a:Address>http://www.w3.org/2005/08/addressing/anonymous</a:Address></a:ReplyTo>"
                + "<a:To s:mustUnderstand=\"1\">" + getServerUrl() + "</a:To>"
                + "<o:Security s:mustUnderstand=\"1\" xmlns:o=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd\">"
                + "<u:Timestamp u:Id=\"_0\"><u:Created>" + formatTime(now) + "</u:Created>"
                + "<u:Expires>" + formatTime(now + 60 * 60 * 1000) + "</u:Expires></u:Timestamp>"
                + "<o:UsernameToken u:Id=\"uuid-" + UUID.randomUUID() + "-1\">"
                + "<o:Username>" + XmlUtility.escapeForXML(userName) + "</o:Username>"
                + "<o:Password Type=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-username-token-profile-1.0#PasswordText\">"
                + XmlUtility.escapeForXML(password) + "</o:Password>"
                + "</o:UsernameToken>"
                + "</o:Security>"
                + "</s:Header>"
                + "<s:Body>"
                + "<trust:RequestSecurityToken xmlns:trust=\"http://docs.oasis-open.org/ws-sx/ws-trust/200512\">"
                + "<wsp:AppliesTo xmlns:wsp=\"http://schemas.xmlsoap.org/ws/2004/09/policy\"><a:EndpointReference>"
                + "<a:Address>" + organizationServiceUrl + "</a:Address></a:EndpointReference></wsp:AppliesTo>"
                + "<trust:RequestType>http://docs.oasis-open.org/ws-sx/ws-trust/200512/Issue</trust:RequestType>"
                + "</trust:RequestSecurityToken>"
                + "</s:Body>"
                + "</s:Envelope>";
    }

    /**
     * The encrypted token is kept as the text the service sent, because it goes unchanged into
     * the header of every later request.
     */
    @Override
    protected boolean handleServerResponse(String response) {
        try {
            Document document = parseXml(response);

            // Defaults for a reply without Lifetime: now, and 3,600,000 ms (one hour) later.
            long now = System.currentTimeMillis();
            String created = formatTime(now);
            String expires = formatTime(now + 60 * 60 * 1000);
            Element lifetime = firstElement(document.getDocumentElement(), "Lifetime");
            if (lifetime != null) {
                Element createdElement = firstElement(lifetime, "Created");
                Element expiresElement = firstElement(lifetime, "Expires");
                // The reply values replace the defaults only when both are present, so Created and
                // Expires always come from one source.
                if (createdElement != null && expiresElement != null) {
                    created = createdElement.getTextContent();
                    expires = expiresElement.getTextContent();
                }
            }

            // Cut from the raw text, not the DOM, so the token goes out byte for byte as received.
            // The cut runs from the first start tag to the first matching end tag after it. E.g.
            // group "xenc:EncryptedData" gives end tag "</xenc:EncryptedData>".
            String encryptedData = null;
            Matcher matcher = ENCRYPTED_DATA_START.matcher(response);
            if (matcher.find()) {
                String endTag = "</" + matcher.group(1) + ">";
                int end = response.indexOf(endTag, matcher.start());
                if (end != -1) {
                    encryptedData = response.substring(matcher.start(), end + endTag.length());
                }
            }

            Element binarySecret = firstElement(document.getDocumentElement(), "BinarySecret");

            // The key identifier under RequestedAttachedReference is preferred. Without that
            // element, the first one anywhere in the reply is used.
            Element reference = firstElement(document.getDocumentElement(), "RequestedAttachedReference");
            Element keyIdentifier = firstElement(reference != null ? reference : document.getDocumentElement(), "KeyIdentifier");

            // The header needs all three parts; otherwise this falls through to the error message
            // below.
            if (encryptedData != null && binarySecret != null && keyIdentifier != null) {
                credentials = new AdfsCredentials(created, expires, encryptedData, binarySecret.getTextContent().trim(),
                        keyIdentifier.getTextContent().trim());
                return true;
            }
        } catch (Exception ex) {
            Logger.logApplicationException(ex, RetrieveSecurityTokenAdfsOperation.class.toString() + ".handleServerResponse() Failed.");
        }
        // Reached both on a parse error and on a reply that lacks one of the parts.
        errorMessage = context.getString(R.string.connection_couldnt_retrieve_security_token);
        return false;
    }

    public AdfsCredentials getCredentials() {
        return credentials;
    }

    /**
     * Searches all descendants in any namespace in document order; null when there is no match.
     */
    private static Element firstElement(Element parent, String localName) {
        NodeList list = parent.getElementsByTagNameNS("*", localName);
        return list.getLength() > 0 ? (Element) list.item(0) : null;
    }

    /**
     * A new format per call, since SimpleDateFormat is not thread safe. Locale.US keeps ASCII
     * digits, and UTC matches the literal Z.
     */
    private static String formatTime(long time) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(time));
    }
}
