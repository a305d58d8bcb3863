/*
 * Sends a Discovery service request for the organizations visible to the caller and keeps the
 * parsed results in this object. The base operation drives the request through the overridden
 * hooks: getServerUrl picks the endpoint by auth type, getSoapAction and getSoapBody supply the
 * message, and handleServerResponse turns each OrganizationDetail node into an OrganizationInfo
 * via parseOrganizationNode. getOrganizationInfo and getOrganizationInfos only read that list, so
 * they return nothing useful until a response has been handled.
 */
package com.lanvora.crm.atracker.connection.crm2013;

import com.lanvora.crm.atracker.connection.IRetrieveOrganizationsOperation;
import com.lanvora.crm.atracker.connection.auth.AdfsCredentials;
import com.lanvora.crm.atracker.connection.auth.AuthType;
import com.lanvora.crm.atracker.connection.auth.OfficeCredentials;
import com.lanvora.crm.atracker.data.OrganizationInfo;
import com.lanvora.crm.atracker.logger.Logger;
import com.lanvora.crm.atracker.miscellaneous.XmlUtility;

import java.util.ArrayList;

import org.w3c.dom.Node;

public class RetrieveOrganizationsCrm2013Operation extends BaseCrm2013Operation implements IRetrieveOrganizationsOperation {

  private String host;

  /**
   * Filled only by handleServerResponse and never cleared, so handling a second response appends
   * to the organizations already stored.
   */
  private ArrayList<OrganizationInfo> organizations;

  public RetrieveOrganizationsCrm2013Operation(String host, AuthType authType, OfficeCredentials officeCredentials,
                                               AdfsCredentials adfsCredentials) {
    // The base class receives the host with the Discovery path appended; this is the URL the NTLM
    // and ADFS branch of getServerUrl defers to.
    super(host + "/XRMServices/2011/Discovery.svc", authType);
    this.host = host;
    this.officeCredentials = officeCredentials;
    this.adfsCredentials = adfsCredentials;
    organizations = new ArrayList<OrganizationInfo>();
  }

  @Override
  protected String getServerUrl() {
    // The host is prefixed with "disco." for Office365 and with "dev." for any other type outside
    // NTLM and ADFS; a null authType also fails every comparison and lands in the final branch.
    if (authType == AuthType.Office365) {
        return "https://disco." + host + "/XRMServices/2011/Discovery.svc";
    } else if (authType == AuthType.NTLM || authType == AuthType.ADFS) {
        return super.getServerUrl();
    } else {
        return "https://dev." + host + "/XRMServices/2011/Discovery.svc";
    }
  }

  @Override
  protected SoapActions getSoapAction() {
    return SoapActions.DISCOVERY_EXECUTE;
  }

  @Override
  protected String getSoapBody() {
    String body = null;
    try {
      body = "<s:Body>" +
              "<Execute xmlns=\"http://schemas.microsoft.com/xrm/2011/Contracts/Discovery\">" +
              "<request i:type=\"RetrieveOrganizationsRequest\" xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\">" +
              "<AccessType>Default</AccessType>" +
              "<Release>Current</Release>" +
              "</request>" +
              "</Execute>" +
              "</s:Body>";
    }
     catch (Exception ex) {
      Logger.logApplicationException(ex, RetrieveOrganizationsCrm2013Operation.class.toString() + ".getSoapBody: Failed.");
    }
    return body;
  }

  @Override
  protected boolean handleServerResponse(String serverResponse) {
    boolean result = false;
    try {
      // A null result node leaves the result false, while any exception during parsing is logged
      // and also reported as false.
      Node resultNode = getResultNode(serverResponse);
      if (resultNode != null) {
        Node[] organizationsNodes = XmlUtility.getChildNodes(resultNode, "OrganizationDetail");
        // An empty or missing detail list still counts as success, with nothing added.
        if (organizationsNodes != null && organizationsNodes.length > 0) {
          for (int i = 0; i < organizationsNodes.length; i++) {
            OrganizationInfo info = parseOrganizationNode(organizationsNodes[i]);
            organizations.add(info);
          }
        }
        result = true;
      }
    }
    catch(Exception ex){
      Logger.logApplicationException(ex, RetrieveOrganizationsCrm2013Operation.class.toString() + ".handleServerResponse() Failed.");
    }
    return result;
  }

  /**
   * Reads the id, unique name, friendly name and version from child nodes, and the three service
   * URLs from the key/value pairs under Endpoints, passing them to OrganizationInfo in that order.
   */
  private OrganizationInfo parseOrganizationNode(Node organizationNode) {
    String uniqueId =  XmlUtility.getNodeValue(XmlUtility.getChildNode(organizationNode, "OrganizationId"));
    String uniqueName =  XmlUtility.getNodeValue(XmlUtility.getChildNode(organizationNode, "UniqueName"));
    String name =  XmlUtility.getNodeValue(XmlUtility.getChildNode(organizationNode, "FriendlyName"));

    Node endPointsNode = XmlUtility.getChildNode(organizationNode, "Endpoints");
    String orgDataServiceUrl =  XmlUtility.getValueOfChildKeyValuePairEndpointByKey(endPointsNode, "OrganizationDataService");
    String orgServiceUrl =  XmlUtility.getValueOfChildKeyValuePairEndpointByKey(endPointsNode, "OrganizationService");
    String webAppUrl =  XmlUtility.getValueOfChildKeyValuePairEndpointByKey(endPointsNode, "WebApplication");

    String orgVersion =  XmlUtility.getNodeValue(XmlUtility.getChildNode(organizationNode, "OrganizationVersion"));

    return new OrganizationInfo(uniqueId, uniqueName, name,
            orgDataServiceUrl, orgServiceUrl, webAppUrl, orgVersion);
  }

  /**
   * Returns the first stored organization whose friendly name matches ignoring case, for example
   * "Sales" matches "SALES"; entries with a null friendly name are skipped, and a null argument or
   * no match gives null.
   */
  public OrganizationInfo getOrganizationInfo(String orgFriendlyName) {
    OrganizationInfo organizationInfo = null;
    if (orgFriendlyName != null && organizations != null) {
      for (int i = 0; i < organizations.size(); i++) {
        OrganizationInfo item = organizations.get(i);
        if (item.getOrganizationFriendlyName() != null &&
                item.getOrganizationFriendlyName().equalsIgnoreCase(orgFriendlyName)) {
          organizationInfo = item;
          break;
        }
      }
    }
    return organizationInfo;
  }

  @Override
  public OrganizationInfo[] getOrganizationInfos() {
    // The array is sized to the list, so toArray fills and returns it; with no organizations the
    // result is an empty array, never null.
    OrganizationInfo[] infos = new OrganizationInfo[organizations.size()];
    return organizations.toArray(infos);
  }
}
