/*
 * Converts objects to and from XML through one shared Simple XML serializer, and reads values out
 * of DOM trees that are already parsed. The static initializer builds the serializer once, before
 * any method can run. It adds text transforms for dates and license types and an element converter
 * for request parameters, and both readFromXml and writeToString use it. The DOM helpers build on
 * each other: getChildNodeValue finds a child with getChildNode and reads its first text child
 * with getNodeValue, and the key-value lookups scan children for pair elements that hold key and
 * value children. Most helpers catch and log exceptions and return null or a supplied default
 * instead of throwing.
 */
package com.lanvora.crm.atracker.miscellaneous;

import com.lanvora.crm.atracker.data.LicenseServerRequest;
import com.lanvora.crm.atracker.licensing.LicenseType;
import com.lanvora.crm.atracker.logger.Logger;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Date;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.convert.Converter;
import org.simpleframework.xml.convert.Registry;
import org.simpleframework.xml.convert.RegistryStrategy;
import org.simpleframework.xml.core.Persister;
import org.simpleframework.xml.stream.Format;
import org.simpleframework.xml.stream.InputNode;
import org.simpleframework.xml.stream.OutputNode;
import org.simpleframework.xml.transform.RegistryMatcher;
import org.simpleframework.xml.transform.Transform;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XmlUtility {
	/**
	 * Matched with endsWith against child names inside a pair element, so "a:key" matches, and so
	 * does any other name that ends in "key".
	 */
	public static final String KEY_TAG = "key";
	public static final String VALUE_TAG = "value";
	/**
	 * Suffixes of pair element names, matched with endsWith, so a namespace prefix in front of the
	 * name still matches.
	 */
	public static final String KEYVALUEPAIRENDPOINT_TAG = "KeyValuePairOfEndpointTypestringztYlk6OT";
	public static final String KEYVALUEPAIRSTRINGANY_TAG = "KeyValuePairOfstringanyType";
	public static final String KEYVALUEPAIRSTRINGSTRING_TAG = "KeyValuePairOfstringstring";
	
	/**
	 * Used by every read and write, and assigned only in the static block below.
	 */
	private static Serializer xmlSerializer;
	
	static {
		// Transforms turn a whole attribute or text value into a typed field. Dates go through
		// DateTimeUtils in both directions, and a license type is stored as its integer, so a type
		// whose int value is 2 is written as "2".
		RegistryMatcher rules = new RegistryMatcher();		
	    rules.bind(Date.class, new Transform<Date>() {
	        	@Override
	        	public Date read(String date) throws Exception {
	        		return DateTimeUtils.dateFromString(date);
	        	}
	        	@Override
	        	public String write(Date value) throws Exception {
	        		return DateTimeUtils.formatDate(value);
	        	}
	        });
	    rules.bind(LicenseType.class, new Transform<LicenseType>() {
        	@Override
        	public LicenseType read(String stringValue) throws Exception {
        		// Text that is not an integer makes parseInt throw NumberFormatException, and that
        		// exception reaches the caller of readFromXml.
        		return LicenseType.fromIntValue(Integer.parseInt(stringValue));
        	}
        	@Override
        	public String write(LicenseType value) throws Exception {
        		return Integer.toString(value.getIntValue());
        	}
        });
	    
	    // The converter writes each Parameter as an element named after its key, with its value as
	    // the text, so key "mode" and value "1" become <mode>1</mode>. Reading rebuilds the
	    // Parameter from the element name and its text.
	    Registry registry = new Registry();
	    try {
	    	registry.bind(LicenseServerRequest.Parameter.class, new Converter<LicenseServerRequest.Parameter>() {
	        	@Override
	        	public LicenseServerRequest.Parameter read(InputNode inputNode) throws Exception {
	        		LicenseServerRequest.Parameter parameter = new LicenseServerRequest.Parameter(inputNode.getName(), inputNode.getValue());
	        		return parameter;
	        	}

	        	@Override
	        	public void write(OutputNode outputNode, LicenseServerRequest.Parameter parameter) throws Exception {
	        		outputNode.setName(parameter.getKey());
	        		outputNode.setValue(parameter.getValue());
	        	}
	        });
	    } catch (Exception e) {
	    	// A failed bind is only logged, and the serializer is still built without this
	    	// converter.
	    	Logger.logTraceMessage(e, "While binding conventer for Parameter.class cought exception.");
	    }
	    
	    // RegistryStrategy applies the registry converter. Format(0) sets an indent of zero, so
	    // the output is not indented.
	    xmlSerializer = new Persister(new RegistryStrategy(registry), rules, new Format(0));
		
	}
	
	/**
	 * The read is non-strict (false), so elements and attributes that the target class does not
	 * map are ignored instead of causing a failure. Parse and conversion errors are thrown to the
	 * caller.
	 */
	public static <T> T readFromXml(Class<? extends T> type, String xmlMessage) throws Exception{
		return xmlSerializer.read(type, xmlMessage, false);
	}
	
	public static String writeToString(Object obj) throws Exception{
	    ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
	    xmlSerializer.write(obj, byteStream);
	    // The bytes are turned into a String using the platform default charset.
	    return byteStream.toString();
	}
	
	/**
	 * Get attribute value from node and return.
	 * @param node Node
	 * @param attrName Name of attribute
	 * @return Attribute value, null if missing or on error
	 */
	public static String getAttributeValue(Node node, String attrName)
	{
		// Passes null as the default, so a missing attribute or an error gives null.
		return getAttributeValue(node, attrName, null);
	}
	
	/**
	 * Get attribute value from node and return.
	 * @param node Node
	 * @param attrName Name of attribute
	 * @param defaultValue Default return value
	 * @return Attribute value (or default value)
	 */
	public static String getAttributeValue(Node node, String attrName, String defaultValue)
	{
		String ret = defaultValue;

		try
		{
			// The default is returned for a null node, a null or empty name, an element without
			// attributes, or a missing attribute. A node whose getAttributes() is null, which
			// means any non-element node, throws inside the try and also gets the default after
			// the error is logged.
			if (node != null && attrName != null && attrName.length() != 0)
			{
				NamedNodeMap nodeMap = node.getAttributes();

				// The lookup is by name, not by index. The loop's only effect is that an element
				// with no attributes skips the lookup.
				for(int i = 0; i < nodeMap.getLength(); i++) {
					Node currentNode = nodeMap.getNamedItem(attrName);
					if (currentNode != null) {
						ret = currentNode.getNodeValue();
						break;
					}
				}
			}
		}
		catch (Exception e)
		{
			Logger.logApplicationException(e, XmlUtility.class.toString() + ".getAttributeValue() Failed.");
		}
		return ret;
	}
	
	public static Node getChildNode(Node parentNode, String localName)
	{
		// Uses the true flag, which means a whole-name comparison that ignores case.
		return XmlUtility.getChildNode(parentNode, localName, true);
	}
	
	public static Node getChildNode(Node parentNode, String localName, boolean ignoreNamespaceInLocalname)
	{
		try
		{
			if (parentNode != null && localName != null && localName.length() != 0)
			{
				NodeList nodeList = parentNode.getChildNodes();
			
				for(int i = 0; i < nodeList.getLength(); i++) {
					Node currentNode = nodeList.item(i);
					if (currentNode != null) {
						// With true, the whole node name is compared, prefix included, and case is
						// ignored: "Id" matches "id" or "ID" but not "a:Id". With false, a
						// case-sensitive substring test is used, which matches "a:Id" and also
						// "ParentId". The first match in document order wins.
						if(ignoreNamespaceInLocalname)
						{
							if (currentNode.getNodeName().equalsIgnoreCase(localName)) {
								return currentNode;
							}
						}
						else
						{
							if (currentNode.getNodeName().contains(localName)) {
								return currentNode;
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			Logger.logApplicationException(e, XmlUtility.class.toString() + ".getChildNode() Failed.");
		}
		
		// Also reached for null or empty arguments and after a logged exception.
		return null;
	}
	
	public static String getChildNodeValue(Node parentNode, String localName)
	{
		String ret = null;
		
		try
		{			
			// A missing child gives a null node, and getNodeValue turns that into null.
			Node node = XmlUtility.getChildNode(parentNode, localName);
			
			ret = XmlUtility.getNodeValue(node); 
		}
		catch (Exception e)
		{
			Logger.logApplicationException(e, XmlUtility.class.toString() + ".getChildNodeValue() Failed.");
		}
		
		return ret;
	}

	public static String getNodeValue(Node node)
	{
		String ret = null;

		try
		{
			ret = XmlUtility.getNodeValue(node, null);
		}
		catch (Exception e)
		{
			Logger.logApplicationException(e, XmlUtility.class.toString() + ".getNodeValue() Failed.");
		}

		return ret;
	}
	
	/**
	 * Returns the value of the first text child of the node.
	 * @param node Node
	 * @param defaultValue Value returned when there is no text child
	 * @return Text value (or default value)
	 */
	public static String getNodeValue(Node node, String defaultValue)
	{
		String ret = defaultValue;
		
		if (node == null)
		{
			return ret;
		}
		
		try
		{
			NodeList childNodes = node.getChildNodes();
				
			// Only TEXT_NODE children count, so text inside a CDATA section is skipped. Whitespace
			// text that comes before child elements is returned, for example the newline and
			// spaces in "<a>\n  <b/>x</a>".
			for(int i = 0; i < childNodes.getLength(); i++) {
				Node currentNode = childNodes.item(i);
				if (currentNode.getNodeType() == Node.TEXT_NODE)
				{
					ret = currentNode.getNodeValue();
					break;
				}
			}
		}
		catch (Exception e)
		{
			Logger.logApplicationException(e, XmlUtility.class.toString() + ".getNodeValue() Failed.");
		}
		
		return ret;
	}

	public static Node[] getChildNodes(Node parentNode, String localName, boolean ignoreNamespaceInLocalname)
	{
		Node[] nodes;
		ArrayList<Node> list = new ArrayList<Node>();
		
		// Returns null, never an empty array, when nothing matches, when arguments are null or
		// empty, and after an error, so callers must check for null.
		if (parentNode == null || localName == null)
		{
			return null;
		}
		
		try
		{
			if (localName.length() != 0)
			{
				NodeList nodeList = parentNode.getChildNodes();
			
				for(int i = 0; i < nodeList.getLength(); i++) 
				{
					Node currentNode = nodeList.item(i);
					if (currentNode != null) {
						// Uses the same matching rules as getChildNode, but collects every match
						// in document order.
						if(ignoreNamespaceInLocalname)
						{
							if (currentNode.getNodeName().equalsIgnoreCase(localName)) {
								list.add(currentNode);
							}
						}
						else
						{
							if (currentNode.getNodeName().contains(localName)) {
								list.add(currentNode);
							}
						}
					}
				}
				
				if(list.size() > 0)
				{
					nodes = new Node[list.size()];
					nodes = list.toArray(nodes);
				}
				else
				{
					return null;
				}
			}
			else
			{
				return null;
			}
		}
		catch (Exception e)
		{
			Logger.logApplicationException(e, XmlUtility.class.toString() + ".getChildNodes() Failed.");
			return null;
		}
		
		return nodes;
	}
	
	public static Node[] getChildNodes(Node parentNode, String localName)
	{
		return XmlUtility.getChildNodes(parentNode, localName, true);
	}
	
	/**
	 * Add entities to string for create valid XML.
	 * @param value Input string
	 * @return String with correct entities
	 */
	public static String escapeForXML(String value)
	{
		// Null and empty input come back unchanged. For example, a<b & 'c' becomes a&lt;b &amp;
		// &#39;c&#39;.
		if (value != null && value.length() > 0)
		{
			int len = value.length();
			StringBuffer stringBuffer = new StringBuffer();
			try{
				for (int i = 0; i < len; i++)
				{
					char chr = value.charAt(i);
					
					if (chr == '<')
					{
						stringBuffer.append("&lt;");
					}
					else if (chr == '>')
					{
						stringBuffer.append("&gt;");
					}
					else if (chr == '\"')
					{
						stringBuffer.append("&quot;");
					}
					else if (chr == '\'')
					{
						stringBuffer.append("&#39;");
					}
					else if (chr == '&')
					{
						// Each character is handled once, so an existing entity like "&lt;"
						// becomes "&amp;lt;".
						stringBuffer.append("&amp;");
					}
					else
					{
						stringBuffer.append(chr);
					}
				}
			} 
			catch(Exception e)
			{
				Logger.logApplicationException(e, XmlUtility.class.toString() + ".escapeForXML() Failed.");
			}
			value = stringBuffer.toString();
		}
		
		return value;
	}
	
	public static String getValueOfChildKeyValuePairByKey(Node parentNode, String keyValuePairType, String keyToFind)
	{
		String ret = null;
		try
		{
			// A null parentNode throws here, and the method returns null after logging.
			NodeList nodeList = parentNode.getChildNodes();
			
			for(int i = 0; i < nodeList.getLength(); i++) {
				Node currentNode = nodeList.item(i);
				if (currentNode != null) {
					// A pair element is recognized by the suffix of its name. Inside it, children
					// ending in "key" or "value" are read from their first child, and a later
					// matching child overwrites an earlier one. For example, a
					// KeyValuePairOfstringstring holding <key>Count</key><value>42</value> returns
					// "42" for keyToFind "count".
					if(currentNode.getNodeName().endsWith(keyValuePairType)) 
					{
						NodeList keyValuePairChildNodes = currentNode.getChildNodes();
						String nodeKey = null;
						String nodeValue = null;
						for(int j=0; j< keyValuePairChildNodes.getLength(); j++)
						{
							Node child = keyValuePairChildNodes.item(j);
							
							if(child != null)
							{
								if(child.getNodeName().endsWith(KEY_TAG))
								{
									Node keyNode = child.getFirstChild();
									if(keyNode != null)
									{
										String key = keyNode.getNodeValue();
										if (key != null)
										{
											nodeKey = key;
										}
									}
								}
								else if(child.getNodeName().endsWith(VALUE_TAG))
								{
									Node valueNode = child.getFirstChild();
									if(valueNode != null)
									{
										nodeValue = valueNode.getNodeValue();
									}
								}
							}
						}
						
						// Keys are compared ignoring case, and the first matching pair wins. A
						// matching pair with no value text returns null, the same as no match.
						if ((nodeKey != null)&&(nodeKey.equalsIgnoreCase(keyToFind)))
						{
							ret = nodeValue;
							break;
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			Logger.logApplicationException(e, XmlUtility.class.toString() + ".getValueOfChildKeyValuePairByKey() Failed for keyvaluepair '" + keyValuePairType +"' and key '" + keyToFind + "'.");
		}

		return ret;
	}
	
	public static String getValueOfChildKeyValuePairStringAnyTypeByKey(Node parentNode, String keyToFind)
	{
		// The three wrappers below differ only in which pair-name suffix they pass.
		return getValueOfChildKeyValuePairByKey(parentNode, KEYVALUEPAIRSTRINGANY_TAG, keyToFind);
	}
	
	public static String getValueOfChildKeyValuePairStringStringByKey(Node parentNode, String keyToFind)
	{
		return getValueOfChildKeyValuePairByKey(parentNode, KEYVALUEPAIRSTRINGSTRING_TAG, keyToFind);
	}
	
	public static String getValueOfChildKeyValuePairEndpointByKey(Node parentNode, String keyToFind)
	{
		return getValueOfChildKeyValuePairByKey(parentNode, KEYVALUEPAIRENDPOINT_TAG, keyToFind);
	}
}
