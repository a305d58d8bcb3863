/*
 * Builds a SOAP request that asks the CRM discovery service for a ticket for one organization,
 * then reads the ticket back from the reply. BaseOperation supplies authType and drives the
 * exchange through the three overridden hooks. getServerUrl picks the endpoint, getServerRequest
 * fills the organization name and the credentials from Preferences into a fixed envelope, and
 * handleServerResponse parses the reply into crmTicket. getCrmTicket returns null until a handled
 * response has filled that field.
 */
package com.lanvora.crm.atracker.connection.onpremise;

import com.lanvora.crm.atracker.connection.BaseOperation;
import com.lanvora.crm.atracker.connection.auth.AuthType;
import com.lanvora.crm.atracker.logger.Logger;
import com.lanvora.crm.atracker.miscellaneous.Preferences;
import com.lanvora.crm.atracker.miscellaneous.XmlUtility;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class RetrieveCrmTicketOnPremiseOperation extends BaseOperation
{
    /**
     * Prefixed to each service path, which starts with "/", so a host that ends in "/" produces a
     * doubled slash in the URL.
     */
    private String host;
    private String organization;
    /**
     * Only handleServerResponse writes this field; it stays null until a response has been
     * handled.
     */
    private String crmTicket = null;
    
    /**
     * Markers inside the envelope template, swapped out by plain String.replace rather than by any
     * format syntax.
     */
    private static final String ORGANIZATION_PLACEHOLDER = "%ORGANIZATION%";
    private static final String USERID_PLACEHOLDER = "%USERID%";
    private static final String PASSWORD_PLACEHOLDER = "%PASSWORD%";

    public RetrieveCrmTicketOnPremiseOperation (String host, String organization)
    {
        this.host = host;
        this.organization = organization;
    }
    
    @Override
    protected String getServerUrl () {
        // Only SPLA selects the SPLA discovery path; every other authType, null included, gets the
        // AD path with ?WSDL appended. For host "H" with SPLA, the result is
        // "H/MSCRMServices/2007/SPLA/CrmDiscoveryService.asmx".
        if(authType == AuthType.SPLA){
            return host + "/MSCRMServices/2007/SPLA/CrmDiscoveryService.asmx";
        }
        return host + "/mscrmservices/2007/ad/crmdiscoveryservice.asmx?WSDL";
    }

    @Override
    protected String getServerRequest () {
        String request = null;
        try {
            request = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
                    "<soapenv:Envelope xmlns:soapenv=\"http://www.w3.org/2003/05/soap-envelope\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soapenv:Body>" +
                    "<Execute xmlns=\"http://schemas.microsoft.com/crm/2007/CrmDiscoveryService\">" +
                    "<Request xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:type=\"RetrieveCrmTicketRequest\">" +
                    "<OrganizationName><![CDATA[" + ORGANIZATION_PLACEHOLDER + "]]></OrganizationName>\n" +
                    " <UserId><![CDATA[" + USERID_PLACEHOLDER + "]]></UserId>\n" +
                    " <Password><![CDATA[" + PASSWORD_PLACEHOLDER + "]]></Password>\n" +
                    " </Request></Execute></soapenv:Body></soapenv:Envelope>";
            
            
            // The template holds each placeholder once, inside a CDATA section, and the
            // substitutions below fill them in.
            request = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
                    "<soapenv:Envelope xmlns:soapenv=\"http://www.w3.org/2003/05/soap-envelope\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soapenv:Body>" +
                    "<Execute xmlns=\"http://schemas.microsoft.com/crm/2007/CrmDiscoveryService\">" +
                    "<Request xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:type=\"RetrieveCrmTicketRequest\">" +
                    "<OrganizationName><![CDATA["
                    + ORGANIZATION_PLACEHOLDER +
                    "]]></OrganizationName>\n" +
                    " <UserId><![CDATA["+ USERID_PLACEHOLDER +"]]></UserId>\n" +
                    " <Password><![CDATA["+ PASSWORD_PLACEHOLDER +"]]></Password>\n" +
                    " </Request></Execute></soapenv:Body></soapenv:Envelope>";
            
            // Values go inside CDATA sections, so angle brackets and ampersands in them need no
            // escaping; a value's own CDATA closing sequence is split across two sections.
            request = request.replace(ORGANIZATION_PLACEHOLDER, organization.replace("]]>", "]]]]><![CDATA[>"));
            // Example: the value "a]]>b" becomes "a]]]]><![CDATA[>b", which a parser reads back as
            // "a]]" followed by ">b", the original value.
            request = request.replace(USERID_PLACEHOLDER, Preferences.getCryptedUserName().replace("]]>", "]]]]><![CDATA[>"));
            request = request.replace(PASSWORD_PLACEHOLDER, Preferences.getCryptedPassword().replace("]]>", "]]]]><![CDATA[>"));
        }
        catch (Exception ex) {
            // Exceptions are logged rather than thrown, for example the NullPointerException that
            // replace raises on a null organization or credential. The request is returned as it
            // stood when the failure happened.
            Logger.logApplicationException(ex, RetrieveCrmTicketOnPremiseOperation.class.toString() + ".getServerRequest() Failed.");
        }
        return request;
    }

    @Override
    protected boolean handleServerResponse (String response)
    {
        try {
            DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
            try {
                // With this feature set, a reply that contains a DOCTYPE declaration throws from
                // parse and the method returns false; a parser without the feature parses as
                // before.
                documentBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            }
            catch (ParserConfigurationException ignored) {
                // parser does not support this feature
            }
            DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
            // getBytes turns the response back into bytes using the platform default charset.
            Document document = documentBuilder.parse(new ByteArrayInputStream(response.getBytes()));
            // The document's first child is taken as the envelope, and the lookups descend by the
            // names soap:Body, ExecuteResponse, Response and CrmTicket.
            Node rootNode = document.getFirstChild();
             
            if(rootNode != null){
                crmTicket = XmlUtility.getNodeValue(XmlUtility.getChildNode(XmlUtility.getChildNode(XmlUtility.getChildNode(XmlUtility.getChildNode(rootNode, "soap:Body"), "ExecuteResponse"), "Response"),"CrmTicket"));
            }
            // true only means the reply parsed and the lookups threw nothing; it does not by
            // itself show that a ticket was found.
            return true;
        }
        catch(Exception ex){
            // Parse errors, a rejected DOCTYPE and any exception from the node lookups all end
            // here and yield false.
            Logger.logApplicationException(ex, RetrieveCrmTicketOnPremiseOperation.class.toString() + ".handleServerResponse() Failed.");
        }
        return false;
    }

    public String getCrmTicket() {
        return crmTicket;
    }
}
