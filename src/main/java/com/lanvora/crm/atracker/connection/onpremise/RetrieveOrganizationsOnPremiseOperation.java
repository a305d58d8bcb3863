/*
 * Asks the CRM discovery service for the organizations available to the credentials from
 * Preferences and keeps the answers as OrganizationInfo objects. BaseOperation drives the exchange
 * through getServerUrl, getServerRequest and handleServerResponse, and its authType chooses the
 * endpoint. Parsed entries collect in the organizations list. getOrganizationInfo searches that
 * list by friendly name and getOrganizationInfos copies it into an array, so both see entries only
 * after a response has been handled.
 */
package com.lanvora.crm.atracker.connection.onpremise;

import com.lanvora.crm.atracker.connection.BaseOperation;
import com.lanvora.crm.atracker.connection.IRetrieveOrganizationsOperation;
import com.lanvora.crm.atracker.connection.auth.AuthType;
import com.lanvora.crm.atracker.data.OrganizationInfo;
import com.lanvora.crm.atracker.logger.Logger;
import com.lanvora.crm.atracker.miscellaneous.Preferences;
import com.lanvora.crm.atracker.miscellaneous.XmlUtility;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class RetrieveOrganizationsOnPremiseOperation extends BaseOperation implements IRetrieveOrganizationsOperation
{
    /**
     * Prefixed to each service path, which starts with "/", so a host that ends in "/" produces a
     * doubled slash in the URL.
     */
    private String host;
    /**
     * Only handleServerResponse adds to this list; entries from each handled response are appended
     * after those already held.
     */
    private ArrayList<OrganizationInfo> organizations;
    private static final String USERID_PLACEHOLDER = "%USERID%";
    private static final String PASSWORD_PLACEHOLDER = "%PASSWORD%";

    public RetrieveOrganizationsOnPremiseOperation(String host)
    {
        this.host = host;
        organizations = new ArrayList<>();
    }
    
    @Override
    protected String getServerUrl () {
        // Only SPLA selects the SPLA discovery path; any other authType gets the AD path with
        // ?WSDL. For host "H" without SPLA, the result is
        // "H/mscrmservices/2007/ad/crmdiscoveryservice.asmx?WSDL".
        if (authType == AuthType.SPLA) {
            return host + "/MSCRMServices/2007/SPLA/CrmDiscoveryService.asmx";
        }
        return host + "/mscrmservices/2007/ad/crmdiscoveryservice.asmx?WSDL";
    }

    @Override
    protected String getServerRequest () {
        String request = null;
        try {
            request = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" +
                    "<soapenv:Envelope xmlns:soapenv=\"http://www.w3.org/2003/05/soap-envelope\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">\n" +
                    "<soapenv:Body>\n" +
                    "<Execute xmlns=\"http://schemas.microsoft.com/crm/2007/CrmDiscoveryService\">\n" +
                    "<Request xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:type=\"RetrieveOrganizationsRequest\">\n" +
                    "<UserId><![CDATA[" + USERID_PLACEHOLDER + "]]></UserId>\n" +
                    " <Password><![CDATA[" + PASSWORD_PLACEHOLDER + "]]></Password>\n" +
                    " </Request>\n" +
                    "</Execute>\n" +
                    "</soapenv:Body>\n" +
                    "</soapenv:Envelope>";
            
            
            // This envelope carries only the two credentials, with no organization name, under the
            // request type RetrieveOrganizationsRequest.
            request = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" +
                                      "<soapenv:Envelope xmlns:soapenv=\"http://www.w3.org/2003/05/soap-envelope\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">\n" +
                                      "<soapenv:Body>\n" +
                                      "<Execute xmlns=\"http://schemas.microsoft.com/crm/2007/CrmDiscoveryService\">\n" +
                                      "<Request xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:type=\"RetrieveOrganizationsRequest\">\n" +
                                      "<UserId><![CDATA["+ USERID_PLACEHOLDER +"]]></UserId>\n" +
                                      " <Password><![CDATA["+ PASSWORD_PLACEHOLDER +"]]></Password>\n" +
                                      " </Request>\n" +
                                      "</Execute>\n" +
                                      "</soapenv:Body>\n" +
                                      "</soapenv:Envelope>";
            // The credentials sit in CDATA sections, so markup characters pass through unescaped;
            // their own CDATA closing sequence is split across two sections.
            request = request.replace(USERID_PLACEHOLDER, Preferences.getCryptedUserName().replace("]]>", "]]]]><![CDATA[>"));
            // Example: a password "p]]>q" is sent as "p]]]]><![CDATA[>q", which the server's
            // parser joins back into "p]]>q".
            request = request.replace(PASSWORD_PLACEHOLDER,Preferences.getCryptedPassword().replace("]]>", "]]]]><![CDATA[>"));
        }
        catch (Exception ex) {
            // Exceptions, such as a null credential making replace throw, are logged rather than
            // thrown; request is returned as it stood at that point.
            Logger.logApplicationException(ex, RetrieveOrganizationsOnPremiseOperation.class.toString() + ".getServerRequest() Failed.");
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
            Document document = documentBuilder.parse(new ByteArrayInputStream(response.getBytes()));
            // The document's first child is taken as the envelope that the lookups below start
            // from.
            Node rootNode = document.getFirstChild();
             
            if(rootNode != null){
                // Descends through soap:Body, ExecuteResponse and Response to OrganizationDetails;
                // the OrganizationDetail children of that node become the entries.
                Node organizationDetailsNode = XmlUtility.getChildNode(XmlUtility.getChildNode(XmlUtility.getChildNode(XmlUtility.getChildNode(rootNode, "soap:Body"), "ExecuteResponse"), "Response"), "OrganizationDetails");
                Node[] organizationDetails = XmlUtility.getChildNodes(organizationDetailsNode, "OrganizationDetail");
                // A null or empty result adds nothing, yet the method still returns true, so after
                // success an empty list means the reply held no entries.
                if(organizationDetails != null && organizationDetails.length != 0){
                    for(int i = 0; i < organizationDetails.length; i++){
                        Node organizationDetailNode = organizationDetails[i];
                        // Each OrganizationInfo is built from its own node. An exception here
                        // stops the loop, keeps the entries already added, and makes the method
                        // return false.
                        OrganizationInfo organizationDetail = new OrganizationInfo(organizationDetailNode);
                        organizations.add(organizationDetail);
                    }
                }
            }
            // true only means the reply parsed and every entry was built without an exception.
            return true;
        }
        catch(Exception ex){
            Logger.logApplicationException(ex, RetrieveOrganizationsOnPremiseOperation.class.toString() + ".handleServerResponse() Failed.");
        }
        return false;
    }
    
    /**
     * Returns the first entry whose friendly name equals the argument ignoring case, so "Sales"
     * matches "SALES". A null argument or no match gives null, and entries whose name is null are
     * passed over.
     */
    public OrganizationInfo getOrganizationInfo (String organizationFriendlyName)
    {
        if(organizationFriendlyName != null && organizations != null){
            for(int i = 0; i < organizations.size(); i++){
                OrganizationInfo organizationInfo = organizations.get(i);
                if(organizationInfo.getOrganizationFriendlyName() != null && organizationInfo.getOrganizationFriendlyName().equalsIgnoreCase(organizationFriendlyName)){
                    return organizationInfo;
                }
            }
        }
        return null;
    }
    
    @Override
    public OrganizationInfo[] getOrganizationInfos () {
        // Given an array of exactly the list's size, toArray fills and returns that new array on
        // each call; an empty list gives a zero-length array.
        OrganizationInfo[] organizationDetails = new OrganizationInfo[organizations.size()];
        return organizations.toArray(organizationDetails);
    }
}
