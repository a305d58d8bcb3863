// Stand-in for the sign-in services (plain: they issue tokens so the app's code runs): Azure AD OAuth2
// (login.microsoftonline.com /common/oauth2/authorize, /token, /v2.0/logout), the Office 365 token service
// (RST2.srf), Live ID (device registration DeviceAddCredential.srf, liveidSTS.srf) and ADFS (usernamemixed).
// Tokens are random strings remembered by the Store, bound to the system user who signed in.
package standin.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.*;

import org.w3c.dom.Element;

@SuppressWarnings("unchecked")
final class SignIn {
    private static final String SECEXT = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";
    private static final String UTIL = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd";
    private static final String XENC = "http://www.w3.org/2001/04/xmlenc#";
    private static final String DSIG = "http://www.w3.org/2000/09/xmldsig#";
    private static final String ADDR = "http://www.w3.org/2005/08/addressing";
    private static final String POLICY = "http://schemas.xmlsoap.org/ws/2004/09/policy";

    static void handle(HttpExchange ex, Store store, String path) throws Exception {
        String body = StandInServer.body(ex);
        if (path.equals("/common/oauth2/authorize")) {
            authorize(ex, store, body);
        } else if (path.equals("/common/oauth2/token")) {
            token(ex, store, body);
        } else if (path.equals("/common/oauth2/v2.0/logout") || path.equals("/common/oauth2/logout")) {
            StandInServer.send(ex, 200, "text/html", "<html><body>You signed out of your account.</body></html>");
        } else if (!"POST".equals(ex.getRequestMethod())) {
            StandInServer.notFound(ex);
        } else if (path.endsWith("/ppsecure/deviceaddcredential.srf")) {
            Element req = Xml.parse(body);
            // Any member name and password are registered without a check.
            store.putToken(Xml.text(Xml.find(req, "Membername")), "device", null, "password", Xml.text(Xml.find(req, "Password")));
            StandInServer.send(ex, 200, "application/soap+xml", "<DeviceAddResponse Success=\"true\"><success>true</success><puid>"
                    + Long.toHexString(UUID.randomUUID().getMostSignificantBits()).toUpperCase() + "</puid></DeviceAddResponse>");
        } else if (path.endsWith(".srf")) {
            sts(ex, store, Xml.parse(body), path.contains("liveid"));
        } else if (path.endsWith("/adfs/services/trust/13/usernamemixed")) {
            adfs(ex, store, Xml.parse(body));
        } else {
            StandInServer.notFound(ex);
        }
    }

    // ---- Azure AD OAuth2 (authorization code grant)

    private static void authorize(HttpExchange ex, Store store, String body) throws IOException {
        Map<String, String> p = StandInServer.query(ex.getRequestURI().getRawQuery());
        p.putAll(StandInServer.query(body));
        String redirect = p.get("redirect_uri");
        if (redirect == null) {
            StandInServer.send(ex, 400, "text/html", "<html><body>AADSTS900144: The request body must contain the following parameter: 'redirect_uri'.</body></html>");
            return;
        }
        String sep = redirect.contains("?") ? "&" : "?";
        String state = p.containsKey("state") ? "&state=" + enc(p.get("state")) : "";
        if (p.containsKey("cancel")) {
            redirect(ex, redirect + sep + "error=access_denied&error_description=" + enc("AADSTS65004: The user declined to consent to access the app.") + state);
            return;
        }
        String error = "";
        if (p.containsKey("login")) {
            Map<String, Object> user = store.user(p.get("login"));
            if (Store.passwordOk(user, p.get("password"))) {
                String code = Store.randomUrlSafe(32);
                store.putToken(code, "code", user);
                redirect(ex, redirect + sep + "code=" + code + state);
                return;
            }
            error = "<p>Your account or password is incorrect.</p>";
        }
        StringBuilder form = new StringBuilder("<html><body><h1>Sign in</h1>" + error + "<form method=\"post\" action=\"/common/oauth2/authorize\">");
        for (Map.Entry<String, String> e : p.entrySet()) {
            if (!e.getKey().equals("login") && !e.getKey().equals("password")) {
                form.append("<input type=\"hidden\" name=\"").append(Xml.esc(e.getKey())).append("\" value=\"").append(Xml.esc(e.getValue())).append("\">");
            }
        }
        form.append("<input name=\"login\" placeholder=\"Email\"><input name=\"password\" type=\"password\" placeholder=\"Password\">")
                .append("<button type=\"submit\">Sign in</button><button type=\"submit\" name=\"cancel\" value=\"1\">Cancel</button></form></body></html>");
        StandInServer.send(ex, 200, "text/html", form.toString());
    }

    private static void redirect(HttpExchange ex, String location) throws IOException {
        ex.getResponseHeaders().set("Location", location);
        StandInServer.send(ex, 302, "text/html", "<html><body>Object moved to <a href=\"" + Xml.esc(location) + "\">here</a>.</body></html>");
    }

    private static void token(HttpExchange ex, Store store, String body) throws IOException {
        Map<String, String> p = StandInServer.query(body);
        String grant = String.valueOf(p.get("grant_type"));
        Map<String, Object> t = null;
        String refresh = null;
        // Neither client_id nor redirect_uri is compared with the authorize request, as OAuth2
        // requires of a real token endpoint; only the single use of the code is kept.
        if (grant.equals("authorization_code")) {
            t = store.token(p.get("code"), "code");
            if (t != null) store.removeToken(p.get("code"));
        } else if (grant.equals("refresh_token")) {
            t = store.token(p.get("refresh_token"), "refresh");
            // A refresh grant hands back the same refresh token it was given, where Azure AD
            // returns a new one.
            refresh = p.get("refresh_token");
        }
        if (t == null) {
            StandInServer.send(ex, 400, "application/json", "{\"error\":\"invalid_grant\",\"error_description\":"
                    + "\"AADSTS70008: The provided authorization code or refresh token has expired or been revoked.\"}");
            return;
        }
        Map<String, Object> user = (Map<String, Object>) t.get("user");
        String access = Store.randomUrlSafe(48);
        store.putToken(access, "access", user);
        if (refresh == null) {
            refresh = Store.randomUrlSafe(48);
            store.putToken(refresh, "refresh", user);
        }
        StandInServer.send(ex, 200, "application/json", "{\"token_type\":\"Bearer\",\"scope\":\"user_impersonation\",\"expires_in\":\"3599\","
                + "\"expires_on\":\"" + (Instant.now().getEpochSecond() + 3599) + "\",\"resource\":" + Json.write(p.getOrDefault("resource", ""))
                + ",\"access_token\":\"" + access + "\",\"refresh_token\":\"" + refresh + "\"}");
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
    }

    // ---- WS-Trust token services

    private static void sts(HttpExchange ex, Store store, Element env, boolean live) throws IOException {
        Element header = Xml.child(env, "Header");
        String name = Xml.text(Xml.find(header, "Username"));
        String password = Xml.text(Xml.find(header, "Password"));
        String appliesTo = Xml.text(Xml.find(Xml.find(Xml.child(env, "Body"), "AppliesTo"), "Address"));
        String tokenXml;
        if (live && "http://Passport.NET/tb".equals(appliesTo)) {
            // device token: Username is "11" + the registered device name
            Map<String, Object> device = name != null && name.startsWith("11") ? store.token(name.substring(2), "device") : null;
            if (device == null || !String.valueOf(device.get("password")).equals(password)) {
                stsFault(ex, "The device is not registered or its password does not match.");
                return;
            }
            // The CipherValue is a random string the Store remembers, not encrypted data as the
            // real service returns, so a client can only send it back.
            String cipher = Store.random(256);
            store.putToken(cipher, "devicetoken", null);
            tokenXml = "<EncryptedData xmlns=\"" + XENC + "\" Id=\"devicesoftware\" Type=\"" + XENC + "Element\"><EncryptionMethod Algorithm=\""
                    + XENC + "tripledes-cbc\"/><ds:KeyInfo xmlns:ds=\"" + DSIG + "\"><ds:KeyName>http://Passport.NET/STS</ds:KeyName></ds:KeyInfo>"
                    + "<CipherData><CipherValue>" + cipher + "</CipherValue></CipherData></EncryptedData>";
        } else {
            if (live && store.token(Xml.text(Xml.find(Xml.find(header, "BinarySecurityToken"), "CipherValue")), "devicetoken") == null) {
                stsFault(ex, "The device token is missing or not valid.");
                return;
            }
            Map<String, Object> user = store.user(name);
            if (user == null || !Store.passwordOk(user, password)) {
                stsFault(ex, "The entered and stored passwords do not match.");
                return;
            }
            String keyId = Store.random(20);
            String shortCipher = Store.random(128);
            String longCipher = Store.random(1024);
            store.putToken(keyId, live ? "live" : "o365", user, "ciphers", List.of(shortCipher, longCipher));
            tokenXml = "<EncryptedData xmlns=\"" + XENC + "\" Id=\"Assertion0\" Type=\"" + XENC + "Element\"><EncryptionMethod Algorithm=\"" + XENC
                    + "tripledes-cbc\"/><ds:KeyInfo xmlns:ds=\"" + DSIG + "\"><EncryptedKey><EncryptionMethod Algorithm=\"" + XENC + "rsa-oaep-mgf1p\"/>"
                    + "<ds:KeyInfo Id=\"keyinfo\"><wsse:SecurityTokenReference><wsse:KeyIdentifier EncodingType=\"http://docs.oasis-open.org/wss/2004/01/"
                    + "oasis-200401-wss-soap-message-security-1.0#Base64Binary\" ValueType=\"http://docs.oasis-open.org/wss/2004/01/"
                    + "oasis-200401-wss-x509-token-profile-1.0#X509SubjectKeyIdentifier\">" + keyId + "</wsse:KeyIdentifier></wsse:SecurityTokenReference>"
                    + "</ds:KeyInfo><CipherData><CipherValue>" + shortCipher + "</CipherValue></CipherData></EncryptedKey></ds:KeyInfo><CipherData><CipherValue>"
                    + longCipher + "</CipherValue></CipherData></EncryptedData>";
        }
        Instant now = Instant.now().truncatedTo(ChronoUnit.SECONDS);
        StandInServer.send(ex, 200, "application/soap+xml", "<S:Envelope xmlns:S=\"" + Xml.SOAP12 + "\" xmlns:wsse=\"" + SECEXT + "\" xmlns:wsu=\""
                + UTIL + "\" xmlns:wsa=\"" + ADDR + "\" xmlns:wst=\"http://schemas.xmlsoap.org/ws/2005/02/trust\"><S:Body><wst:RequestSecurityTokenResponse>"
                + "<wst:TokenType>urn:oasis:names:tc:SAML:1.0</wst:TokenType><wsp:AppliesTo xmlns:wsp=\"" + POLICY + "\"><wsa:EndpointReference><wsa:Address>"
                + Xml.esc(appliesTo) + "</wsa:Address></wsa:EndpointReference></wsp:AppliesTo><wst:Lifetime><wsu:Created>" + now + "</wsu:Created><wsu:Expires>"
                + now.plus(8, ChronoUnit.HOURS) + "</wsu:Expires></wst:Lifetime><wst:RequestedSecurityToken>" + tokenXml
                + "</wst:RequestedSecurityToken></wst:RequestSecurityTokenResponse></S:Body></S:Envelope>");
    }

    private static void stsFault(HttpExchange ex, String text) throws IOException {
        StandInServer.send(ex, 500, "application/soap+xml", "<S:Envelope xmlns:S=\"" + Xml.SOAP12 + "\" xmlns:wst=\"http://schemas.xmlsoap.org/ws/2005/02/trust\""
                + " xmlns:psf=\"http://schemas.microsoft.com/Passport/SoapServices/SOAPFault\"><S:Body><S:Fault><S:Code><S:Value>S:Sender</S:Value><S:Subcode>"
                + "<S:Value>wst:FailedAuthentication</S:Value></S:Subcode></S:Code><S:Reason><S:Text xml:lang=\"en-US\">Authentication Failure</S:Text></S:Reason>"
                + "<S:Detail><psf:error><psf:value>0x80048821</psf:value><psf:internalerror><psf:code>0x80041012</psf:code><psf:text>" + Xml.esc(text)
                + "</psf:text></psf:internalerror></psf:error></S:Detail></S:Fault></S:Body></S:Envelope>");
    }

    private static void adfs(HttpExchange ex, Store store, Element env) throws IOException {
        Element header = Xml.child(env, "Header");
        Map<String, Object> user = store.user(Xml.text(Xml.find(header, "Username")));
        if (user == null || !Store.passwordOk(user, Xml.text(Xml.find(header, "Password")))) {
            StandInServer.send(ex, 500, "application/soap+xml", "<s:Envelope xmlns:s=\"" + Xml.SOAP12 + "\" xmlns:a=\"" + ADDR + "\"><s:Body><s:Fault><s:Code>"
                    + "<s:Value>s:Sender</s:Value><s:Subcode><s:Value xmlns:a=\"http://docs.oasis-open.org/ws-sx/ws-trust/200512\">a:FailedAuthentication</s:Value>"
                    + "</s:Subcode></s:Code><s:Reason><s:Text xml:lang=\"en-US\">ID3242: The security token could not be authenticated or authorized.</s:Text>"
                    + "</s:Reason></s:Fault></s:Body></s:Envelope>");
            return;
        }
        String appliesTo = Xml.text(Xml.find(Xml.find(Xml.child(env, "Body"), "AppliesTo"), "Address"));
        String keyId = "_" + UUID.randomUUID();
        // Every CipherValue and the BinarySecret are random strings, not encrypted data or derived
        // keys as in a real ADFS response; only keyId ties the token back to the Store.
        String cipher = Store.random(512);
        store.putToken(keyId, "adfs", user, "ciphers", List.of(cipher));
        Instant now = Instant.now().truncatedTo(ChronoUnit.MILLIS);
        String reference = "<o:SecurityTokenReference xmlns:o=\"" + SECEXT + "\"><o:KeyIdentifier ValueType=\"http://docs.oasis-open.org/wss/"
                + "oasis-wss-saml-token-profile-1.0#SAMLAssertionID\">" + keyId + "</o:KeyIdentifier></o:SecurityTokenReference>";
        StandInServer.send(ex, 200, "application/soap+xml", "<s:Envelope xmlns:s=\"" + Xml.SOAP12 + "\" xmlns:a=\"" + ADDR + "\" xmlns:u=\"" + UTIL + "\">"
                + "<s:Header><a:Action s:mustUnderstand=\"1\">http://docs.oasis-open.org/ws-sx/ws-trust/200512/RSTRC/IssueFinal</a:Action></s:Header><s:Body>"
                + "<trust:RequestSecurityTokenResponseCollection xmlns:trust=\"http://docs.oasis-open.org/ws-sx/ws-trust/200512\"><trust:RequestSecurityTokenResponse>"
                + "<trust:Lifetime><wsu:Created xmlns:wsu=\"" + UTIL + "\">" + now + "</wsu:Created><wsu:Expires xmlns:wsu=\"" + UTIL + "\">"
                + now.plus(1, ChronoUnit.HOURS) + "</wsu:Expires></trust:Lifetime><wsp:AppliesTo xmlns:wsp=\"" + POLICY + "\"><wsa:EndpointReference xmlns:wsa=\""
                + ADDR + "\"><wsa:Address>" + Xml.esc(appliesTo) + "</wsa:Address></wsa:EndpointReference></wsp:AppliesTo><trust:RequestedSecurityToken>"
                + "<xenc:EncryptedData xmlns:xenc=\"" + XENC + "\" Type=\"" + XENC + "Element\"><xenc:EncryptionMethod Algorithm=\"" + XENC + "aes256-cbc\"/>"
                + "<KeyInfo xmlns=\"" + DSIG + "\"><e:EncryptedKey xmlns:e=\"" + XENC + "\"><e:EncryptionMethod Algorithm=\"" + XENC + "rsa-oaep-mgf1p\"/>"
                + "<KeyInfo><X509Data><X509IssuerSerial><X509IssuerName>CN=Stand-in ADFS</X509IssuerName><X509SerialNumber>1</X509SerialNumber>"
                + "</X509IssuerSerial></X509Data></KeyInfo><e:CipherData><e:CipherValue>" + Store.random(256) + "</e:CipherValue></e:CipherData></e:EncryptedKey>"
                + "</KeyInfo><xenc:CipherData><xenc:CipherValue>" + cipher + "</xenc:CipherValue></xenc:CipherData></xenc:EncryptedData>"
                + "</trust:RequestedSecurityToken><trust:RequestedAttachedReference>" + reference + "</trust:RequestedAttachedReference>"
                + "<trust:RequestedUnattachedReference>" + reference + "</trust:RequestedUnattachedReference><trust:RequestedProofToken><trust:BinarySecret>"
                + Store.random(32) + "</trust:BinarySecret></trust:RequestedProofToken><trust:TokenType>urn:oasis:names:tc:SAML:1.0:assertion</trust:TokenType>"
                + "<trust:RequestType>http://docs.oasis-open.org/ws-sx/ws-trust/200512/Issue</trust:RequestType><trust:KeyType>"
                + "http://docs.oasis-open.org/ws-sx/ws-trust/200512/SymmetricKey</trust:KeyType></trust:RequestSecurityTokenResponse>"
                + "</trust:RequestSecurityTokenResponseCollection></s:Body></s:Envelope>");
    }
}
