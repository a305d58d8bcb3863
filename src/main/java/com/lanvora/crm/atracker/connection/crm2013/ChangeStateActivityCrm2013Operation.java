/*
 * Builds a SOAP Execute request that moves one activity record, given by its id and logical entity
 * name, to fixed State and Status option values. The overrides give BaseCrm2013Operation the SOAP
 * action, the request body and the reply handling. The constructor stores the credentials and sets
 * the STS endpoint to the server URL on inherited fields.
 */
package com.lanvora.crm.atracker.connection.crm2013;

import com.lanvora.crm.atracker.connection.auth.AdfsCredentials;
import com.lanvora.crm.atracker.connection.auth.AuthType;
import com.lanvora.crm.atracker.connection.auth.OfficeCredentials;
import com.lanvora.crm.atracker.logger.Logger;

public class ChangeStateActivityCrm2013Operation extends BaseCrm2013Operation
{
	private String activityId;
	private String activityName;
	
	public ChangeStateActivityCrm2013Operation(String serverUrl, AuthType authType, OfficeCredentials officeCredentials, AdfsCredentials adfsCredentials, String activityId, String activityName)
	{
		super(serverUrl, authType);

		// Credentials are required only for the auth type that uses them. The other credential
		// argument may be null and is stored as given.
		if (authType == AuthType.Office365 && officeCredentials == null)
			throw new IllegalArgumentException("ChangeStateActivityOperation: CRM credentials couldn't be null when using Office365 authentication.");
		
		if (authType == AuthType.ADFS && adfsCredentials == null)
			throw new IllegalArgumentException("ChangeStateActivityOperation: CRM credentials couldn't be null when using ADFS authentication.");

		// Both values go into the EntityMoniker reference as its Id and LogicalName, so they are
		// rejected here if null or empty, before any body is built.
		if (activityId == null || activityId.length() <= 0)
			throw new IllegalArgumentException("ChangeStateActivityOperation: activity Id couldn't be null or empty");
		
		if (activityName == null || activityName.length() <= 0)
			throw new IllegalArgumentException("ChangeStateActivityOperation: activity name couldn't be null or empty");

		stsEndpoint = this.serverUrl;
		this.officeCredentials = officeCredentials;
		this.adfsCredentials = adfsCredentials;
		
		this.activityId = activityId;
		this.activityName = activityName;
	}

	@Override
	protected BaseCrm2013Operation.SoapActions getSoapAction()
	{
		return BaseCrm2013Operation.SoapActions.ORGANIZATION_EXECUTE;
	}

	@Override
	protected String getSoapBody()
	{
		String body = null;

		try
		{
			// EntityMoniker references the activity through getEntityReferenceValue. State and
			// Status are written as OptionSetValue elements with the fixed values 1 and 2, so
			// every instance requests the same target state whatever the activity.
			body = "<s:Body><Execute xmlns=\"http://schemas.microsoft.com/xrm/2011/Contracts/Services\"><request i:type=\"f:SetStateRequest\" xmlns:b=\"http://schemas.microsoft.com/xrm/2011/Contracts\" xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:f=\"http://schemas.microsoft.com/crm/2011/Contracts\"><b:Parameters xmlns:c=\"http://schemas.datacontract.org/2004/07/System.Collections.Generic\">"
					+ Crm2013SoapFormatter.getKeyValuePairValue("EntityMoniker", Crm2013SoapFormatter.ENTITY_REFERENCE_TYPE, Crm2013SoapFormatter.getEntityReferenceValue(this.activityId, this.activityName))
					+ Crm2013SoapFormatter.getKeyValuePairValue("State", Crm2013SoapFormatter.OPTION_SET_TYPE, "<b:Value>1</b:Value>")
					+ Crm2013SoapFormatter.getKeyValuePairValue("Status", Crm2013SoapFormatter.OPTION_SET_TYPE, "<b:Value>2</b:Value>")
					+ "</b:Parameters><b:RequestId i:nil=\"true\"/><b:RequestName>SetState</b:RequestName></request></Execute></s:Body>";
		}
		catch (Exception ex)
		{
			Logger.logApplicationException(ex, ChangeStateActivityCrm2013Operation.class.toString() + ".getSoapBody() Failed.");
		}

		return body;
	}

	/**
	 * Any reply that reaches this method counts as success, and the response text is not
	 * inspected.
	 */
	@Override
	protected boolean handleServerResponse(String response)
	{
		return true;
	}
}
