package com.lanvora.crm.atracker.connection.crmOld;

import com.lanvora.crm.atracker.connection.BaseOperation;
import com.lanvora.crm.atracker.logger.Logger;
import com.lanvora.crm.atracker.miscellaneous.XmlUtility;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Asks the CRM 4.0 service who the current caller is and keeps the user id from the reply.
 */
public class WhoAmIOperation extends BaseOperation {

	private static final String AUTHENTICATION_TYPE_PLACEHOLDER = "%AUTHENTICATIONTYPE%";
	private static final String CRM_TICKET_PLACEHOLDER = "%CRM_TICKET%";
	private static final String ORGANIZATION_PLACEHOLDER = "%ORGANIZATION%";

	private String crmServiceUrl;
	private String crmTicket;
	private String organization;
	private String userId = null;

	/**
	 * The ticket may be null (AD authentication without a ticket); it is sent empty then.
	 */
	public WhoAmIOperation(String crmServiceUrl, String crmTicket, String organization) {
		this.crmServiceUrl = crmServiceUrl;
		// Null becomes empty because String.replace throws on a null replacement.
		this.crmTicket = crmTicket != null ? crmTicket : "";
		this.organization = organization;
	}

	@Override
	protected String getServerUrl() {
		return this.crmServiceUrl;
	}

	@Override
	protected String getServerRequest() {
		String request = null;
		try {
			// Ticket and organization sit inside CDATA sections, so they are inserted without XML
			// escaping.
			request = "<soapenv:Envelope xmlns:soapenv=\"http://www.w3.org/2003/05/soap-envelope\""
					+ " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">\n"
					+ "    <soapenv:Header>\n"
					+ "        <CrmAuthenticationToken xmlns=\"http://schemas.microsoft.com/crm/2007/WebServices\"\n"
					+ "                                    soapenv:mustUnderstand=\"false\">\n"
					+ "            <AuthenticationType xmlns=\"http://schemas.microsoft.com/crm/2007/CoreTypes\">" + AUTHENTICATION_TYPE_PLACEHOLDER
					+ "</AuthenticationType>\n"
					+ "            <CrmTicket xmlns=\"http://schemas.microsoft.com/crm/2007/CoreTypes\"><![CDATA[" + CRM_TICKET_PLACEHOLDER
					+ "]]></CrmTicket>\n"
					+ "            <OrganizationName xmlns=\"http://schemas.microsoft.com/crm/2007/CoreTypes\"><![CDATA[" + ORGANIZATION_PLACEHOLDER
					+ "]]></OrganizationName>\n"
					+ "            <CallerId xmlns=\"http://schemas.microsoft.com/crm/2007/CoreTypes\">00000000-0000-0000-0000-000000000000</CallerId>\n"
					+ "        </CrmAuthenticationToken>\n"
					+ "    </soapenv:Header>\n"
					+ "    <soapenv:Body>\n"
					+ "        <Execute xmlns=\"http://schemas.microsoft.com/crm/2007/WebServices\">\n"
					+ "            <Request xsi:type=\"WhoAmIRequest\" />\n"
					+ "        </Execute>\n"
					+ "    </soapenv:Body>\n"
					+ "</soapenv:Envelope>";

			request = request.replace(CRM_TICKET_PLACEHOLDER, this.crmTicket);
			request = request.replace(ORGANIZATION_PLACEHOLDER, this.organization);
			request = request.replace(AUTHENTICATION_TYPE_PLACEHOLDER, this.authType.getCrmAuthenticationType());
		} catch (Exception ex) {
			Logger.logApplicationException(ex, WhoAmIOperation.class.toString() + ".getServerRequest() Failed.");
		}
		// If a replacement throws, e.g. with a null organization, the string is returned with the
		// later placeholders still in it.
		return request;
	}

	@Override
	protected boolean handleServerResponse(String serverResponse) {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			try {
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException ignored) {
				// parser does not support the feature
			}
			DocumentBuilder db = factory.newDocumentBuilder();
			// getBytes here uses the platform default charset.
			Document dom = db.parse(new ByteArrayInputStream(serverResponse.getBytes()));

			// getFirstChild is the root element only when nothing, such as a comment, precedes it.
			// Otherwise the lookups below start from that node.
			Node root = dom.getFirstChild();
			if (root != null) {
				Node body = XmlUtility.getChildNode(root, "soap:Body");
				Node executeResponse = XmlUtility.getChildNode(body, "ExecuteResponse");
				Node response = XmlUtility.getChildNode(executeResponse, "Response");
				this.userId = XmlUtility.getNodeValue(XmlUtility.getChildNode(response, "UserId"));
			}
			// True whenever parsing and lookup do not throw; getUserId may still be null.
			return true;
		} catch (Exception ex) {
			Logger.logApplicationException(ex, WhoAmIOperation.class.toString() + ".handleServerResponse() Failed.");
		}
		return false;
	}

	public String getUserId() {
		return this.userId;
	}
}
