/*
 * Static helpers that put together pieces of the SOAP XML used by the crm2013 operations: typed
 * KeyValuePair parameters, entity references, activity-party collections and column lists. Values
 * are joined into the markup without escaping, so callers must escape text themselves. The b, c
 * and i prefixes, and d in column lists, are not declared here, so each piece must sit inside
 * elements that declare them.
 */
package com.lanvora.crm.atracker.connection.crm2013;

import com.lanvora.crm.atracker.logger.Logger;

public class Crm2013SoapFormatter
{
	/**
	 * Each type constant is a complete quoted attribute value, because getKeyValuePairValue writes
	 * it right after i:type=. The XML Schema types also carry their own xmlns:d declaration for
	 * the value element.
	 */
	public static final String BOOLEAN_TYPE = "\"d:boolean\" xmlns:d=\"http://www.w3.org/2001/XMLSchema\"";
	public static final String DATE_TYPE = "\"d:dateTime\" xmlns:d=\"http://www.w3.org/2001/XMLSchema\"";
	public static final String ENTITY_COLLECTION_TYPE = "\"b:EntityCollection\"";
	public static final String ENTITY_REFERENCE_TYPE = "\"b:EntityReference\"";
	public static final String INT_TYPE = "\"d:int\" xmlns:d=\"http://www.w3.org/2001/XMLSchema\"";
	public static final String OPTION_SET_TYPE = "\"b:OptionSetValue\"";
	public static final String QUERY_EXPRESSION = "\"b:QueryExpression\"";
	public static final String STRING_TYPE = "\"d:string\" xmlns:d=\"http://www.w3.org/2001/XMLSchema\"";

	private Crm2013SoapFormatter()
	{
		
	}
		
		/**
		 * Returns the content of an EntityCollection with one activityparty entity, whose partyid
		 * references recipientId under the given logical name. Callers pass it with
		 * ENTITY_COLLECTION_TYPE.
		 */
		public static String getActivityPartyValue(String recipientId, String partyLogicalName)
		{
			String retVal = null;
			
			try
			{
				retVal = "<b:Entities><b:Entity><b:Attributes><b:KeyValuePairOfstringanyType><c:key>partyid</c:key><c:value i:type=\"b:EntityReference\"><b:Id>"
						+ recipientId
						+ "</b:Id><b:LogicalName>"
						+ partyLogicalName
						+ "</b:LogicalName><b:Name i:nil=\"true\"/></c:value></b:KeyValuePairOfstringanyType></b:Attributes><b:EntityState i:nil=\"true\"/><b:FormattedValues/><b:Id>00000000-0000-0000-0000-000000000000</b:Id><b:LogicalName>activityparty</b:LogicalName><b:RelatedEntities/></b:Entity></b:Entities><b:EntityName i:nil=\"true\"/><b:MinActiveRowVersion i:nil=\"true\"/><b:MoreRecords>false</b:MoreRecords><b:PagingCookie i:nil=\"true\"/><b:TotalRecordCount>0</b:TotalRecordCount><b:TotalRecordCountLimitExceeded>false</b:TotalRecordCountLimitExceeded>";
				
			}
			catch (Exception ex)
			{
				Logger.logApplicationException(ex, Crm2013SoapFormatter.class.toString() + ".getActivityPartyValue() Failed.");
			}

			return retVal;
		}

		/**
		 * For example, key State with OPTION_SET_TYPE and value <b:Value>1</b:Value> gives a
		 * KeyValuePairOfstringanyType whose c:value has i:type="b:OptionSetValue" and holds that
		 * Value element. A null argument appears as the text null.
		 */
		public static String getKeyValuePairValue(String key, String valueType, String value)
		{
			String retVal = null;
			
			try
			{
				retVal = "<b:KeyValuePairOfstringanyType><c:key>"
						+ key
						+ "</c:key><c:value i:type="
						+ valueType
						+ ">"
						+ value
						+ "</c:value></b:KeyValuePairOfstringanyType>";
			}
			catch (Exception ex)
			{
				Logger.logApplicationException(ex, Crm2013SoapFormatter.class.toString() + ".getKeyValuePairValue() Failed.");
			}

			return retVal;
		}
		
		public static String getEntityReferenceValue(String id, String name)
		{
			String retVal = null;
			
			try
			{
				retVal = "<b:Id>"
						+ id
						+ "</b:Id><b:LogicalName>"
						+ name
						+ "</b:LogicalName><b:Name i:nil=\"true\"/>";
			}
			catch (Exception ex)
			{
				Logger.logApplicationException(ex, Crm2013SoapFormatter.class.toString() + ".getEntityReferenceValue() Failed.");
			}

			return retVal;
		}
		
		/**
		 * Wraps each column name in a d:string element, in array order. An empty array gives an
		 * empty string. A null array throws on columns.length, which is caught and logged, and an
		 * empty string is returned.
		 */
		public static String getColumnSetValue(String[] columns)
		{
			String columnsString = "";
			
			try
			{
				for (int i = 0; i < columns.length; i++)
				{
					columnsString += "<d:string>"+columns[i]+"</d:string>";
				}
			}
			catch (Exception ex)
			{
				Logger.logApplicationException(ex, Crm2013SoapFormatter.class.toString() +".getColumnSetValue() Failed.");
			}

			return columnsString;
		}
}
