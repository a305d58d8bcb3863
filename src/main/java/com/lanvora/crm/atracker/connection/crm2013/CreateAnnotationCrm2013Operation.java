/*
 * Builds a SOAP Create request for an annotation record that carries a file: its name, its content
 * and a reference to the record it belongs to, given by id and logical entity name. The overrides
 * give BaseCrm2013Operation the Create action, the body and the reply handling. The constructor
 * stores every argument as given.
 */
package com.lanvora.crm.atracker.connection.crm2013;

import com.lanvora.crm.atracker.connection.auth.AdfsCredentials;
import com.lanvora.crm.atracker.connection.auth.AuthType;
import com.lanvora.crm.atracker.connection.auth.OfficeCredentials;
import com.lanvora.crm.atracker.logger.Logger;
import com.lanvora.crm.atracker.miscellaneous.XmlUtility;

public class CreateAnnotationCrm2013Operation extends BaseCrm2013Operation
{
	private String fileName;
	private String fileData;
	private String objectId;
	private String objectType;
	
	public CreateAnnotationCrm2013Operation(String serverUrl, AuthType authType, OfficeCredentials officeCredentials, AdfsCredentials adfsCredentials, String fileName, String fileData, String objectId, String objectType)
	{
		super(serverUrl, authType);

		this.stsEndpoint = getServerUrl();

		this.adfsCredentials = adfsCredentials;
		this.officeCredentials = officeCredentials;
		
		this.fileName = fileName;
		this.fileData = fileData;
		this.objectId = objectId;
		this.objectType = objectType;
	}

	@Override
	protected BaseCrm2013Operation.SoapActions getSoapAction()
	{
		return BaseCrm2013Operation.SoapActions.ORGANIZATION_CREATE;
	}

	/**
	 * Only the file name is escaped, so fileData must already be valid XML text (for example
	 * base64); a null value is written as the text "null".
	 */
	@Override
	protected String getSoapBody()
	{
		String body = null;
		
		try
		{
			// The Attributes block lists filename, documentbody and objectid in that order, each
			// as a KeyValuePair built by Crm2013SoapFormatter. The closing part sets the entity's
			// LogicalName to annotation.
			body = "<s:Body><Create xmlns=\"http://schemas.microsoft.com/xrm/2011/Contracts/Services\"><entity xmlns:b=\"http://schemas.microsoft.com/xrm/2011/Contracts\" xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\"><b:Attributes xmlns:c=\"http://schemas.datacontract.org/2004/07/System.Collections.Generic\">";
			body += Crm2013SoapFormatter.getKeyValuePairValue("filename", Crm2013SoapFormatter.STRING_TYPE, XmlUtility.escapeForXML(this.fileName));
			body += Crm2013SoapFormatter.getKeyValuePairValue("documentbody", Crm2013SoapFormatter.STRING_TYPE, this.fileData);
			// objectid is typed EntityReference, so the related record is written as an Id plus a
			// LogicalName taken from objectType.
			String objectIdStr = Crm2013SoapFormatter.getEntityReferenceValue(this.objectId, this.objectType);
			body += Crm2013SoapFormatter.getKeyValuePairValue("objectid", Crm2013SoapFormatter.ENTITY_REFERENCE_TYPE, objectIdStr);
			body += "</b:Attributes><b:EntityState i:nil=\"true\"/><b:FormattedValues xmlns:c=\"http://schemas.datacontract.org/2004/07/System.Collections.Generic\"/><b:Id>00000000-0000-0000-0000-000000000000</b:Id><b:LogicalName>annotation</b:LogicalName><b:RelatedEntities xmlns:c=\"http://schemas.datacontract.org/2004/07/System.Collections.Generic\"/></entity></Create></s:Body>";
		}
		catch (Exception ex)
		{
			Logger.logApplicationException(ex, CreateAnnotationCrm2013Operation.class.toString() + ".getSoapBody() Failed.");
			// Resetting to null discards any partly built body, so the caller gets either a
			// complete body or null.
			body = null;
		}
		
		return body;
	}

	/**
	 * Success is reported for every reply, and the id of the created annotation is not read.
	 */
	@Override
	protected boolean handleServerResponse(String response)
	{
		return true;
	}
}
