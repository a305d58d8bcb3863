package com.lanvora.crm.atracker.connection.crmSts;

import com.lanvora.crm.atracker.connection.BaseOperation;
import com.lanvora.crm.atracker.connection.auth.AuthType;
import com.lanvora.crm.atracker.logger.Logger;



import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads the authentication policy of the service: the security token service to ask and the
 * address the token must apply to.
 */
public class RetrieveEnpointOperation extends BaseOperation {

    private String location;
    private String stsEndpoint;
    private String urnAddress;

    public RetrieveEnpointOperation(String location) {
        this.location = location;
    }

    @Override
    protected String getServerUrl() {
        return location;
    }

    @Override
    protected String getServerRequest() {
        // No request body is built; only the document at location is fetched.
        return null;
    }

    /**
     * ADFS names its service in the policy's SecureTokenService Identifier; the online services
     * in the Issuer Address of the issued token.
     */
    @Override
    protected boolean handleServerResponse(String response) {
        try {
            Document document = parseXml(response);

            NodeList appliesTo = document.getElementsByTagNameNS("*", "AppliesTo");
            // The first non-blank AppliesTo wins; blank ones are skipped, and the loop stops once
            // one is found.
            for (int i = 0; i < appliesTo.getLength() && urnAddress == null; i++) {
                String text = appliesTo.item(i).getTextContent().trim();
                if (text.length() > 0) {
                    urnAddress = text;
                }
            }

            if (authType == AuthType.ADFS) {
                // Only the first Identifier in document order is taken, whatever its parent.
                NodeList identifiers = document.getElementsByTagNameNS("*", "Identifier");
                if (identifiers.getLength() > 0) {
                    stsEndpoint = identifiers.item(0).getTextContent().trim();
                }
            } else {
                // The first Address whose parent is an Issuer element is taken; other addresses
                // are skipped.
                NodeList addresses = document.getElementsByTagNameNS("*", "Address");
                for (int i = 0; i < addresses.getLength(); i++) {
                    Node parent = addresses.item(i).getParentNode();
                    if (parent != null && "Issuer".equals(parent.getLocalName())) {
                        stsEndpoint = addresses.item(i).getTextContent().trim();
                        break;
                    }
                }
            }
            // True even when neither value was found; callers must check the getters for null.
            return true;
        } catch (Exception ex) {
            Logger.logApplicationException(ex, RetrieveEnpointOperation.class.toString() + ".handleServerResponse() Failed.");
        }
        return false;
    }

    public String getStsEndpoint() {
        return stsEndpoint;
    }

    public String getUrnAddress() {
        return urnAddress;
    }
}
