package com.lanvora.crm.atracker.connection.crmSts;

import com.lanvora.crm.atracker.connection.BaseOperation;
import com.lanvora.crm.atracker.connection.auth.AuthType;
import com.lanvora.crm.atracker.logger.Logger;
import com.lanvora.crm.atracker.miscellaneous.Preferences;



import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads the service WSDL and keeps the location of the imported document that holds the
 * authentication policy.
 */
public class RetrieveLocationOperation extends BaseOperation {

    private String hostAddress;
    private String location;

    public RetrieveLocationOperation(String hostAddress) {
        this.hostAddress = hostAddress;
    }

    @Override
    protected String getServerUrl() {
        // Office 365 fetches the discovery WSDL on the "disco." host and ADFS the organization
        // WSDL on the host itself. Every other type fetches the discovery WSDL on the "dev." host.
        if (authType == AuthType.Office365) {
            return "https://disco." + hostAddress + "/XRMServices/2011/Discovery.svc?wsdl";
        } else if (authType == AuthType.ADFS) {
            // The host address has no scheme; take it from the URL the user entered.
            String scheme = Preferences.getUrl().startsWith("http:") ? "http://" : "https://";
            return scheme + hostAddress + "/XRMServices/2011/Organization.svc?wsdl";
        }
        return "https://dev." + hostAddress + "/XRMServices/2011/Discovery.svc?wsdl";
    }

    @Override
    protected String getServerRequest() {
        return null;
    }

    @Override
    protected boolean handleServerResponse(String response) {
        try {
            Document document = parseXml(response);

            // Only direct children of the root are checked, and only the first import counts. An
            // empty location attribute becomes null.
            for (Node child = document.getDocumentElement().getFirstChild(); child != null; child = child.getNextSibling()) {
                if (child.getNodeType() == Node.ELEMENT_NODE && "import".equals(child.getLocalName())) {
                    String value = ((Element) child).getAttribute("location");
                    location = value.length() > 0 ? value : null;
                    break;
                }
            }
            // True once the reply parses, even without an import; getLocation then stays null.
            return true;
        } catch (Exception ex) {
            Logger.logApplicationException(ex, RetrieveLocationOperation.class.toString() + ".handleServerResponse() Failed.");
        }
        return false;
    }

    public String getLocation() {
        return location;
    }
}
