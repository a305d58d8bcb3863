/*
 * Asks a CRM Passport discovery service which organizations a user can reach, and keeps them for
 * lookup. The constructor stores the host, username, password and Live ID ticket. getServerUrl
 * builds the discovery endpoint from the host, and getServerRequest places the credentials in a
 * RetrieveOrganizationsRequest envelope. handleServerResponse turns each OrganizationDetail in the
 * reply into an OrganizationInfo added to organizations. getOrganizationInfo and
 * getOrganizationInfos read that list, which stays empty until a reply has been parsed.
 */
package com.lanvora.crm.atracker.connection.crmOld;

import com.lanvora.crm.atracker.connection.BaseOperation;
import com.lanvora.crm.atracker.connection.IRetrieveOrganizationsOperation;
import com.lanvora.crm.atracker.data.OrganizationInfo;
import com.lanvora.crm.atracker.logger.Logger;
import com.lanvora.crm.atracker.miscellaneous.XmlUtility;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class RetrieveOrganizationsOperation extends BaseOperation implements IRetrieveOrganizationsOperation {
	private static final String LIVEID_TICKET_PLACEHOLDER = "%LIVEID%";
	private static final String LIVE_ID_USERNAME_PLACEHOLDER = "%USERNAME%";
	private static final String LIVE_ID_PASSWORD_PLACEHOLDER = "%PASSWORD%";

	private String host;
	private String username;
	private String password;
	private String liveIdTicket;

	private ArrayList<OrganizationInfo> organizations;

	public RetrieveOrganizationsOperation(String host, String username, String password, String liveIdTicket) {
		this.host = host;

		this.username = username;
		this.password = password;
		this.liveIdTicket = liveIdTicket;

		organizations = new ArrayList<OrganizationInfo>();
	}

	/*
	 * (non-Javadoc)
	 * @see com.lanvora.crm.atracker.connection.BaseOperation#getServerUrl()
	 */
	@Override
	protected String getServerUrl() {
		// Only the host varies; the service path is fixed.
		return "https://" + host + "/MSCrmServices/2007/Passport/CrmDiscoveryService.asmx";
	}

	/*
	 * (non-Javadoc)
	 * @see com.lanvora.crm.atracker.connection.BaseOperation#getServerRequest()
	 */
	@Override
	protected String getServerRequest() {
		String template = null;

		try {
			// Username, password and ticket sit in CDATA sections. Each ]]> inside them is split
			// as ]]]]><![CDATA[> so the text cannot end the section early: for example a]]>b
			// becomes a]]]]><![CDATA[>b, which an XML parser reads back as a]]>b. All three values
			// must be non-null for the replace calls.
			template = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
					+ "<soapenv:Envelope xmlns:soapenv=\"http://www.w3.org/2003/05/soap-envelope\" "
					+ "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" "
					+ "xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">\n"
					+ "<soapenv:Body>\n"
					+ "<Execute xmlns=\"http://schemas.microsoft.com/crm/2007/CrmDiscoveryService\">\n"
					+ "<Request xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:type=\"RetrieveOrganizationsRequest\">\n"
					+ "<PassportTicket>" + "<![CDATA[" + LIVEID_TICKET_PLACEHOLDER + "]]>" + "</PassportTicket>\n"
					+ "<UserId>" + "<![CDATA[" + LIVE_ID_USERNAME_PLACEHOLDER + "]]>" + "</UserId>\n" + "<Password>"
					+ "<![CDATA[" + LIVE_ID_PASSWORD_PLACEHOLDER + "]]>" + "</Password>\n" + "</Request>\n"
					+ "</Execute>\n" + "</soapenv:Body>\n" + "</soapenv:Envelope>";

			// Embed username
			template = template.replace(LIVE_ID_USERNAME_PLACEHOLDER, this.username.replace("]]>", "]]]]><![CDATA[>"));

			// Embed password
			template = template.replace(LIVE_ID_PASSWORD_PLACEHOLDER, this.password.replace("]]>", "]]]]><![CDATA[>"));

			// Embed token
			template = template.replace(LIVEID_TICKET_PLACEHOLDER, this.liveIdTicket.replace("]]>", "]]]]><![CDATA[>"));
		} catch (Exception ex) {
			Logger.logApplicationException(ex, RetrieveOrganizationsOperation.class.toString()
					+ ".getServerRequest() Failed.");
		}

		return template;
	}

	/*
	 * (non-Javadoc)
	 * @see com.lanvora.crm.atracker.connection.BaseOperation#handleServerResponse(java.lang.String)
	 */
	@Override
	protected boolean handleServerResponse(String serverResponse) {
		// Any exception is logged and yields false. A reply with no first child, or with no
		// OrganizationDetail nodes, returns true without adding anything.
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			try {
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException ignored) {
				// parser does not support the feature
			}
			DocumentBuilder db = factory.newDocumentBuilder();
			Document dom = db.parse(new ByteArrayInputStream(serverResponse.getBytes()));

			// Get envelop node
			Node root = dom.getFirstChild();
			if (root != null) {
				// Get body
				Node body = XmlUtility.getChildNode(root, "soap:Body");

				// Get execute response
				Node executeResponse = XmlUtility.getChildNode(body, "ExecuteResponse");

				// Get response
				Node response = XmlUtility.getChildNode(executeResponse, "Response");

				// Get organization detail collection
				Node organizationDetails = XmlUtility.getChildNode(response, "OrganizationDetails");

				// Get all organization details
				Node[] organizationDetailArray = XmlUtility.getChildNodes(organizationDetails, "OrganizationDetail");

				// Check size
				if (organizationDetailArray == null || organizationDetailArray.length == 0) {
					return true;
				}

				// Iterate via organizations
				for (int orgIndex = 0; orgIndex < organizationDetailArray.length; orgIndex++) {
					// Get organization node
					Node organizationNode = organizationDetailArray[orgIndex];

					// Create organization info
					OrganizationInfo organizationInfo = new OrganizationInfo(organizationNode);
					// Each OrganizationDetail node is handed whole to OrganizationInfo, which
					// reads its own fields. Results accumulate and are never cleared, so a second
					// parsed reply appends to the first.
					this.organizations.add(organizationInfo);
				}
			}

			return true;
		} catch (Exception ex) {
			Logger.logApplicationException(ex, RetrieveOrganizationsOperation.class.toString()
					+ ".handleServerResponse() Failed.");
		}

		return false;
	}

	/**
	 * Returns the first organization whose friendly name equals the argument ignoring case. It
	 * returns null for a null name or when nothing matches, and skips candidates without a
	 * friendly name.
	 */
	public OrganizationInfo getOrganizationInfo(String friendlyName) {
		if (friendlyName == null || organizations == null) {
			return null;
		}

		for (int orgIndex = 0; orgIndex < this.organizations.size(); orgIndex++) {
			// Get candidate
			OrganizationInfo candidate = this.organizations.get(orgIndex);

			// Check candidate
			if (candidate.getOrganizationFriendlyName() != null
					&& candidate.getOrganizationFriendlyName().equalsIgnoreCase(friendlyName)) {
				return candidate;
			}
		}

		return null;
	}

	@Override
	public OrganizationInfo[] getOrganizationInfos() {
		// Copies the list into a new array of exact size, in list order; before a reply has been
		// parsed the array is empty.
		OrganizationInfo[] organizationInfos = new OrganizationInfo[organizations.size()];
		return organizations.toArray(organizationInfos);
	}
}
