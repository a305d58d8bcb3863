/*
 * Fetches the policy string from a CRM Passport discovery service at the given host. The request
 * is a fixed RetrievePolicyRequest envelope with no parameters. handleServerResponse reads the
 * Policy element into policy, and getPolicy returns it, which is null until a reply has been
 * parsed.
 */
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

public class RetrievePolicyOperation extends BaseOperation {
	/**
	 * CRM server host
	 */
	private String host;
	private String policy = null;

	public RetrievePolicyOperation(String host) {
		this.host = host;
	}

	/*
	 * (non-Javadoc)
	 * @see com.lanvora.crm.atracker.connection.BaseOperation#getServerUrl()
	 */
	@Override
	protected String getServerUrl() {
		// The endpoint is built from the host alone, over https.
		return "https://" + this.host + "/MSCRMServices/2007/Passport/CrmDiscoveryService.asmx";
	}

	/*
	 * (non-Javadoc)
	 * @see com.lanvora.crm.atracker.connection.BaseOperation#getServerRequest()
	 */
	@Override
	protected String getServerRequest() {
		return composeRetrievePolicyRequstXml();
	}

	public String getPolicy() {
		return this.policy;
	}

	/*
	 * (non-Javadoc)
	 * @see com.lanvora.crm.atracker.connection.BaseOperation#handleServerResponse(java.lang.String)
	 */
	@Override
	protected boolean handleServerResponse(String serverResponse) {
		// Parse or lookup failures are logged and return false. A reply with no first child still
		// returns true and leaves policy as it was.
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			try {
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException ignored) {
				// parser does not support the feature
			}
			DocumentBuilder db = factory.newDocumentBuilder();
			Document dom = db.parse(new ByteArrayInputStream(serverResponse.getBytes()));
			
			//Get envelop
			Node root = dom.getFirstChild();
			if(root != null){
				//Get body
				Node body = XmlUtility.getChildNode(root, "soap:Body");
				
				//Get Execute Response
				Node executeResponseNode = XmlUtility.getChildNode(body, "ExecuteResponse");
				
				//Get Response
				Node responseNode = XmlUtility.getChildNode(executeResponseNode, "Response");
				
				//Get Policy
				Node policyNode = XmlUtility.getChildNode(responseNode, "Policy");
				// The policy is the text found at Envelope, soap:Body, ExecuteResponse, Response,
				// Policy.
				this.policy = XmlUtility.getNodeValue(policyNode);
			}
			
			return true;
		} catch (Exception e) {
			Logger.logApplicationException(e, RetrievePolicyOperation.class.toString() + ".handleServerResponse() Failed");
		}
		return false;
	}

	/**
	 * The body is constant, so every call returns the same envelope.
	 */
	private String composeRetrievePolicyRequstXml() {
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?><soapenv:Envelope xmlns:soapenv=\"http://www.w3.org/2003/05/soap-envelope\">"
				+ "<soapenv:Body><ns1:Execute xmlns:ns1=\"http://schemas.microsoft.com/crm/2007/CrmDiscoveryService\"><ns1:Request xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:type=\"ns1:RetrievePolicyRequest\"/></ns1:Execute></soapenv:Body></soapenv:Envelope>";
	}

}
