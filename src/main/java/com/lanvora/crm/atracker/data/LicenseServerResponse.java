/*
 * Maps the license server's XML reply onto fields with Simple XML annotations. Only status is
 * required; the date, secret, verified flag and message may be absent and then keep their Java
 * defaults.
 */
package com.lanvora.crm.atracker.data;

import java.util.Date;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Path;
import org.simpleframework.xml.Root;

@Root(name = "response")
public class LicenseServerResponse {

    /**
     * The path is relative to the root, so the date is read from response/license inside the root
     * response element.
     */
    @Element(required=false)
    @Path("response/license")
    private Date expirationDate;

    /**
     * Required: a reply without a status element fails to deserialize.
     */
    @Element
    private int status;

    @Element(required=false)
    private String serverSecret;

    /**
     * When absent, verified stays false, so isVerified cannot tell an absent flag from false.
     */
    @Element(required=false)
    @Path("response")
    private boolean verified;

    @Element(required=false)
    private String message;

    public int getStatus() {
        return status;
    }
    public String getMessage() {
        return message;
    }
    public Date getExpirationDate() {
        return expirationDate;
    }
    public boolean isVerified() {
        return verified;
    }
    public String getServerSecret() {
        return serverSecret;
    }
}
