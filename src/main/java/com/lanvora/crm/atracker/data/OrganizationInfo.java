/*
 * Holds one organization's details from the discovery service. It is built either from seven
 * values or from a DOM node whose child elements are read by name through XmlUtility. After
 * construction the values are read only through getters.
 */
package com.lanvora.crm.atracker.data;

import com.lanvora.crm.atracker.miscellaneous.XmlUtility;

import org.w3c.dom.Node;

/**
 * Representation of the the organization information received from the discovery service 
 */
public class OrganizationInfo {
	
	/**
	 * Child element names read by the Node constructor. Each constant feeds exactly one field
	 * below, so renaming one changes which element that field is filled from.
	 */
	private final String ORGANIZATION_ID_NODE = "OrganizationId";
	private final String ORGANIZATION_NAME_NODE = "OrganizationName";
	private final String FRIENDLY_NAME_NODE = "FriendlyName";
	private final String CRM_METADATA_SERVICE_URL_NODE = "CrmMetadataServiceUrl";
	private final String CRM_SERVICE_URL_NODE = "CrmServiceUrl";
	private final String WEB_APPLICATION_URL_NODE = "WebApplicationUrl";
	private final String ORGANIZATION_VERSION_NODE = "OrganizationVersion";
	
	private String organizationId;
	private String organizationName;
	private String friendlyName;
	private String crmMetadataServiceUrl;
	private String crmServiceUrl;
	private String webApplicationUrl;
	private String organizationVersion;

	/**
	 * Stores the seven values in parameter order without any checks; swapping two arguments
	 * silently swaps the fields.
	 */
	public OrganizationInfo(String OrganizationId, String OrganizationName, String FriendlyName,
			String CrmMetadataServiceUrl, String CrmServiceUrl, String WebApplicationUrl, String OrganizationVersion) {
		
		this.organizationId = OrganizationId;
		this.organizationName = OrganizationName;
		this.friendlyName = FriendlyName;
		this.crmMetadataServiceUrl = CrmMetadataServiceUrl;
		this.crmServiceUrl = CrmServiceUrl;
		this.webApplicationUrl = WebApplicationUrl;
		this.organizationVersion = OrganizationVersion;
	}
	
	/**
	 * Each field is filled by finding the named child with getChildNode and then reading its text
	 * with getNodeValue. For a child element FriendlyName containing Sales, friendlyName becomes
	 * whatever getNodeValue returns for that child. A missing child is handled as XmlUtility
	 * handles it.
	 */
	public OrganizationInfo(Node organizationNode) {
		
		this.organizationId = XmlUtility.getNodeValue(XmlUtility.getChildNode(organizationNode,
				ORGANIZATION_ID_NODE));
		this.organizationName = XmlUtility.getNodeValue(XmlUtility.getChildNode(organizationNode,
				ORGANIZATION_NAME_NODE));
		this.friendlyName = XmlUtility.getNodeValue(XmlUtility.getChildNode(organizationNode, 
				FRIENDLY_NAME_NODE));
		this.crmMetadataServiceUrl = XmlUtility.getNodeValue(XmlUtility.getChildNode(organizationNode,
				CRM_METADATA_SERVICE_URL_NODE));
		this.crmServiceUrl = XmlUtility.getNodeValue(XmlUtility.getChildNode(organizationNode,
				CRM_SERVICE_URL_NODE));
		this.webApplicationUrl = XmlUtility.getNodeValue(XmlUtility.getChildNode(organizationNode,
				WEB_APPLICATION_URL_NODE));
		this.organizationVersion = XmlUtility.getNodeValue(XmlUtility.getChildNode(organizationNode,
				ORGANIZATION_VERSION_NODE));
	}

	public String getOrganizationId() {
		return organizationId;
	}

	public String getOrganizationName() {
		return organizationName;
	}

	/**
	 * The getter name differs from the field name friendlyName; both refer to the value read from
	 * FriendlyName.
	 */
	public String getOrganizationFriendlyName() {
		return friendlyName;
	}

	public String getCrmMetadataServiceUrl() {
		return crmMetadataServiceUrl;
	}

	public String getCrmServiceUrl() {
		return crmServiceUrl;
	}

	public String getWebApplicationUrl() {
		return webApplicationUrl;
	}

	public String getOrganizationVersion() {
		return organizationVersion;
	}
	
}
