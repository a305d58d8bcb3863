/*
 * Creates a note attached to a record, carrying a document body, a file name and the target
 * object's id and type code, through a legacy Create request. getServerRequest joins the opening
 * envelope, the supplied values and fixed tag fragments in document order, then swaps the ticket,
 * organization and authentication-type tokens into the header. The base operation posts the result
 * to the URL given at construction, and handleServerResponse accepts any reply. Nothing is
 * validated in the constructor, and only the file name is escaped for XML.
 */
package com.lanvora.crm.atracker.connection.crmOld;

import com.lanvora.crm.atracker.connection.BaseOperation;
import com.lanvora.crm.atracker.miscellaneous.XmlUtility;

public class CreateAnnotationOperation extends BaseOperation {

    private static final String CRM_TICKET_PLACEHOLDER = "%CRM_TICKET%";
    private static final String ORGANIZATION_PLACEHOLDER = "%ORGANIZATION%";
    private static final String AUTHENTICATION_TYPE_PLACEHOLDER = "%AUTHENTICATIONTYPE%";

    private String crmServiceUrl;
    private String crmTicket;
    private String organization;
    private String objectId;
    private String objectType;
    private String fileName;
    private String fileData;

    /**
     * Only rawFileName goes through escapeForXML; the data, id and type values are stored and
     * later inserted exactly as given.
     */
    public CreateAnnotationOperation(String crmServiceUrl, String crmTicket, String organization, String rawFileName, String fileData, String objectId, String objectType) {
        this.crmServiceUrl = crmServiceUrl;
        this.crmTicket = crmTicket;
        this.organization = organization;
        this.fileName = XmlUtility.escapeForXML(rawFileName);
        this.fileData = fileData;
        this.objectId = objectId;
        this.objectType = objectType;
    }

    @Override
    protected String getServerUrl() {
        return crmServiceUrl;
    }

    /**
     * Unlike the activity state change, this method has no catch, so any exception from building
     * the request propagates to the caller.
     */
    protected String getServerRequest() {
        String request = null;

        String envelopeStart =
          "<soapenv:Envelope xmlns:soapenv=\"http://www.w3.org/2003/05/soap-envelope\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">\n"+
          "    <soapenv:Header>\n"+
          "        <CrmAuthenticationToken xmlns=\"http://schemas.microsoft.com/crm/2007/WebServices\"\n" +
          "                                    soapenv:mustUnderstand=\"false\">\n"+
          "            <AuthenticationType xmlns=\"http://schemas.microsoft.com/crm/2007/CoreTypes\">" +
                                                AUTHENTICATION_TYPE_PLACEHOLDER + "\n" +
          "            </AuthenticationType>\n"+
          "            <CrmTicket xmlns=\"http://schemas.microsoft.com/crm/2007/CoreTypes\"><![CDATA[" +
                     CRM_TICKET_PLACEHOLDER + "]]></CrmTicket>\n"+
          "            <OrganizationName xmlns=\"http://schemas.microsoft.com/crm/2007/CoreTypes\"><![CDATA[" +
                                             ORGANIZATION_PLACEHOLDER + "]]></OrganizationName>\n"+
          "            <CallerId xmlns=\"http://schemas.microsoft.com/crm/2007/CoreTypes\">" +
                                       "00000000-0000-0000-0000-000000000000</CallerId>\n"+
          "        </CrmAuthenticationToken>\n"+
          "    </soapenv:Header>\n"+
          "    <soapenv:Body>\n"+
          "      <Create xmlns=\"http://schemas.microsoft.com/crm/2007/WebServices\"  "+
                        "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">\n"+
          "\t\t\t<entity xsi:type=\"annotation\">\n" +
          "\t\t\t\t<documentbody>";
          // Each fragment closes the element of the value before it and opens the element of the
          // next value, so the join order below must match the element order.
          String fileBody="</documentbody>\n";
          String filename="\t\t\t\t<filename>";
          String objectid="</filename>\n\t\t\t\t<objectid>";
          String objecttypecode="</objectid>\n\t\t\t\t<objecttypecode>";

          String envelopeEnd=
          "</objecttypecode>\n\t\t\t</entity>\n"+
          "      </Create>\n"+
          "    </soapenv:Body>\n"+
          "</soapenv:Envelope>";

        // For objectId "X" and objectType "Y" the join yields "<objectid>X</objectid>" followed by
        // "<objecttypecode>Y</objecttypecode>"; a null value is written as the text "null" by
        // string concatenation.
        request = envelopeStart + fileData + fileBody + filename + fileName + objectid + objectId +
                    objecttypecode + objectType + envelopeEnd;

        // A null ticket, organization or authentication type makes replace throw
        // NullPointerException, since the header tokens are swapped in only at this point.
        request = request.replace(CRM_TICKET_PLACEHOLDER, crmTicket);
        request = request.replace(ORGANIZATION_PLACEHOLDER, organization);
        request = request.replace(AUTHENTICATION_TYPE_PLACEHOLDER, authType.getCrmAuthenticationType());

        return request;
    }

    /**
     * The reply is not parsed, so a successful exchange is reported regardless of what the server
     * returns.
     */
    @Override
    protected boolean handleServerResponse(String serverResponse) {
        return true;
    }
}
