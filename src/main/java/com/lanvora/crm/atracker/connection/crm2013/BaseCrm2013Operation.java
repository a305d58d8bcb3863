package com.lanvora.crm.atracker.connection.crm2013;

import com.lanvora.crm.atracker.connection.BaseOperation;
import com.lanvora.crm.atracker.connection.auth.AdfsCredentials;
import com.lanvora.crm.atracker.connection.auth.AuthType;
import com.lanvora.crm.atracker.connection.auth.OfficeCredentials;
import com.lanvora.crm.atracker.logger.Logger;
import com.lanvora.crm.atracker.miscellaneous.Base64;

import java.io.ByteArrayInputStream;
import java.security.MessageDigest;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Base of the CRM 2011/2013 organization and discovery service operations: wraps the body of the
 * subclass into a SOAP envelope with the header the credentials need, and finds the result node
 * in the reply.
 */
public abstract class BaseCrm2013Operation extends BaseOperation
{
	/**
	 * Each constant carries a SOAP action URI: the SOAPAction HTTP header with NTLM, the a:Action
	 * header element otherwise.
	 */
	public enum SoapActions
	{
		DISCOVERY_EXECUTE("http://schemas.microsoft.com/xrm/2011/Contracts/Discovery/IDiscoveryService/Execute"),
		ORGANIZATION_EXECUTE("http://schemas.microsoft.com/xrm/2011/Contracts/Services/IOrganizationService/Execute"),
		ORGANIZATION_CREATE("http://schemas.microsoft.com/xrm/2011/Contracts/Services/IOrganizationService/Create");

		private final String action;

		SoapActions(String action)
		{
			this.action = action;
		}
	}

	private static final String WSSE_NS = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";
	private static final String WSU_NS = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd";

	protected String serverUrl;
	protected String stsEndpoint;
	protected OfficeCredentials officeCredentials;
	protected AdfsCredentials adfsCredentials;

	/**
	 * stsEndpoint and both credentials start null; with no credentials set, the header carries
	 * only addressing.
	 */
	protected BaseCrm2013Operation(String serverUrl, AuthType authType)
	{
		this.serverUrl = serverUrl;
		this.authType = authType;
	}

	protected abstract SoapActions getSoapAction();

	protected abstract String getSoapBody();

	/**
	 * With Windows (NTLM) authentication the plain SOAP endpoint of the service is "/web".
	 */
	@Override
	protected String getServerUrl()
	{
		if (authType == AuthType.NTLM)
		{
			return serverUrl + "/web";
		}
		return serverUrl;
	}

	@Override
	protected Map<String, String> getHeaders()
	{
		Map<String, String> headers = super.getHeaders();
		if (authType == AuthType.NTLM)
		{
			// NTLM requests use SOAP 1.1, which takes this content type and a separate SOAPAction
			// header. The other types put the action in the envelope.
			headers.put("Content-Type", "text/xml; charset=utf-8");
			headers.put("SOAPAction", getSoapAction().action);
		}
		return headers;
	}

	@Override
	protected String getServerRequest()
	{
		String body = getSoapBody();
		// A subclass may return null; the envelope then gets an empty body.
		if (body == null)
		{
			body = "<s:Body/>";
		}

		// NTLM authenticates over HTTP, so this SOAP 1.1 envelope has no header at all.
		if (authType == AuthType.NTLM)
		{
			return "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\">" + body + "</s:Envelope>";
		}

		return "<s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\" xmlns:a=\"http://www.w3.org/2005/08/addressing\" xmlns:u=\""
				+ WSU_NS + "\">" + getSoapHeader() + body + "</s:Envelope>";
	}

	private String getSoapHeader()
	{
		// To names the token service when one is set, otherwise the URL the request is posted to.
		String to = stsEndpoint != null ? stsEndpoint : getServerUrl();
		String header = "<s:Header>"
				+ "<a:Action s:mustUnderstand=\"1\">" + getSoapAction().action + "</a:Action>"
				+ "<a:MessageID>urn:uuid:" + UUID.randomUUID() + "</a:MessageID>"
				+ "<a:ReplyTo><a:Address>http://www.w3.org/2005/08/addressing/anonymous</a:Address></a:ReplyTo>"
				+ "<a:To s:mustUnderstand=\"1\">" + to + "</a:To>";

		// Office credentials take precedence when both are set.
		if (officeCredentials != null)
		{
			header += "<Security xmlns=\"" + WSSE_NS + "\">"
					+ "<EncryptedData Id=\"Assertion0\" Type=\"http://www.w3.org/2001/04/xmlenc#Element\" xmlns=\"http://www.w3.org/2001/04/xmlenc#\">"
					+ "<EncryptionMethod Algorithm=\"http://www.w3.org/2001/04/xmlenc#tripledes-cbc\"/>"
					+ "<ds:KeyInfo xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\">"
					+ "<EncryptedKey>"
					+ "<EncryptionMethod Algorithm=\"http://www.w3.org/2001/04/xmlenc#rsa-oaep-mgf1p\"/>"
					+ "<ds:KeyInfo Id=\"keyinfo\">"
					+ "<wsse:SecurityTokenReference xmlns:wsse=\"" + WSSE_NS + "\">"
					+ "<wsse:KeyIdentifier EncodingType=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-soap-message-security-1.0#Base64Binary\""
					+ " ValueType=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-x509-token-profile-1.0#X509SubjectKeyIdentifier\">"
					+ officeCredentials.getKeyIdentifier() + "</wsse:KeyIdentifier>"
					+ "</wsse:SecurityTokenReference>"
					+ "</ds:KeyInfo>"
					+ "<CipherData><CipherValue>" + officeCredentials.getCipherValueShort() + "</CipherValue></CipherData>"
					+ "</EncryptedKey>"
					+ "</ds:KeyInfo>"
					+ "<CipherData><CipherValue>" + officeCredentials.getCipherValueLong() + "</CipherValue></CipherData>"
					+ "</EncryptedData>"
					+ "</Security>";
		}
		else if (adfsCredentials != null)
		{
			header += getAdfsSecurityHeader();
		}

		return header + "</s:Header>";
	}

	/**
	 * The SAML token from ADFS plus a signature over the timestamp made with the proof key.
	 */
	private String getAdfsSecurityHeader()
	{
		String timestamp = "<u:Timestamp xmlns:u=\"" + WSU_NS + "\" u:Id=\"_0\">"
				+ "<u:Created>" + adfsCredentials.getCreatedTimestamp() + "</u:Created>"
				+ "<u:Expires>" + adfsCredentials.getExpiresTimestamp() + "</u:Expires>"
				+ "</u:Timestamp>";

		// Both stay empty if hashing or signing throws, and the header is then sent with an empty
		// SignedInfo and SignatureValue.
		String signedInfo = "";
		String signature = "";
		try
		{
			// The timestamp is hashed as built, with no canonicalization step, so the string must
			// stay equal to its canonical form. Any change to attributes, order or whitespace
			// changes the digest.
			String digest = Base64.encodeToString(MessageDigest.getInstance("SHA-1").digest(timestamp.getBytes("UTF-8")));
			signedInfo = "<SignedInfo>"
					+ "<CanonicalizationMethod Algorithm=\"http://www.w3.org/2001/10/xml-exc-c14n#\"></CanonicalizationMethod>"
					+ "<SignatureMethod Algorithm=\"http://www.w3.org/2000/09/xmldsig#hmac-sha1\"></SignatureMethod>"
					+ "<Reference URI=\"#_0\"><Transforms><Transform Algorithm=\"http://www.w3.org/2001/10/xml-exc-c14n#\"></Transform></Transforms>"
					+ "<DigestMethod Algorithm=\"http://www.w3.org/2000/09/xmldsig#sha1\"></DigestMethod>"
					+ "<DigestValue>" + digest + "</DigestValue></Reference></SignedInfo>";

			// The signature covers the canonical SignedInfo, which carries the inherited namespace
			Mac mac = Mac.getInstance("HmacSHA1");
			// The HMAC key is the base64-decoded binary secret from the token answer.
			mac.init(new SecretKeySpec(Base64.decode(adfsCredentials.getBinarySecret()), "HmacSHA1"));
			// Only the MAC input gets the namespace. The SignedInfo sent inside Signature inherits
			// it from that element.
			signature = Base64.encodeToString(mac.doFinal(signedInfo.replace("<SignedInfo>",
					"<SignedInfo xmlns=\"http://www.w3.org/2000/09/xmldsig#\">").getBytes("UTF-8")));
		}
		catch (Exception ex)
		{
			Logger.logApplicationException(ex, BaseCrm2013Operation.class.toString() + ".getAdfsSecurityHeader() Failed.");
		}

		// Order inside Security: the timestamp, the token exactly as received, then the signature.
		// The signature refers to the timestamp by Id _0 and to the token by its assertion id.
		return "<o:Security s:mustUnderstand=\"1\" xmlns:o=\"" + WSSE_NS + "\">"
				+ timestamp
				+ adfsCredentials.getEncryptedDataXml()
				+ "<Signature xmlns=\"http://www.w3.org/2000/09/xmldsig#\">"
				+ signedInfo
				+ "<SignatureValue>" + signature + "</SignatureValue>"
				+ "<KeyInfo><o:SecurityTokenReference>"
				+ "<o:KeyIdentifier ValueType=\"http://docs.oasis-open.org/wss/oasis-wss-saml-token-profile-1.0#SAMLAssertionID\">"
				+ adfsCredentials.getKeyIdentifier() + "</o:KeyIdentifier>"
				+ "</o:SecurityTokenReference></KeyInfo>"
				+ "</Signature>"
				+ "</o:Security>";
	}

	/**
	 * Returns the result of the reply: the CreateResult node for a create, the Results node of an
	 * organization execute and the Details node of a discovery execute; null when it is missing.
	 */
	protected Node getResultNode(String response) throws Exception
	{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try
		{
			// Refusing a DOCTYPE keeps the reply from declaring entities. A parser that lacks the
			// feature parses without it.
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		}
		catch (ParserConfigurationException ignored)
		{
			// parser does not support this feature
		}
		Document document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(response.getBytes("UTF-8")));

		Node body = getChildByLocalName(document.getDocumentElement(), "Body");
		// The first element of Body is the operation response, and its first element is the
		// result. Text and whitespace nodes are skipped.
		Node operationResponse = getFirstElement(body);
		Node result = getFirstElement(operationResponse);
		// A reply whose first element does not end in "Result", for example a fault, gives null.
		if (result == null || !localName(result).endsWith("Result"))
		{
			return null;
		}

		switch (getSoapAction())
		{
			case ORGANIZATION_CREATE:
				return result;
			case DISCOVERY_EXECUTE:
				return getChildByLocalName(result, "Details");
			default:
				return getChildByLocalName(result, "Results");
		}
	}

	/**
	 * The factory is not namespace aware, so the prefix is cut from the qualified name. E.g.
	 * "s:Body" gives "Body", and "Body" stays "Body" because indexOf returns -1.
	 */
	private static String localName(Node node)
	{
		String name = node.getNodeName();
		return name.substring(name.indexOf(':') + 1);
	}

	/**
	 * Null in gives null out, so a missing level makes the lookup chain in getResultNode end in
	 * null instead of throwing.
	 */
	private static Node getFirstElement(Node parent)
	{
		if (parent != null)
		{
			for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling())
			{
				if (child.getNodeType() == Node.ELEMENT_NODE)
				{
					return child;
				}
			}
		}
		return null;
	}

	private static Node getChildByLocalName(Node parent, String name)
	{
		if (parent != null)
		{
			for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling())
			{
				if (child.getNodeType() == Node.ELEMENT_NODE && localName(child).equals(name))
				{
					return child;
				}
			}
		}
		return null;
	}
}
