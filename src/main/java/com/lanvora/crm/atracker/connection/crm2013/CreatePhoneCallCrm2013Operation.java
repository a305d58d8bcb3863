/*
 * Creates a phone call activity over SOAP and keeps the id the server returns for it. The
 * constructor checks the user id and the call's subject. getSoapBody wraps the attributes from
 * getBodyAttributes in a Create envelope for the phonecall entity. handleServerResponse stores the
 * returned id in resultId, which getResultId exposes through IPhoneCallOperation and which is null
 * until a reply with a result node has been handled. The call direction decides whether the user
 * given by userId or the optional recipient is the sender.
 */
package com.lanvora.crm.atracker.connection.crm2013;

import com.lanvora.crm.atracker.connection.IPhoneCallOperation;
import com.lanvora.crm.atracker.connection.auth.AdfsCredentials;
import com.lanvora.crm.atracker.connection.auth.AuthType;
import com.lanvora.crm.atracker.connection.auth.OfficeCredentials;
import com.lanvora.crm.atracker.data.ActivityPhoneCallInfo;
import com.lanvora.crm.atracker.data.PhoneActivityInfo;
import com.lanvora.crm.atracker.logger.Logger;
import com.lanvora.crm.atracker.miscellaneous.DateTimeUtils;
import com.lanvora.crm.atracker.miscellaneous.XmlUtility;

import java.util.Date;

import org.w3c.dom.Node;

public class CreatePhoneCallCrm2013Operation extends BaseCrm2013Operation implements IPhoneCallOperation
{
	private String resultId;

	private String userId;
	private ActivityPhoneCallInfo phoneCallInfo;

	public CreatePhoneCallCrm2013Operation(String serverUrl, AuthType authType, OfficeCredentials officeCredentials, AdfsCredentials adfsCredentials, String userId, ActivityPhoneCallInfo phoneCallInfo)
	{
		super(serverUrl, authType);

		if (userId == null || userId.length() <= 0)
			throw new IllegalArgumentException("CreatePhoneCallOfficeOperation: userId couldn't be null or empty");

		// Subject is the only part of phoneCallInfo that is required. Description, phone details
		// and recipient are optional, and each is left out of the request when missing.
		if ((phoneCallInfo == null) || (phoneCallInfo.getSubject() == null) || (phoneCallInfo.getSubject().length() == 0))
			throw new IllegalArgumentException("CreatePhoneCallOfficeOperation: phoneCallInfo wasn't set");
		
		stsEndpoint = getServerUrl();
		
		this.officeCredentials = officeCredentials;
		this.adfsCredentials = adfsCredentials;
		
		this.userId = userId;
		this.phoneCallInfo = phoneCallInfo;
	}

	@Override
	protected BaseCrm2013Operation.SoapActions getSoapAction()
	{
		return BaseCrm2013Operation.SoapActions.ORGANIZATION_CREATE;
	}

	@Override
	protected String getSoapBody()
	{
		String body = null;
		
		try
		{
			body = "<s:Body><Create xmlns=\"http://schemas.microsoft.com/xrm/2011/Contracts/Services\"><entity xmlns:b=\"http://schemas.microsoft.com/xrm/2011/Contracts\" xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\"><b:Attributes xmlns:c=\"http://schemas.datacontract.org/2004/07/System.Collections.Generic\">";
			
			body += getBodyAttributes();

			body += "</b:Attributes><b:EntityState i:nil=\"true\"/><b:FormattedValues xmlns:c=\"http://schemas.datacontract.org/2004/07/System.Collections.Generic\"/><b:Id>00000000-0000-0000-0000-000000000000</b:Id><b:LogicalName>phonecall</b:LogicalName><b:RelatedEntities xmlns:c=\"http://schemas.datacontract.org/2004/07/System.Collections.Generic\"/></entity></Create></s:Body>";
		}
		catch (Exception ex)
		{
			Logger.logApplicationException(ex, CreatePhoneCallCrm2013Operation.class.toString() + ".getSoapBody() Failed.");
			// A failure drops the whole body rather than returning one with a cut-off attribute
			// list.
			body = null;
		}

		return body;
	}
	
	/**
	 * Returns the phonecall attributes as concatenated KeyValuePair elements. Text values are
	 * XML-escaped here because Crm2013SoapFormatter inserts values unchanged. Without a
	 * PhoneActivityInfo, phonenumber and actualdurationminutes are left out, the call is outgoing
	 * and scheduledstart is the current time.
	 */
	private String getBodyAttributes()
	{
		String bodyAttributes = "";
		
		// subject field
		{
			String subject = phoneCallInfo.getSubject();
			if (subject != null && subject.length() > 0)
			{
				bodyAttributes += Crm2013SoapFormatter.getKeyValuePairValue("subject", Crm2013SoapFormatter.STRING_TYPE, XmlUtility.escapeForXML(subject));
			}
		}

		// description field
		{
			String description = phoneCallInfo.getDescription();
			if (description != null && description.length() > 0)
			{
				bodyAttributes += Crm2013SoapFormatter.getKeyValuePairValue("description", Crm2013SoapFormatter.STRING_TYPE, XmlUtility.escapeForXML(description));
			}
		}

		// phone number
		if (phoneCallInfo.getPhoneActivityInfo() != null)
		{
			String phoneNumber = phoneCallInfo.getPhoneActivityInfo().getNumber();
			if (phoneNumber != null && phoneNumber.length() > 0)
			{
				bodyAttributes += Crm2013SoapFormatter.getKeyValuePairValue("phonenumber", Crm2013SoapFormatter.STRING_TYPE, XmlUtility.escapeForXML(phoneNumber));
			}
		}
		
		// The user is always one activity party, with logical name systemuser. The recipient
		// becomes the other party only when both its id and its type are non-empty.
		String fromRecipientStr = Crm2013SoapFormatter.getActivityPartyValue(this.userId, "systemuser");
		
		String toRecipientStr = null;
		String recipientId = phoneCallInfo.getRecipientId();
		String recipientType = phoneCallInfo.getRecipientType();
		if (recipientId != null && recipientId.length() > 0 && recipientType != null && recipientType.length() > 0)
		{
			toRecipientStr = Crm2013SoapFormatter.getActivityPartyValue(recipientId, recipientType);
		}
		
		// With no PhoneActivityInfo the call counts as outgoing. An outgoing call writes
		// directioncode true, to as the recipient and from as the user. Any other direction writes
		// directioncode false, from as the recipient and to as the user. The user party is written
		// in both cases, the recipient only when set.
		PhoneActivityInfo.DirectionType direction = phoneCallInfo.getPhoneActivityInfo() != null ? phoneCallInfo.getPhoneActivityInfo().getType() : PhoneActivityInfo.DirectionType.OUTGOING;		
		if (direction == PhoneActivityInfo.DirectionType.OUTGOING)
		{
			bodyAttributes += Crm2013SoapFormatter.getKeyValuePairValue("directioncode", Crm2013SoapFormatter.BOOLEAN_TYPE, "true"); // outgoing call
			
			if (toRecipientStr != null && toRecipientStr.length() > 0)
				bodyAttributes += Crm2013SoapFormatter.getKeyValuePairValue("to", Crm2013SoapFormatter.ENTITY_COLLECTION_TYPE, toRecipientStr);
			bodyAttributes += Crm2013SoapFormatter.getKeyValuePairValue("from", Crm2013SoapFormatter.ENTITY_COLLECTION_TYPE, fromRecipientStr);
		}
		else
		{
			
			bodyAttributes += Crm2013SoapFormatter.getKeyValuePairValue("directioncode", Crm2013SoapFormatter.BOOLEAN_TYPE, "false"); // incoming call
			if (toRecipientStr != null && toRecipientStr.length() > 0)
				bodyAttributes += Crm2013SoapFormatter.getKeyValuePairValue("from", Crm2013SoapFormatter.ENTITY_COLLECTION_TYPE, toRecipientStr);
			bodyAttributes += Crm2013SoapFormatter.getKeyValuePairValue("to", Crm2013SoapFormatter.ENTITY_COLLECTION_TYPE, fromRecipientStr);			
		}
		
		// duration
		if (phoneCallInfo.getPhoneActivityInfo() != null)
		{
			int durationSeconds = phoneCallInfo.getPhoneActivityInfo().getDuration();
			// Seconds become minutes rounded half up, with a floor of one minute. 150 s gives 2.5
			// and rounds to 3, 90 s gives 2, 61 s gives 1, and any value up to 60, including 0 or
			// a negative value, gives 1.
			int durationMinutes = (durationSeconds > 60) ? Math.round((float)durationSeconds / 60) : 1;
			bodyAttributes += Crm2013SoapFormatter.getKeyValuePairValue("actualdurationminutes", Crm2013SoapFormatter.INT_TYPE, String.valueOf(durationMinutes));
		}
		
		// schedule start
		{
			// getDate goes to the Date(long) constructor, so it is read as milliseconds since the
			// epoch. The date is then formatted by DateTimeUtils.ISOStringFromDate and sent as a
			// dateTime.
			Date scheduleStartDate = new Date(phoneCallInfo.getPhoneActivityInfo() != null ? phoneCallInfo.getPhoneActivityInfo().getDate() : System.currentTimeMillis());
			String dateStr = DateTimeUtils.ISOStringFromDate(scheduleStartDate);
			bodyAttributes += Crm2013SoapFormatter.getKeyValuePairValue("scheduledstart", Crm2013SoapFormatter.DATE_TYPE, dateStr);
		}
		
		return bodyAttributes;
	}

	@Override
	protected boolean handleServerResponse(String response)
	{
		try
		{
			Node resultNode = getResultNode(response);
			// If no result node is found, the reply still counts as success and resultId keeps its
			// earlier value.
			if (resultNode != null)
			{
				this.resultId = XmlUtility.getNodeValue(resultNode);
			}

			return true;
		}
		catch (Exception ex)
		{
			Logger.logApplicationException(ex, CreatePhoneCallCrm2013Operation.class.toString() + ".handleServerResponse() Failed.");
			return false;
		}
	}

	@Override
	public String getResultId()
	{
		return this.resultId;
	}
}
