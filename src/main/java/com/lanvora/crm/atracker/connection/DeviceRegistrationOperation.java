/*
 * Registers a device with a remote sign-in endpoint. It fills an XML request template with the app
 * name, device name and device password, supplies the fixed URL, and reads the puid element from
 * the reply. It overrides the request, URL and response hooks declared by BaseOperation. getPuid
 * returns a value only after a response containing puid has been handled.
 */
package com.lanvora.crm.atracker.connection;

import com.lanvora.crm.atracker.miscellaneous.XmlUtility;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class DeviceRegistrationOperation extends BaseOperation {
    private static final String DEVICE_NAME_PLACEHOLDER = "%DEVICE_NAME%";
    private static final String DEVICE_PASSWORD_PLACEHOLDER = "%DEVICE_PASSWORD%";
    private static final String APP_NAME_PLACEHOLDER = "%APP_NAME%";
    private String appName;
    private String deviceName;
    private String devicePassword;

    /**
     * Stays null until a handled response contains a puid child.
     */
    private String puid;

    public DeviceRegistrationOperation(String appName, String deviceName, String devicePassword) {
        this.appName = appName;
        this.deviceName = deviceName;
        this.devicePassword = devicePassword;
    }

    @Override
    protected String getServerRequest() {
        String deviceRequestTemplate = "<DeviceAddRequest>" +
                "<ClientInfo name=\"%APP_NAME%\" version=\"1.0\" />" +
                "<Authentication>" +
                "<Membername>%DEVICE_NAME%</Membername>" +
                "<Password>%DEVICE_PASSWORD%</Password>" +
                "</Authentication>" +
                "</DeviceAddRequest>";

        // Placeholders are replaced literally, with no escaping. Each constructor value must be
        // non-null, since String.replace throws NullPointerException on a null replacement.
        return deviceRequestTemplate.replace(APP_NAME_PLACEHOLDER, appName)
                .replace(DEVICE_NAME_PLACEHOLDER, deviceName)
                .replace(DEVICE_PASSWORD_PLACEHOLDER, devicePassword);
    }

    @Override
    protected String getServerUrl() {
        return "https://login.live.com/ppsecure/DeviceAddCredential.srf";
    }

    @Override
    protected boolean handleServerResponse(String response) {

        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Reject DTDs so the response cannot pull in external entities
        try {
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException ignored) {
            // parser does not support the feature
        }
        Document doc;
        try {
            DocumentBuilder builder = factory.newDocumentBuilder();
            // getBytes uses the platform default charset. Any parse or lookup exception makes this
            // method return false.
            doc = builder.parse(new ByteArrayInputStream(response.getBytes()));

            Node root = doc.getFirstChild();
            // Only the document's first child is searched. A missing puid still counts as success,
            // with puid left null.
            Node puidTag = XmlUtility.getChildNode(root, "puid");
            if (puidTag != null) {
                puid = XmlUtility.getNodeValue(puidTag);
            }

        } catch (Exception ex) {
            return false;
        }

        return true;
    }

    public String getPuid() {
        return puid;
    }
}
