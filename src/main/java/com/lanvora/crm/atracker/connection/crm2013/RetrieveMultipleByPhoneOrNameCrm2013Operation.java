/*
 * Runs a RetrieveMultiple query described by a CrmSearchData object and collects the matching
 * records as attribute maps. getSoapBody embeds the query from getQueryExpressionValue, which
 * takes the column list, the filter markup and the entity name from that object.
 * handleServerResponse walks the result XML, turns each entity into a map with parseEntityNode and
 * keeps only records that look active. Kept maps build up in entities, which getEntities returns
 * as the live list, so handling a second reply on the same instance appends to it.
 */
package com.lanvora.crm.atracker.connection.crm2013;

import com.lanvora.crm.atracker.connection.CrmSearchData;
import com.lanvora.crm.atracker.connection.auth.AdfsCredentials;
import com.lanvora.crm.atracker.connection.auth.AuthType;
import com.lanvora.crm.atracker.connection.auth.OfficeCredentials;
import com.lanvora.crm.atracker.logger.Logger;
import com.lanvora.crm.atracker.miscellaneous.XmlUtility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Node;

public class RetrieveMultipleByPhoneOrNameCrm2013Operation extends BaseCrm2013Operation
{
    /**
     * Key added with the value true to every parsed map. It is not one of the retrieved
     * attributes.
     */
    public static final String NEED_REMOVE_FIRST_CHARACTER_FROM_ENTITYID_ENTITY_KEY = "nrfcfeid";
    private static final String ISDISABLED_KEY = "isdisabled";
    private static final String STATECODE_KEY = "statecode";
	/**
	 * Filled by handleServerResponse and created empty in the constructor, so getEntities never
	 * returns null.
	 */
	private List<Map<String, String>> entities;
	private CrmSearchData phoneOrNameData;

	public RetrieveMultipleByPhoneOrNameCrm2013Operation(String serverUrl, AuthType authType, OfficeCredentials creds, AdfsCredentials adfsCredentials, CrmSearchData phoneOrNameData)
	{
		super(serverUrl, authType);

		officeCredentials = creds;
		this.adfsCredentials = adfsCredentials;
		this.stsEndpoint = getServerUrl();
		this.entities = new ArrayList<>();
		this.phoneOrNameData = phoneOrNameData;
	}

	@Override
	protected BaseCrm2013Operation.SoapActions getSoapAction()
	{
		return BaseCrm2013Operation.SoapActions.ORGANIZATION_EXECUTE;
	}

	@Override
	protected String getSoapBody()
	{
		String body = null;

		try
		{
			body = "<s:Body><Execute xmlns=\"http://schemas.microsoft.com/xrm/2011/Contracts/Services\"><request i:type=\"b:RetrieveMultipleRequest\" xmlns:b=\"http://schemas.microsoft.com/xrm/2011/Contracts\" xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\"><b:Parameters xmlns:c=\"http://schemas.datacontract.org/2004/07/System.Collections.Generic\">"
					+ Crm2013SoapFormatter.getKeyValuePairValue("Query", Crm2013SoapFormatter.QUERY_EXPRESSION, getQueryExpressionValue())
					+ "</b:Parameters><b:RequestId i:nil=\"true\"/><b:RequestName>RetrieveMultiple</b:RequestName></request></Execute></s:Body>";
		}
		catch (Exception ex)
		{
			Logger.logApplicationException(ex, RetrieveMultipleByPhoneOrNameCrm2013Operation.class.toString() + ".getSoapBody() Failed.");
		}
		
		return body;
	}
	
	public String getQueryExpressionValue()
	{
		String queryExpressionValue = null;
		
		try
		{
			// The ColumnSet asks only for the attributes listed by the search data, and the same
			// list later drives parseEntityNode. The criteria have an empty top-level condition
			// list with operator And and take all filtering from composeSearchCriteria. PageInfo
			// Count and PageNumber are 0, and no total record count is requested.
			queryExpressionValue = "<b:ColumnSet><b:AllColumns>false</b:AllColumns><b:Columns xmlns:d=\"http://schemas.microsoft.com/2003/10/Serialization/Arrays\">"
					+ Crm2013SoapFormatter.getColumnSetValue(phoneOrNameData.getAttributes())
					+ "</b:Columns></b:ColumnSet><b:Criteria><b:Conditions/><b:FilterOperator>And</b:FilterOperator><b:Filters>"
					+ phoneOrNameData.composeSearchCriteria()
					+ "</b:Filters></b:Criteria><b:Distinct>false</b:Distinct><b:EntityName>"
					+ phoneOrNameData.getEntityName()
					+ "</b:EntityName><b:LinkEntities/><b:Orders/><b:PageInfo><b:Count>0</b:Count><b:PageNumber>0</b:PageNumber><b:PagingCookie i:nil=\"true\"/><b:ReturnTotalRecordCount>false</b:ReturnTotalRecordCount></b:PageInfo><b:NoLock>false</b:NoLock>";
		}
		catch (Exception ex)
		{
			Logger.logApplicationException(ex, RetrieveMultipleByPhoneOrNameCrm2013Operation.class.toString() + ".getQueryExpressionValue() Failed.");
		}

		return queryExpressionValue;
	}

	@Override
	protected boolean handleServerResponse(String response)
	{
		try
		{
			Node resultNode = getResultNode(response);
			if (resultNode != null)
			{
				// The result is read as a KeyValuePair whose value holds an Entities element. Each
				// Entity child becomes one map.
				Node results = XmlUtility.getChildNode(resultNode,  XmlUtility.KEYVALUEPAIRSTRINGANY_TAG, false);
				Node resultValue = XmlUtility.getChildNode(results, XmlUtility.VALUE_TAG, false);
				Node entitiesNode    = XmlUtility.getChildNode(resultValue, "Entities", false);
				Node[] entityArray = XmlUtility.getChildNodes(entitiesNode,  "Entity", false);

				// no result
				if (entityArray == null) 
				{
					return true;
				}

				for (int i = 0; i < entityArray.length; i++)
				{
					HashMap<String, String> map = parseEntityNode(entityArray[i]);

					// skip entities that are inactive, disqualified or disabled
					if ((!map.containsKey(STATECODE_KEY)
							|| (!map.get(STATECODE_KEY).equalsIgnoreCase("Inactive") && !map.get(STATECODE_KEY).equalsIgnoreCase("Disqualified")))
							&& (!map.containsKey(ISDISABLED_KEY)
									|| (!map.get(ISDISABLED_KEY).equalsIgnoreCase("1"))))
					{
						this.entities.add(map);
					}
				}
			}

			return true;
		}
		catch (Exception ex)
		{
			Logger.logApplicationException(ex, RetrieveMultipleByPhoneOrNameCrm2013Operation.class.toString() + ".handleServerResponse: Failed.");
			return false;
		}
	}

	/**
	 * Builds one map from a returned entity: each requested attribute that has a value, then the
	 * formatted statecode label from FormattedValues. If statecode is also a requested attribute,
	 * its raw value is replaced by the formatted label when one exists.
	 */
	protected HashMap<String, String> parseEntityNode(Node entityNode)
	{
		HashMap<String, String> entityMap = new HashMap<String, String>();

		Node attributesNode = XmlUtility.getChildNode(entityNode, "Attributes", false);
		for (String attr : this.phoneOrNameData.getAttributes())
		{
			String valueStr = XmlUtility.getValueOfChildKeyValuePairStringAnyTypeByKey(attributesNode, attr);
			if (valueStr != null)
			{
				entityMap.put(attr, valueStr);
			}
		}

		Node formattedValues = XmlUtility.getChildNode(entityNode, "FormattedValues", false);
		String stateCode = XmlUtility.getValueOfChildKeyValuePairStringStringByKey(formattedValues, STATECODE_KEY);
		if (stateCode != null)
		{
			entityMap.put(STATECODE_KEY, stateCode);
		}
		// Set on every map, whatever attributes the entity returned.
		entityMap.put(NEED_REMOVE_FIRST_CHARACTER_FROM_ENTITYID_ENTITY_KEY, "true");
		
		return entityMap;
	}
	
	public List<Map<String, String>> getEntities()
	{
		return this.entities;
	}
}
