/*
 * Marks one activity as Completed through a legacy SetStateDynamicEntity request. The constructor
 * refuses any null or empty argument, and getServerRequest then fills a fixed SOAP envelope by
 * swapping placeholder tokens for the ticket, organization, activity id and name, and the
 * authentication type taken from the inherited authType. The base operation posts that envelope to
 * the URL from getServerUrl; the reply is not inspected, and handleServerResponse reports success
 * for any response it is given.
 */
package com.lanvora.crm.atracker.connection.crmOld;

import com.lanvora.crm.atracker.connection.BaseOperation;
import com.lanvora.crm.atracker.logger.Logger;

public class ChangeStateActivityOperation extends BaseOperation {

  /**
   * Tokens are delimited by percent signs and swapped in with String.replace, which replaces every
   * literal occurrence in the envelope.
   */
  private static final String CRM_TICKET_PLACEHOLDER = "%CRM_TICKET%";
  private static final String ORGANIZATION_PLACEHOLDER = "%ORGANIZATION%";
  private static final String ACTIVITY_ID_PLACEHOLDER = "%ACTIVITY_ID%";
  private static final String ACTIVITY_NAME_PLACEHOLDER = "%ACTIVITY_NAME%";
  private static final String AUTHENTICATION_TYPE_PLACEHOLDER = "%AUTHENTICATIONTYPE%";

  private String crmServiceUrl;
  private String crmTicket;
  private String organization;
  private String activityId;
  private String activityName;


  /**
   * Each of the five values must be non-null and non-empty, otherwise IllegalArgumentException is
   * thrown naming the field; this also guarantees that the replace calls below never receive a
   * null replacement for these values.
   */
  public ChangeStateActivityOperation(String crmServiceUrl, String crmTicket, String organization,
      String activityId, String activityName) {
    super();
    if(crmServiceUrl == null || crmServiceUrl.length() <= 0){
      throw new IllegalArgumentException("ChangeStateActivityOperation: CRM service Url couldn't be null or empty");
    }

    if(crmTicket == null || crmTicket.length() <=0){
      throw new IllegalArgumentException("ChangeStateActivityOperation: CRM Ticket couldn't be null or empty");
    }

    if(organization == null || organization.length() <=0){
      throw new IllegalArgumentException("ChangeStateActivityOperation: organization couldn't be null or empty");
    }

    if(activityId == null || activityId.length() <= 0){
      throw new IllegalArgumentException("ChangeStateActivityOperation: activity Id couldn't be null or empty");
    }

    if(activityName == null || activityName.length() <= 0){
      throw new IllegalArgumentException("ChangeStateActivityOperation: activity name couldn't be null or empty");
    }

    this.crmServiceUrl = crmServiceUrl;
    this.crmTicket = crmTicket;
    this.organization = organization;
    this.activityId = activityId;
    this.activityName = activityName;
  }

	@Override
	protected String getServerUrl() {
		return crmServiceUrl;
	}

	/**
	 * The envelope carries the ticket and organization in the CrmAuthenticationToken header and
	 * the activity id and entity name in the request entity, with State fixed to Completed and
	 * Status fixed to 2.
	 */
	protected String getServerRequest() {
		String request = null;
		
		try {
		
      request = "<soapenv:Envelope xmlns:soapenv=\"http://www.w3.org/2003/05/soap-envelope\" "+
               "               xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">"+
               "	<soapenv:Header>\n"+
               "		<CrmAuthenticationToken xmlns=\"http://schemas.microsoft.com/crm/2007/WebServices\"\n" +
               "            soapenv:mustUnderstand=\"false\">\n"+
               "			<AuthenticationType xmlns=\"http://schemas.microsoft.com/crm/2007/CoreTypes\">" +
                                                  AUTHENTICATION_TYPE_PLACEHOLDER + "</AuthenticationType>\n"+
               "            <CrmTicket xmlns=\"http://schemas.microsoft.com/crm/2007/CoreTypes\"><![CDATA[" +
                                       CRM_TICKET_PLACEHOLDER + "]]></CrmTicket>\n"+
               "            <OrganizationName xmlns=\"http://schemas.microsoft.com/crm/2007/CoreTypes\"><![CDATA[" +
                                               ORGANIZATION_PLACEHOLDER + "]]></OrganizationName>\n"+
               "            <CallerId xmlns=\"http://schemas.microsoft.com/crm/2007/CoreTypes\">00000000-0000-0000-" +
               "0000-000000000000</CallerId>\n"+
               "		</CrmAuthenticationToken>\n"+
               "	</soapenv:Header>\n"+
               "	<soapenv:Body>"+
               "		<Execute xmlns=\"http://schemas.microsoft.com/crm/2007/WebServices\">"+
               "			<Request xsi:type=\"SetStateDynamicEntityRequest\">"+
               "				<Entity>"+
               "					<Id xmlns=\"http://schemas.microsoft.com/crm/2006/CoreTypes\">" +
                                      ACTIVITY_ID_PLACEHOLDER + "</Id>"+
               "					<Name xmlns=\"http://schemas.microsoft.com/crm/2006/CoreTypes\">" +
                                      ACTIVITY_NAME_PLACEHOLDER + "</Name>"+
               "				</Entity>"+
               "				<State>Completed</State>"+
               "				<Status>2</Status>"+
               "			</Request>"+
               "		</Execute>"+
               "	</soapenv:Body></soapenv:Envelope>";
		
		 // Ticket and organization sit inside CDATA sections, so characters such as less-than or
		 // ampersand in them are not read as markup, while the id and name are inserted as raw
		 // element text.
		 request = "<soapenv:Envelope xmlns:soapenv=\"http://www.w3.org/2003/05/soap-envelope\" "+
		               "               xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">"+
		               "	<soapenv:Header>\n"+
		               "		<CrmAuthenticationToken xmlns=\"http://schemas.microsoft.com/crm/2007/WebServices\"\n" +
		               "            soapenv:mustUnderstand=\"false\">\n"+
		               "			<AuthenticationType xmlns=\"http://schemas.microsoft.com/crm/2007/CoreTypes\">" +
		                                                  AUTHENTICATION_TYPE_PLACEHOLDER + "</AuthenticationType>\n"+
		               "            <CrmTicket xmlns=\"http://schemas.microsoft.com/crm/2007/CoreTypes\"><![CDATA[" +
		                                       CRM_TICKET_PLACEHOLDER + "]]></CrmTicket>\n"+
		               "            <OrganizationName xmlns=\"http://schemas.microsoft.com/crm/2007/CoreTypes\"><![CDATA[" +
		                                               ORGANIZATION_PLACEHOLDER + "]]></OrganizationName>\n"+
		               "            <CallerId xmlns=\"http://schemas.microsoft.com/crm/2007/CoreTypes\">00000000-0000-0000-" +
		               "0000-000000000000</CallerId>\n"+
		               "		</CrmAuthenticationToken>\n"+
		               "	</soapenv:Header>\n"+
		               "	<soapenv:Body>"+
		               "		<Execute xmlns=\"http://schemas.microsoft.com/crm/2007/WebServices\">"+
		               "			<Request xsi:type=\"SetStateDynamicEntityRequest\">"+
		               "				<Entity>"+
		               "					<Id xmlns=\"http://schemas.microsoft.com/crm/2006/CoreTypes\">" +
		                                      ACTIVITY_ID_PLACEHOLDER + "</Id>"+
		               "					<Name xmlns=\"http://schemas.microsoft.com/crm/2006/CoreTypes\">" +
		                                      ACTIVITY_NAME_PLACEHOLDER + "</Name>"+
		               "				</Entity>"+
		               "				<State>Completed</State>"+
		               "				<Status>2</Status>"+
		               "			</Request>"+
		               "		</Execute>"+
		               "	</soapenv:Body></soapenv:Envelope>";

		 // The replacements run one after another on the same string, so a value containing a
		 // later token, such as a ticket that includes %ACTIVITY_ID%, would be rewritten by the
		 // later call.
		 request = request.replace(CRM_TICKET_PLACEHOLDER, crmTicket);
		 request = request.replace(ORGANIZATION_PLACEHOLDER, organization);
		 request = request.replace(ACTIVITY_ID_PLACEHOLDER, activityId);
		 request = request.replace(ACTIVITY_NAME_PLACEHOLDER, activityName);
     // If this throws, for example when authType is null, the catch logs it and the method returns
     // the envelope with the earlier substitutions already applied.
     request = request.replace(AUTHENTICATION_TYPE_PLACEHOLDER, authType.getCrmAuthenticationType());

		
		} catch (Exception ex) {
		  Logger.logApplicationException(ex, ChangeStateActivityOperation.class.toString()+".getServerRequest() Failed.");
		}

		return request;
	}

	/**
	 * The response body is ignored; any reply the base operation passes here counts as success.
	 */
	protected boolean handleServerResponse(String serverResponse) {
		return true;
	}
}
