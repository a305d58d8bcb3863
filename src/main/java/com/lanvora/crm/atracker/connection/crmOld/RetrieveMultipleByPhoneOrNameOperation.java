/*
 * Queries a CRM web service for records of one entity that match a phone-or-name search, and keeps
 * the active ones as attribute maps. Every request detail comes from the CrmSearchData passed in:
 * its filter criteria, entity name and attribute list shape the RetrieveMultiple envelope. The
 * same attribute list also drives how parseEntityNode reads each returned BusinessEntity.
 * handleServerResponse appends the records it keeps to entities, which getEntities returns
 * directly. That list is created once in the constructor and never cleared, so parsing a second
 * reply adds to the first.
 */
package com.lanvora.crm.atracker.connection.crmOld;

import com.lanvora.crm.atracker.connection.BaseOperation;
import com.lanvora.crm.atracker.connection.CrmSearchData;
import com.lanvora.crm.atracker.logger.Logger;
import com.lanvora.crm.atracker.miscellaneous.XmlUtility;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class RetrieveMultipleByPhoneOrNameOperation extends BaseOperation {
	protected static final String AUTHENTICATION_PLACEHOLDER = "%AUTHENTICATION_TYPE%";
	protected static final String AUTHENTICATION_TYPE = "1";

	/**
	 * Authentication type placeholder
	 */
	private static final String AUTHENTICATION_TYPE_PLACEHOLDER = "%AUTHENTICATIONTYPE%";

	/**
	 * CRM ticket placeholder
	 */
	protected static final String CRM_TICKET_PLACEHOLDER = "%CRM_TICKET%";

	/**
	 * Organization placeholder
	 */
	protected static final String ORGANIZATION_PLACEHOLDER = "%ORGANIZATION%";

	/**
	 * CRM server Url
	 */
	protected String server;

	/**
	 * Organization name
	 */
	protected String organizationName;

	/**
	 * CRM ticket
	 */
	protected String crmTicket;

	/**
	 * Entities retrieved by operation
	 */
	protected List<Map<String, String>> entities;
	
	/**
	 * Must not be null. The constructor stores it without checking, and request building,
	 * attribute listing and entity parsing all dereference it.
	 */
	private CrmSearchData phoneOrNameData;

	/**
	 * Constructor.
	 * 
	 * @param server
	 *            CRM server Url
	 * @param organizationName
	 *            CRM organization
	 * @param crmTicket
	 *            CRM ticket
	 * @param phoneOrNameData
	 *            Search data
	 */
	public RetrieveMultipleByPhoneOrNameOperation(String server, String organizationName, String crmTicket, CrmSearchData phoneOrNameData) {
		this.server = server;
		this.organizationName = organizationName;
		this.crmTicket = crmTicket;
		// The entity list starts empty and is the single instance that handleServerResponse adds
		// to.
		this.entities = new ArrayList<Map<String, String>>();
		this.phoneOrNameData = phoneOrNameData;
	}

	/*
	 * (non-Javadoc)
	 * @see com.lanvora.crm.atracker.connection.BaseOperation#getServerUrl()
	 */
	@Override
	protected String getServerUrl() {
		return this.server;
	}

	/*
	 * (non-Javadoc)
	 * @see com.lanvora.crm.atracker.connection.BaseOperation#getServerRequest()
	 */
	@Override
	protected String getServerRequest() {
		String requestTemplate = null;

		try {
			// The filter criteria are concatenated straight into the template from
			// composeSearchCriteria. The entity name, attribute list, ticket, organization and
			// authentication type are filled in by the replace calls below.
			requestTemplate = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" + //$NON-NLS-1$
			"<soapenv:Envelope xmlns:soapenv=\"http://www.w3.org/2003/05/soap-envelope\" " +
			"xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">" + //$NON-NLS-1$
			"<soapenv:Header>" + //$NON-NLS-1$
			"<CrmAuthenticationToken xmlns=\"http://schemas.microsoft.com/crm/2007/WebServices\" soapenv:mustUnderstand=\"false\">" + //$NON-NLS-1$
			"<AuthenticationType xmlns=\"http://schemas.microsoft.com/crm/2007/CoreTypes\">" + AUTHENTICATION_TYPE_PLACEHOLDER + //$NON-NLS-1$
			"\n</AuthenticationType>" + //$NON-NLS-1$
			"<CrmTicket xmlns=\"http://schemas.microsoft.com/crm/2007/CoreTypes\"><![CDATA[" + CRM_TICKET_PLACEHOLDER + //$NON-NLS-1$
			"]]></CrmTicket>" + //$NON-NLS-1$
			"<OrganizationName xmlns=\"http://schemas.microsoft.com/crm/2007/CoreTypes\"><![CDATA[" + ORGANIZATION_PLACEHOLDER + //$NON-NLS-1$
			"]]></OrganizationName>" + //$NON-NLS-1$
			"<CallerId xmlns=\"http://schemas.microsoft.com/crm/2007/CoreTypes\">00000000-0000-0000-0000-000000000000</CallerId>" + //$NON-NLS-1$
			"</CrmAuthenticationToken>" + //$NON-NLS-1$
			"</soapenv:Header>" + //$NON-NLS-1$
			"<soapenv:Body>" + //$NON-NLS-1$
			"<ns8:RetrieveMultiple xmlns:ns8=\"http://schemas.microsoft.com/crm/2007/WebServices\">" + //$NON-NLS-1$
			"<ns8:query xmlns:ns4=\"http://schemas.microsoft.com/crm/2006/Query\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:type=\"ns4:QueryExpression\">" + //$NON-NLS-1$
			"<ns4:EntityName><![CDATA[%ENTITY%]]></ns4:EntityName>"+ "<ns4:ColumnSet xsi:type=\"ns4:ColumnSet\"><ns4:Attributes>%ATTRIBUTES%" + //$NON-NLS-1$ //$NON-NLS-2$
			"</ns4:Attributes></ns4:ColumnSet>" + //$NON-NLS-1$
			"<ns4:Distinct>false</ns4:Distinct>" + //$NON-NLS-1$
			"<ns4:Criteria><ns4:FilterOperator>And</ns4:FilterOperator><ns4:Conditions/><ns4:Filters>"+ phoneOrNameData.composeSearchCriteria() +"</ns4:Filters></ns4:Criteria>" + //$NON-NLS-1$ //$NON-NLS-2$
			"\n</ns8:query>\n</ns8:RetrieveMultiple>\n</soapenv:Body>\n</soapenv:Envelope>"; //$NON-NLS-1$

			// Embed authentication type
			requestTemplate = requestTemplate.replace(AUTHENTICATION_PLACEHOLDER, RetrieveMultipleByPhoneOrNameOperation.AUTHENTICATION_TYPE);

			// Embed CRM ticket into request template
			requestTemplate = requestTemplate.replace(RetrieveMultipleByPhoneOrNameOperation.CRM_TICKET_PLACEHOLDER, this.crmTicket);

			// Embed organization into request template
			requestTemplate = requestTemplate.replace(RetrieveMultipleByPhoneOrNameOperation.ORGANIZATION_PLACEHOLDER, this.organizationName);

			// Embed entity name
			requestTemplate = requestTemplate.replace(CrmSearchData.ENTITY_PLACEHOLDER, phoneOrNameData.getEntityName());

			// Embed attributes
			requestTemplate = requestTemplate.replace(CrmSearchData.ATTRIBUTES_PLACEHOLDER, this.makeAttributesString());
			
			// The authentication type string comes from authType, which is inherited from
			// BaseOperation.
			requestTemplate = requestTemplate.replace(RetrieveMultipleByPhoneOrNameOperation.AUTHENTICATION_TYPE_PLACEHOLDER,
					this.authType.getCrmAuthenticationType());

		} catch (Exception ex) {
			Logger.logApplicationException(ex, "RetrieveMultipleByPhoneOrNameOperation" + ".getServerRequest() Failed."); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return requestTemplate;
	}
	
	/**
	 * Wraps each requested attribute name in an ns4:Attribute element, in array order. For
	 * {"fullname", "telephone1"} the result is two such elements, and an empty array yields an
	 * empty string and so an empty Attributes list.
	 */
	protected String makeAttributesString(){
		String[] attributes = phoneOrNameData.getAttributes();
		String result = "";
		for (int i = 0; i < attributes.length; i++) {
			result += "<ns4:Attribute>" + attributes[i] + "</ns4:Attribute>";
		}
		return result;
	}

	/*
	 * (non-Javadoc)
	 * @see com.lanvora.crm.atracker.connection.BaseOperation#handleServerResponse(java.lang.String)
	 */
	@Override
	protected boolean handleServerResponse(String serverResponse) {
		// Failures anywhere in parsing or filtering are logged and return false. A reply with no
		// first child, or with no BusinessEntity nodes, returns true and adds nothing.
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			try {
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException ignored) {
				// parser does not support the feature
			}
			DocumentBuilder db = factory.newDocumentBuilder();
			Document dom = db.parse(new ByteArrayInputStream(serverResponse.getBytes()));

			Node root = dom.getFirstChild();
			if (root != null) {
				Node body = XmlUtility.getChildNode(root, "soap:Body"); //$NON-NLS-1$
				Node responseNode = XmlUtility.getChildNode(body, "RetrieveMultipleResponse"); //$NON-NLS-1$
				Node resultNode = XmlUtility.getChildNode(responseNode, "RetrieveMultipleResult"); //$NON-NLS-1$

				// Try to get business entity
				Node businessEntitiesNode = XmlUtility.getChildNode(resultNode, "BusinessEntities"); //$NON-NLS-1$
				// Records sit under Envelope, soap:Body, RetrieveMultipleResponse,
				// RetrieveMultipleResult, BusinessEntities.
				Node[] entityNodes = XmlUtility.getChildNodes(businessEntitiesNode, "BusinessEntity"); //$NON-NLS-1$

				if (entityNodes == null) {
					return true;
				}

				for (int i = 0; i < entityNodes.length; i++) {
					Node entityNode = entityNodes[i];
					// parseEntityNode makes a key for each requested attribute, so statecode and
					// isdisabled exist only when the search asked for them. A record is kept
					// unless its statecode is Inactive or Disqualified (in any case) or its
					// isdisabled is 1.
					HashMap<String, String> entity = parseEntityNode(entityNode);
					//filter Inactive contacts
					if(!entity.containsKey("statecode") || 
							(!entity.get("statecode").equalsIgnoreCase("Inactive") &&
							!entity.get("statecode").equalsIgnoreCase("Disqualified")))
					{
						// For example, statecode Active with isdisabled 0 is kept, while statecode
						// inactive is dropped before isdisabled is looked at.
						if(!entity.containsKey("isdisabled") || !entity.get("isdisabled").equalsIgnoreCase("1")){
							entities.add(entity);
						}
					}
				}
			}

			return true;
		} catch (Exception ex) {
			Logger.logApplicationException(ex, RetrieveMultipleByPhoneOrNameOperation.class.toString() + ".handleServerResponse() Failed.");
			return false;
		}
	}

	/**
	 * Reads each requested attribute from the child named with the q1: prefix and keys the value
	 * by the attribute name. The one exception is an attribute equal to ATTRIBUTE_NAME_NAME
	 * (ignoring case), which is stored under ATTRIBUTE_NAME_FULLNAME instead. A missing child
	 * still gets a key, holding whatever getNodeValue returns for it.
	 */
	protected HashMap<String, String> parseEntityNode(Node entityNode) {
		HashMap<String, String> result = new HashMap<String, String>();
		String[] attributes = phoneOrNameData.getAttributes();
		for (int i = 0; i < attributes.length; i++) {
			Node attribyteNode = XmlUtility.getChildNode(entityNode, "q1:" + attributes[i]);
			String value = XmlUtility.getNodeValue(attribyteNode);
			if(attributes[i].equalsIgnoreCase(CrmSearchData.ATTRIBUTE_NAME_NAME)){
				result.put(CrmSearchData.ATTRIBUTE_NAME_FULLNAME, value);
			} else {
				result.put(attributes[i], value);
			}
		}
		return result;
	}

	/**
	 * Returns the live list, not a copy, so changes the caller makes are seen by this operation.
	 */
	public List<Map<String, String>> getEntities() {
		return entities;
	}
}
