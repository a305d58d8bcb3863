/*
 * Builds a SOAP Create request that records one phone call activity in a CRM web service, and
 * reads back the id the server assigns to it. The constructor validates and stores the endpoint,
 * ticket, organization, user id and call data. getServerUrl and getServerRequest, hooks of
 * BaseOperation, supply the endpoint and the envelope built from that state. handleServerResponse
 * parses a reply into resultId, and getResultId exposes it. resultId is assigned nowhere else, so
 * getResultId returns null until a reply has been parsed.
 */
package com.lanvora.crm.atracker.connection.crmOld;

import com.lanvora.crm.atracker.connection.BaseOperation;
import com.lanvora.crm.atracker.connection.IPhoneCallOperation;
import com.lanvora.crm.atracker.data.ActivityPhoneCallInfo;
import com.lanvora.crm.atracker.data.PhoneActivityInfo;
import com.lanvora.crm.atracker.logger.Logger;
import com.lanvora.crm.atracker.miscellaneous.DateTimeUtils;
import com.lanvora.crm.atracker.miscellaneous.XmlUtility;

import java.io.ByteArrayInputStream;
import java.util.Date;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class CreatePhoneCallOperation extends BaseOperation implements IPhoneCallOperation {
	/**
	 * Authentication type placeholder
	 */
	private static final String AUTHENTICATION_TYPE_PLACEHOLDER = "%AUTHENTICATIONTYPE%";

	/**
	 * CRM ticket placeholder
	 */
	private static final String CRM_TICKET_PLACEHOLDER = "%CRM_TICKET%";

	/**
	 * Organization placeholder
	 */
	private static final String ORGANIZATION_PLACEHOLDER = "%ORGANIZATION%";

	/**
	 * CRM service URL
	 */
	private String crmServiceUrl = null;

	/**
	 * CRM ticket
	 */
	private String crmTicket = null;

	/**
	 * Organization name
	 */
	private String organization = null;

	/**
	 * User id
	 */
	private String userId = null;

	/**
	 * Phone call info
	 */
	private ActivityPhoneCallInfo phoneCallInfo = null;

	/**
	 * Result id
	 */
	private String resultId = null;

	/**
	 * Constructor.
	 * 
	 * @param crmServiceUrl
	 *            CRM service URL
	 * @param crmTicket
	 *            CRM ticket
	 * @param organization
	 *            Organization name
	 * @param userId
	 *            User id
	 * @param phoneCallInfo
	 *            Phone call information
	 */
	public CreatePhoneCallOperation(String crmServiceUrl, String crmTicket, String organization, String userId,
			ActivityPhoneCallInfo phoneCallInfo) {
		// Each argument is checked before any field is stored, so a failed check throws
		// IllegalArgumentException and leaves no partly initialised operation.
		if (crmServiceUrl == null || crmServiceUrl.length() <= 0) {
			throw new IllegalArgumentException("CreatePhoneCallOperation: CRM service Url couldn't be null or empty");
		}
		if (crmTicket == null || crmTicket.length() <= 0) {
			throw new IllegalArgumentException("CreatePhoneCallOperation: CRM Ticket couldn't be null or empty");
		}
		if (organization == null || organization.length() <= 0) {
			throw new IllegalArgumentException("CreatePhoneCallOperation: organization couldn't be null or empty");
		}
		if (userId == null || userId.length() <= 0) {
			throw new IllegalArgumentException("CreatePhoneCallOperation: userId couldn't be null or empty");
		}
		// Only the subject is required of the call data; description, phone details and recipient
		// are optional and are simply left out of the request when absent.
		if (phoneCallInfo == null || phoneCallInfo.getSubject() == null || phoneCallInfo.getSubject().length() == 0) {
			throw new IllegalArgumentException("CreatePhoneCallOperation: phoneCallInfo wasn't set");
		}

		this.crmServiceUrl = crmServiceUrl;
		this.crmTicket = crmTicket;
		this.organization = organization;
		this.userId = userId;
		this.phoneCallInfo = phoneCallInfo;
	}

	/*
	 * (non-Javadoc)
	 * @see com.lanvora.crm.atracker.connection.BaseOperation#getServerUrl()
	 */
	@Override
	protected String getServerUrl() {
		return this.crmServiceUrl;
	}

	/*
	 * (non-Javadoc)
	 * @see com.lanvora.crm.atracker.connection.BaseOperation#getServerRequest()
	 */
	@Override
	protected String getServerRequest() {
		// Any exception while building is logged, and the method then returns null instead of an
		// envelope.
		try {
			// The envelope carries the CRM authentication header and a Create body for a phonecall
			// entity; %CONTENT% is later replaced by the phonecall fields, and the three header
			// placeholders by the stored ticket, organization and authentication type.
			String template = "<soapenv:Envelope xmlns:soapenv=\"http://www.w3.org/2003/05/soap-envelope\""
					+ " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">\n"
					+ "    <soapenv:Header>\n"
					+ "        <CrmAuthenticationToken xmlns=\"http://schemas.microsoft.com/crm/2007/WebServices\"\n"
					+ "                                    soapenv:mustUnderstand=\"false\">\n"
					+ "            <AuthenticationType xmlns=\"http://schemas.microsoft.com/crm/2007/CoreTypes\">" + AUTHENTICATION_TYPE_PLACEHOLDER
					+ "\n            </AuthenticationType>\n"
					+ "            <CrmTicket xmlns=\"http://schemas.microsoft.com/crm/2007/CoreTypes\"><![CDATA[" + CRM_TICKET_PLACEHOLDER
					+ "]]></CrmTicket>\n"
					+ "            <OrganizationName xmlns=\"http://schemas.microsoft.com/crm/2007/CoreTypes\"><![CDATA[" + ORGANIZATION_PLACEHOLDER
					+ "]]></OrganizationName>\n"
					+ "            <CallerId xmlns=\"http://schemas.microsoft.com/crm/2007/CoreTypes\">00000000-0000-0000-0000-000000000000</CallerId>\n"
					+ "        </CrmAuthenticationToken>\n"
					+ "    </soapenv:Header>\n"
					+ "    <soapenv:Body>\n"
					+ "      <Create xmlns=\"http://schemas.microsoft.com/crm/2007/WebServices\" "
					+ " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">\n"
					+ "\t\t\t<entity xsi:type=\"phonecall\">" + "%CONTENT%" + "\t\t\t</entity>"
					+ "      </Create>\n    </soapenv:Body>\n</soapenv:Envelope>";

			// Fields are appended in a fixed order: subject, description, phone number, direction
			// code with its to/from parties, duration and scheduled start. Each free-text value is
			// passed through XmlUtility.escapeForXML before it is placed between tags.
			String content = "";

			String subject = this.phoneCallInfo.getSubject();
			if (subject != null && subject.length() > 0) {
				content = content + "<subject>" + XmlUtility.escapeForXML(subject) + "</subject>";
			}

			String description = this.phoneCallInfo.getDescription();
			if (description != null && description.length() > 0) {
				content = content + "<description>" + XmlUtility.escapeForXML(description) + "</description>";
			}

			// Phone details are optional. Without them no phonenumber or duration element is
			// written, the call is treated as outgoing, and the scheduled start falls back to the
			// current time.
			if (this.phoneCallInfo.getPhoneActivityInfo() != null) {
				String phoneNumber = this.phoneCallInfo.getPhoneActivityInfo().getNumber();
				if (phoneNumber != null && phoneNumber.length() > 0) {
					content = content + "<phonenumber>" + XmlUtility.escapeForXML(phoneNumber) + "</phonenumber>";
				}
			}

			// The CRM user is one party of every call and is typed as systemuser; which side it
			// lands on depends on the direction chosen below.
			String fromUserParty = "<activityparty xmlns:q1=\"http://schemas.microsoft.com/crm/2007/WebServices\" "
					+ "xsi:type=\"q1:activityparty\"><partyid type=\"systemuser\">" + this.userId + "</partyid></activityparty>";

			String toContactParty = null;

			String contactId = this.phoneCallInfo.getRecipientId();
			String contactType = this.phoneCallInfo.getRecipientType();
			// A recipient party is built only when both its id and its entity type are non-empty;
			// the type becomes the partyid type attribute.
			if (contactId != null && contactId.length() > 0 && contactType != null && contactType.length() > 0) {
				toContactParty = "<activityparty xmlns:q1=\"http://schemas.microsoft.com/crm/2007/WebServices\""
						+ " xsi:type=\"q1:activityparty\"><partyid type=\"" + contactType + "\">" + contactId + "</partyid></activityparty>";
			}

			// Get direction type
			PhoneActivityInfo.DirectionType directionType = this.phoneCallInfo.getPhoneActivityInfo() != null? this.phoneCallInfo.getPhoneActivityInfo().getType():
				PhoneActivityInfo.DirectionType.OUTGOING;

			// Outgoing calls get directioncode 1, with the recipient in to and the user in from.
			// Any other direction gets 0 and the two swap, so the user becomes the to party of an
			// incoming call. A missing recipient drops only that one party element.
			if (directionType == PhoneActivityInfo.DirectionType.OUTGOING) {
				content = content + "<directioncode>1</directioncode>";

				if (toContactParty != null && toContactParty.length() > 0) {
					content = content + "<to>" + toContactParty + "</to>";
				}
				content = content + "<from>" + fromUserParty + "</from>";
			} else {
				content = content + "<directioncode>0</directioncode>";

				if (toContactParty != null && toContactParty.length() > 0) {
					content = content + "<from>" + toContactParty + "</from>";
				}
				content = content + "<to>" + fromUserParty + "</to>";
			}

			if (this.phoneCallInfo.getPhoneActivityInfo() != null) {
				int durationInSeconds = this.phoneCallInfo.getPhoneActivityInfo().getDuration();
				// Seconds are rounded to the nearest minute, with a floor of one minute. For
				// example 0 or 60 seconds give 1, 90 seconds gives round(1.5) = 2, and 150 seconds
				// gives round(2.5) = 3.
				int durationInMinutes = durationInSeconds > 60? Math.round(durationInSeconds/60f): 1;
				content = content + "<actualdurationminutes>" + durationInMinutes + "</actualdurationminutes>";
			}

			// The call timestamp is read as epoch milliseconds for java.util.Date and formatted by
			// DateTimeUtils.ISOStringFromDate.
			content = content + "<scheduledstart>" +
					 DateTimeUtils.ISOStringFromDate(new Date(this.phoneCallInfo.getPhoneActivityInfo() != null ? this.phoneCallInfo.getPhoneActivityInfo().getDate():System.currentTimeMillis()))
					 + "</scheduledstart>";

			// The content is spliced in first, and the header placeholders are filled afterwards;
			// authType is inherited from BaseOperation and supplies the authentication type
			// string.
			String result = template.replace("%CONTENT%", content);
			result = result.replace(CRM_TICKET_PLACEHOLDER, this.crmTicket);
			result = result.replace(ORGANIZATION_PLACEHOLDER, this.organization);
			result = result.replace(AUTHENTICATION_TYPE_PLACEHOLDER, this.authType.getCrmAuthenticationType());

			return result;
		} catch (Exception ex) {
			Logger.logApplicationException(ex, CreatePhoneCallOperation.class.toString() + ".getServerRequest() Failed.");
		}
		return null;
	}

	/*
	 * (non-Javadoc)
	 * @see com.lanvora.crm.atracker.connection.BaseOperation#handleServerResponse(java.lang.String)
	 */
	@Override
	protected boolean handleServerResponse(String serverResponse) {
		// Any parse or lookup failure is logged and reported as false. A document with no first
		// child counts as success, with resultId left unset.
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			try {
				// DOCTYPE declarations are refused where the parser supports that feature;
				// otherwise parsing goes on without it.
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException ignored) {
				// parser does not support the feature
			}
			DocumentBuilder db = factory.newDocumentBuilder();
			Document dom = db.parse(new ByteArrayInputStream(serverResponse.getBytes()));

			// Get envelop node
			Node root = dom.getFirstChild();
			if (root != null) {
				// Get body node
				Node body = XmlUtility.getChildNode(root, "soap:Body");

				// Get Create_Response node
				Node createResponse = XmlUtility.getChildNode(body, "CreateResponse");

				// Get result node
				Node resultNode = XmlUtility.getChildNode(createResponse, "CreateResult");
				// The text found at Envelope, soap:Body, CreateResponse, CreateResult becomes the
				// id of the newly created phonecall.
				this.resultId = XmlUtility.getNodeValue(resultNode);
			}
		} catch (Exception ex) {
			Logger.logApplicationException(ex, CreatePhoneCallOperation.class.toString() + ".handleServerResponse() Failed.");
			return false;
		}
		return true;
	}

	/*
	 * (non-Javadoc)
	 * @see com.lanvora.crm.atracker.connection.IPhoneCallOperation#getResultId()
	 */
	@Override
	public String getResultId() {
		// Null until handleServerResponse has read a CreateResult.
		return this.resultId;
	}
}
