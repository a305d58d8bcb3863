/*
 * Issues a WhoAmI request to the organization service and stores the user, business unit and
 * organization ids read from the response. The base operation sends getSoapBody under the
 * organization Execute action, then calls handleServerResponse, which fills the three fields that
 * the getters return. Until a response has been handled, or if it has no result node, the getters
 * return null.
 */
package com.lanvora.crm.atracker.connection.crm2013;

import com.lanvora.crm.atracker.connection.auth.AdfsCredentials;
import com.lanvora.crm.atracker.connection.auth.AuthType;
import com.lanvora.crm.atracker.connection.auth.OfficeCredentials;
import com.lanvora.crm.atracker.logger.Logger;
import com.lanvora.crm.atracker.miscellaneous.XmlUtility;

import org.w3c.dom.Node;

public class WhoAmICrm2013Operation extends BaseCrm2013Operation {

  private String userId;
  private String businessUnitId;
  private String organizationId;

  public WhoAmICrm2013Operation(String url, AuthType authType, OfficeCredentials officeCredentials,
      AdfsCredentials adfsCredentials) {
    // Credentials are assigned after the super call, so they are set before anything reads them
    // outside the base constructor.
    super(url, authType);
    this.officeCredentials = officeCredentials;
    this.adfsCredentials = adfsCredentials;
    // url in constructor is full url. Correct url saved to variable stsEndpoint in super class
    stsEndpoint = super.getServerUrl();
  }

  /**
   * The organization Execute action is used here, as opposed to the discovery action used when
   * listing organizations.
   */
  protected SoapActions getSoapAction() {
    return SoapActions.ORGANIZATION_EXECUTE;
  }

  protected boolean handleServerResponse(String serverResponse) {
    boolean result = false;

    try {
      Node resultNode = getResultNode(serverResponse);
      // Each id is read from the key/value pairs of the result node by its key name.
      if (resultNode != null) {
        userId = XmlUtility.getValueOfChildKeyValuePairStringAnyTypeByKey(resultNode, "UserId");
        businessUnitId = XmlUtility.getValueOfChildKeyValuePairStringAnyTypeByKey(resultNode, "BusinessUnitId");
        organizationId = XmlUtility.getValueOfChildKeyValuePairStringAnyTypeByKey(resultNode, "OrganizationId");
      }
      // Success is reported whenever no exception is thrown, so a missing result node gives true
      // with all three ids left null.
      result = true;

    } catch (Exception ex) {
      Logger.logApplicationException(ex, WhoAmICrm2013Operation.class.toString()+".handleServerResponse() Failed.");
    }

    return result;
  }

  public String getUserId() {
    return userId;
  }

  public String getBusinessUnitId() {
    return businessUnitId;
  }

  public String getOrganizationId() {
    return organizationId;
  }

  /**
   * The request has an empty Parameters collection, a nil RequestId and WhoAmI as the request
   * name, and takes no input from this object.
   */
  protected String getSoapBody() {
    return "<s:Body>"+
        "<Execute xmlns=\"http://schemas.microsoft.com/xrm/2011/Contracts/Services\">"+
        "<request i:type=\"c:WhoAmIRequest\" xmlns:b=\"http://schemas.microsoft.com/xrm/2011/Contracts\" xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:c=\"http://schemas.microsoft.com/crm/2011/Contracts\">"+
          "<b:Parameters xmlns:d=\"http://schemas.datacontract.org/2004/07/System.Collections.Generic\"/>"+
          "<b:RequestId i:nil=\"true\"/>"+
          "<b:RequestName>WhoAmI</b:RequestName>"+
        "</request>"+
      "</Execute>"+
    "</s:Body>";
  }
}
