/*
 * Maps an outgoing request onto XML with Simple XML annotations. The root is lanvoraAppRequest,
 * the client fields go under header, and method and parameters go under request. Build it with the
 * constructor, call addParameter for each key and value, and optionally call setClientSecret
 * before serializing.
 */
package com.lanvora.crm.atracker.data;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Path;
import org.simpleframework.xml.Root;

@Root(name = "lanvoraAppRequest")
public class LicenseServerRequest {

    @Element
    @Path("header")
    private String clientAgent;

    @Element
    @Path("header")
    private String clientVersion;


    @Element
    @Path("header")
    private String clientUser;

    @Element
    @Path("header")
    private String clientUser2;

    @Element
    @Path("request")
    private String method;

    /**
     * Inline, so every Parameter is written directly inside request/parameters with no extra
     * wrapper element around the list.
     */
    @ElementList(inline = true)
    @Path("request/parameters")
    private List<Parameter> parameters = new ArrayList<>();

    /**
     * Optional, so the header omits clientSecret while setClientSecret has not been called or was
     * given null.
     */
    @Element(required = false)
    @Path("header")
    private String clientSecret;

    public LicenseServerRequest(String clientAgent, String clientVersion, String clientUser, String clientUser2,
                                String method) {
        this.clientAgent = clientAgent;
        this.clientVersion = clientVersion;
        this.clientUser = clientUser;
        // A null clientUser2 becomes an empty string so that this required header element still
        // has a value to write.
        this.clientUser2 = clientUser2 == null ? "" : clientUser2;
        this.method = method;
    }

    /**
     * Appends in call order; duplicate keys are kept as separate entries.
     */
    public void addParameter(String key, String value) {
        parameters.add(new Parameter(key, value));
    }
    public void setClientSecret(String secret) {
        clientSecret = secret;
    }
    static public class Parameter {
        private String key;

        private String value;

        public Parameter(String key, String value) {
            this.key = key;
            this.value = value;
        }

        public String getKey() {
            return key;
        }

        public String getValue() {
            return value;
        }
    }
}
