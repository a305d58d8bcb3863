// Stand-in for a Dynamics CRM 2011/2013 server's SOAP services: Discovery.svc (RetrieveOrganizations) and
// Organization.svc (WhoAmI, RetrieveMultiple, Create, SetState), with or without "/web", SOAP 1.1 or 1.2,
// plus the "?wsdl" / "?wsdl=wsdl0" documents that name the token service (online hosts, or ADFS mode).
package standin.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.*;
import java.util.regex.*;

import org.w3c.dom.Element;

@SuppressWarnings("unchecked")
final class Crm2011 {
    static final String SVC = "http://schemas.microsoft.com/xrm/2011/Contracts/Services";
    private static final String DISCO = "http://schemas.microsoft.com/xrm/2011/Contracts/Discovery";
    private static final String CONTRACTS = "http://schemas.microsoft.com/xrm/2011/Contracts";
    private static final String GENERIC = "http://schemas.datacontract.org/2004/07/System.Collections.Generic";
    private static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
    private static final String XSD = "http://www.w3.org/2001/XMLSchema";
    private static final String SER = "http://schemas.microsoft.com/2003/10/Serialization/";
    private static final Pattern DISCOVERY = Pattern.compile("^(?:/[^/]+)?/xrmservices/2011/discovery\\.svc(?:/web)?/?$");
    private static final Pattern ORGANIZATION = Pattern.compile("^(?:/([^/]+))?/xrmservices/2011/organization\\.svc(?:/web)?/?$");

    /** online: a *.dynamics.com host (tokens required); otherwise the on-premise server the mode describes. */
    static void handle(HttpExchange ex, Store store, boolean secure, String host, String path) throws Exception {
        String lower = path.toLowerCase();
        boolean online = host.endsWith("dynamics.com");
        String base = (secure ? "https://" : "http://") + ex.getRequestHeaders().getFirst("Host");
        Matcher org = ORGANIZATION.matcher(lower);
        if (!online && !store.mode.equals("2011") && !store.mode.equals("adfs")) {
            StandInServer.notFound(ex);
        } else if ("GET".equals(ex.getRequestMethod())) {
            String q = ex.getRequestURI().getQuery();
            if (q != null && q.toLowerCase().startsWith("wsdl") && (online || store.mode.equals("adfs"))) {
                StandInServer.send(ex, 200, "text/xml", wsdl(base + path, online, host, q));
            } else {
                StandInServer.notFound(ex);
            }
        } else if (!DISCOVERY.matcher(lower).matches() && !org.matches()) {
            StandInServer.notFound(ex);
        } else {
            Element env = Xml.parse(StandInServer.body(ex));
            String ns = Xml.soapNs(env);
            Element op = Xml.children(Xml.child(env, "Body")).stream().findFirst().orElseThrow();
            Map<String, Object> user = caller(ex, store, env, online, ns);
            if (user == null) return;
            try {
                if (!org.matches()) {
                    discovery(ex, store, online ? "https://%s.api." + host.substring(host.indexOf('.') + 1) : base + "/%s", user, op, ns);
                    return;
                }
                String orgName = org.group(1) != null ? org.group(1) : online ? host.split("\\.")[0] : null;
                Map<String, Object> o = orgName != null ? store.org(orgName) : store.defaultOrg();
                if (o == null) {
                    StandInServer.notFound(ex);
                } else if (!Store.member(o, user)) {
                    fault(ex, ns, "The user with SystemUserId=" + user.get("systemuserid") + " is not a member of the organization.");
                } else {
                    organization(ex, store, o, user, op, ns);
                }
            } catch (IllegalArgumentException e) {
                fault(ex, ns, e.getMessage());
            }
        }
    }

    /** The calling user: from the token its STS issued (key id and cipher values), else from HTTP Basic. */
    private static Map<String, Object> caller(HttpExchange ex, Store store, Element env, boolean online, String ns) throws IOException {
        Element header = Xml.child(env, "Header");
        List<Element> keys = Xml.findAll(header, "KeyIdentifier", new ArrayList<>());
        if (!keys.isEmpty() || online) {
            List<String> ciphers = new ArrayList<>();
            for (Element c : Xml.findAll(header, "CipherValue", new ArrayList<>())) ciphers.add(Xml.text(c).trim());
            for (Element key : keys) {
                Map<String, Object> t = store.token(Xml.text(key), "o365", "live", "adfs");
                if (t != null && ciphers.containsAll((List<String>) t.get("ciphers"))) return (Map<String, Object>) t.get("user");
            }
            fault(ex, ns, "An error occurred when verifying security for the message.");
            return null;
        }
        return basicUser(ex, store);
    }

    /** The user of the request's HTTP Basic credentials, or null after a 401 challenge when they are missing or wrong. */
    static Map<String, Object> basicUser(HttpExchange ex, Store store) throws IOException {
        // HTTP Basic "DOMAIN\\user:password", as the app's HttpClient answers a Basic challenge
        String h = ex.getRequestHeaders().getFirst("Authorization");
        String pair = h != null && h.regionMatches(true, 0, "Basic ", 0, 6)
                ? new String(Base64.getDecoder().decode(h.substring(6).trim()), StandardCharsets.UTF_8) : ":";
        Map<String, Object> u = store.user(pair.substring(0, pair.indexOf(':')));
        if (Store.passwordOk(u, pair.substring(pair.indexOf(':') + 1))) return u;
        ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"CRM\"");
        StandInServer.send(ex, 401, "text/html", "<html><body>401 - Unauthorized: Access is denied due to invalid credentials.</body></html>");
        return null;
    }

    /** serviceBase: the organization service's base URL, %s standing for the organization's unique name. */
    private static void discovery(HttpExchange ex, Store store, String serviceBase, Map<String, Object> user, Element op, String ns) throws IOException {
        String type = Xml.local(Xml.attr(Xml.child(op, "request"), "type"));
        if (!"RetrieveOrganizationsRequest".equals(type)) throw new IllegalArgumentException("The request " + type + " is not supported.");
        StringBuilder b = new StringBuilder("<ExecuteResponse xmlns=\"" + DISCO + "\"><ExecuteResult xmlns:i=\"" + XSI
                + "\" i:type=\"RetrieveOrganizationsResponse\"><Details>");
        for (Map<String, Object> o : store.orgsOf(user)) {
            String u = Store.str(o.get("uniqueName"));
            String svc = String.format(serviceBase, u);
            b.append("<OrganizationDetail><Endpoints xmlns:a=\"").append(GENERIC).append("\">")
                    .append(endpoint("WebApplication", svc.replace(".api.", ".") + "/"))
                    .append(endpoint("OrganizationService", svc + "/XRMServices/2011/Organization.svc"))
                    .append(endpoint("OrganizationDataService", svc + "/XRMServices/2011/OrganizationData.svc"))
                    .append("</Endpoints><FriendlyName>").append(Xml.esc(o.get("friendlyName")))
                    .append("</FriendlyName><OrganizationId>").append(o.get("id"))
                    .append("</OrganizationId><OrganizationVersion>").append(o.getOrDefault("version", "6.1.0.581"))
                    .append("</OrganizationVersion><State>Enabled</State><UniqueName>").append(Xml.esc(u))
                    .append("</UniqueName><UrlName>").append(Xml.esc(u)).append("</UrlName></OrganizationDetail>");
        }
        reply(ex, ns, 200, b.append("</Details></ExecuteResult></ExecuteResponse>").toString());
    }

    private static String endpoint(String key, String url) {
        return "<a:KeyValuePairOfEndpointTypestringztYlk6OT><a:key>" + key + "</a:key><a:value>" + Xml.esc(url)
                + "</a:value></a:KeyValuePairOfEndpointTypestringztYlk6OT>";
    }

    private static void organization(HttpExchange ex, Store store, Map<String, Object> org, Map<String, Object> user, Element op, String ns) throws IOException {
        String name = Xml.local(op.getNodeName());
        if ("Create".equals(name)) {
            Element entity = Xml.child(op, "entity");
            String logical = Xml.text(Xml.child(entity, "LogicalName"));
            Map<String, Object> attrs = attributes(Xml.child(entity, "Attributes"));
            String error = store.check(logical, attrs, user);
            if (error != null) throw new IllegalArgumentException(error);
            Map<String, Object> r = store.create(logical, attrs, org, user);
            reply(ex, ns, 200, "<CreateResponse xmlns=\"" + SVC + "\"><CreateResult>" + r.get(Store.idAttr(logical)) + "</CreateResult></CreateResponse>");
            return;
        }
        // Only Create and Execute are served here; Retrieve, Update, Delete and the other
        // operations of the real Organization service get a fault.
        if (!"Execute".equals(name)) throw new IllegalArgumentException("The operation " + name + " is not supported.");
        Element request = Xml.child(op, "request");
        String requestName = Xml.text(Xml.child(request, "RequestName"));
        if (requestName == null) requestName = Xml.local(Xml.attr(request, "type")).replaceFirst("Request$", "");
        Map<String, Element> params = new LinkedHashMap<>();
        for (Element kvp : Xml.children(Xml.child(request, "Parameters"))) {
            params.put(Xml.text(Xml.child(kvp, "key")), Xml.child(kvp, "value"));
        }
        String results;
        // Only WhoAmI, RetrieveMultiple and SetState are answered here; other Execute requests
        // that the real service handles get a fault.
        switch (requestName.trim()) {
            case "WhoAmI":
                results = kvp("UserId", user.get("systemuserid"), "guid") + kvp("BusinessUnitId", org.get("businessUnitId"), "guid")
                        + kvp("OrganizationId", org.get("id"), "guid");
                break;
            case "RetrieveMultiple":
                results = retrieveMultiple(store, params.get("Query"));
                break;
            case "SetState": {
                Map<String, Object> ref = (Map<String, Object>) value(params.get("EntityMoniker"));
                Map<String, Object> r = store.find(Store.str(ref.get("logicalname")), Store.str(ref.get("id")));
                if (r == null) throw new IllegalArgumentException(Store.notFound(Store.str(ref.get("logicalname")), Store.str(ref.get("id"))));
                String error = store.check(Store.str(ref.get("logicalname")), new LinkedHashMap<>(), user);
                if (error != null) throw new IllegalArgumentException(error);
                store.setState(r, (Long) value(params.get("State")), (Long) value(params.get("Status")));
                results = "";
                break;
            }
            default:
                throw new IllegalArgumentException("The request " + requestName + " is not supported.");
        }
        reply(ex, ns, 200, "<ExecuteResponse xmlns=\"" + SVC + "\"><ExecuteResult xmlns:a=\"" + CONTRACTS + "\" xmlns:i=\"" + XSI
                + "\" i:type=\"a:" + requestName.trim() + "Response\"><a:ResponseName>" + requestName.trim()
                + "</a:ResponseName><a:Results xmlns:b=\"" + GENERIC + "\">" + results + "</a:Results></ExecuteResult></ExecuteResponse>");
    }

    private static String retrieveMultiple(Store store, Element query) {
        String entity = Xml.text(Xml.child(query, "EntityName")).trim();
        if (!store.records.containsKey(entity)) {
            throw new IllegalArgumentException("The entity with a name = '" + entity + "' was not found in the MetadataCache.");
        }
        Element columnSet = Xml.child(query, "ColumnSet");
        boolean all = "true".equals(Xml.text(Xml.child(columnSet, "AllColumns")));
        List<String> columns = new ArrayList<>();
        for (Element c : Xml.children(Xml.child(columnSet, "Columns"))) columns.add(Xml.text(c).trim());
        StringBuilder b = new StringBuilder("<a:KeyValuePairOfstringanyType><b:key>EntityCollection</b:key><b:value i:type=\"a:EntityCollection\"><a:Entities>");
        synchronized (store) {
            for (Map<String, Object> r : store.list(entity)) {
                if (!matches(Xml.child(query, "Criteria"), r)) continue;
                b.append("<a:Entity><a:Attributes>");
                for (Map.Entry<String, Object> e : r.entrySet()) {
                    if ((all && !e.getKey().equals("password")) || columns.contains(e.getKey())) {
                        b.append(kvp(e.getKey(), e.getValue(), e.getKey().equals(Store.idAttr(entity)) ? "guid" : null));
                    }
                }
                b.append("</a:Attributes><a:EntityState i:nil=\"true\"/><a:FormattedValues>");
                // Only statecode gets a formatted value here; the real service also formats other
                // option sets, lookups and money values.
                if (r.containsKey("statecode") && (all || columns.contains("statecode"))) {
                    b.append("<a:KeyValuePairOfstringstring><b:key>statecode</b:key><b:value>")
                            .append(Store.stateLabel(entity, r.get("statecode"))).append("</b:value></a:KeyValuePairOfstringstring>");
                }
                b.append("</a:FormattedValues><a:Id>").append(r.get(Store.idAttr(entity))).append("</a:Id><a:LogicalName>")
                        .append(entity).append("</a:LogicalName><a:RelatedEntities/></a:Entity>");
            }
        }
        // MoreRecords is always false and no paging cookie is given, so every match comes back in
        // one page; the real service pages large results.
        return b.append("</a:Entities><a:EntityName>").append(entity).append("</a:EntityName><a:MinActiveRowVersion>-1</a:MinActiveRowVersion>")
                .append("<a:MoreRecords>false</a:MoreRecords><a:PagingCookie i:nil=\"true\"/><a:TotalRecordCount>-1</a:TotalRecordCount>")
                .append("<a:TotalRecordCountLimitExceeded>false</a:TotalRecordCountLimitExceeded></b:value></a:KeyValuePairOfstringanyType>").toString();
    }

    /** Evaluates a FilterExpression (2011) or Filter (4.0): its conditions and nested filters joined by And/Or. */
    static boolean matches(Element filter, Map<String, Object> r) {
        if (filter == null) return true;
        boolean or = "or".equalsIgnoreCase(String.valueOf(Xml.text(Xml.child(filter, "FilterOperator"))).trim());
        List<Boolean> results = new ArrayList<>();
        for (Element c : Xml.children(Xml.child(filter, "Conditions"))) results.add(condition(c, r));
        for (Element f : Xml.children(Xml.child(filter, "Filters"))) results.add(matches(f, r));
        return results.isEmpty() || (or ? results.contains(true) : !results.contains(false));
    }

    private static boolean condition(Element c, Map<String, Object> r) {
        Object v = r.get(Xml.text(Xml.child(c, "AttributeName")).trim());
        String s = v == null ? null : v.toString();
        List<Element> values = Xml.children(Xml.child(c, "Values"));
        String p = values.isEmpty() ? null : Xml.text(values.get(0));
        String op = Xml.text(Xml.child(c, "Operator")).trim();
        switch (op) {
            case "Like": return Store.like(s, p);
            case "NotLike": return s != null && !Store.like(s, p);
            case "Equal": return s != null && (s.equalsIgnoreCase(p) || Store.normId(s).equals(Store.normId(p)));
            case "Null": return s == null;
            case "NotNull": return s != null;
            // Only these five operators exist here; others the real service accepts, such as
            // GreaterThan or In, raise a fault.
            default: throw new IllegalArgumentException("The condition operator " + op + " is not supported.");
        }
    }

    private static String kvp(String key, Object v, String type) {
        String val;
        if (v == null) {
            val = "<b:value i:nil=\"true\"/>";
        } else if ("guid".equals(type)) {
            val = "<b:value i:type=\"c:guid\" xmlns:c=\"" + SER + "\">" + v + "</b:value>";
        } else if (key.equals("statecode") || key.equals("statuscode")) {
            val = "<b:value i:type=\"a:OptionSetValue\"><a:Value>" + v + "</a:Value></b:value>";
        } else if (v instanceof Map) {
            Map<String, Object> ref = (Map<String, Object>) v;
            val = "<b:value i:type=\"a:EntityReference\"><a:Id>" + ref.get("id") + "</a:Id><a:LogicalName>" + ref.get("logicalname")
                    + "</a:LogicalName><a:Name i:nil=\"true\"/></b:value>";
        } else if (v instanceof List) {
            // A party list is left out of the attributes here, while the real service returns it
            // as an EntityCollection.
            return "";
        } else {
            String t = v instanceof Boolean ? "boolean" : v instanceof Long ? "int" : v instanceof Double ? "double" : "string";
            val = "<b:value i:type=\"c:" + t + "\" xmlns:c=\"" + XSD + "\">" + Xml.esc(v) + "</b:value>";
        }
        return "<a:KeyValuePairOfstringanyType><b:key>" + key + "</b:key>" + val + "</a:KeyValuePairOfstringanyType>";
    }

    private static Map<String, Object> attributes(Element attributes) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (Element kvp : Xml.children(attributes)) {
            m.put(Xml.text(Xml.child(kvp, "key")), value(Xml.child(kvp, "value")));
        }
        return m;
    }

    private static Object value(Element v) {
        if (v == null || Xml.isNil(v)) return null;
        String type = String.valueOf(Xml.local(Xml.attr(v, "type")));
        switch (type) {
            case "boolean": return Boolean.valueOf(Xml.text(v).trim());
            case "int": case "long": return Long.valueOf(Xml.text(v).trim());
            case "OptionSetValue": return Long.valueOf(Xml.text(Xml.child(v, "Value")).trim());
            case "Money": return Double.valueOf(Xml.text(Xml.child(v, "Value")).trim());
            case "EntityReference": return ref(Xml.text(Xml.child(v, "Id")), Xml.text(Xml.child(v, "LogicalName")));
            case "EntityCollection": {
                List<Object> parties = new ArrayList<>();
                for (Element e : Xml.children(Xml.child(v, "Entities"))) {
                    Object party = attributes(Xml.child(e, "Attributes")).get("partyid");
                    if (party != null) parties.add(party);
                }
                return parties;
            }
            default: return Xml.text(v);
        }
    }

    static Map<String, Object> ref(String id, String logicalName) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", Store.normId(id));
        m.put("logicalname", logicalName == null ? null : logicalName.trim());
        return m;
    }

    private static String wsdl(String base, boolean online, String host, String query) {
        if (query.equalsIgnoreCase("wsdl")) {
            return "<wsdl:definitions xmlns:wsdl=\"http://schemas.xmlsoap.org/wsdl/\" name=\"OrganizationService\" targetNamespace=\"" + CONTRACTS
                    + "\"><wsdl:import namespace=\"" + SVC + "\" location=\"" + Xml.esc(base) + "?wsdl=wsdl0\"/><wsdl:types/></wsdl:definitions>";
        }
        String kind = !online ? "Federation" : host.startsWith("dev.") ? "LiveId" : "OnlineFederation";
        String identifier;
        String issuer;
        String trust = "";
        if (kind.equals("Federation")) {
            identifier = "http://" + host + "/adfs/services/trust";
            issuer = "https://" + host + "/adfs/services/trust/13/usernamemixed";
        } else {
            identifier = kind.equals("LiveId") ? "https://login.live.com/liveidSTS.srf" : "urn:federation:MicrosoftOnline";
            issuer = kind.equals("LiveId") ? "https://login.live.com/liveidSTS.srf" : "https://login.microsoftonline.com/RST2.srf";
            String t = kind.equals("LiveId") ? "LiveTrust" : "OrgTrust";
            trust = "<ms-xrm:" + t + "><ms-xrm:AppliesTo>urn:crmna:dynamics.com</ms-xrm:AppliesTo><ms-xrm:LiveIdAppliesTo>http://Passport.NET/tb</ms-xrm:LiveIdAppliesTo>"
                    + "<ms-xrm:LiveEndpoint>https://login.live.com/liveidSTS.srf</ms-xrm:LiveEndpoint></ms-xrm:" + t + ">";
        }
        return "<wsdl:definitions xmlns:wsdl=\"http://schemas.xmlsoap.org/wsdl/\" xmlns:wsp=\"http://schemas.xmlsoap.org/ws/2004/09/policy\""
                + " xmlns:sp=\"http://schemas.xmlsoap.org/ws/2005/07/securitypolicy\" xmlns:ms-xrm=\"" + SVC + "\" targetNamespace=\"" + SVC + "\">"
                + "<wsp:Policy><wsp:ExactlyOne><wsp:All><ms-xrm:AuthenticationPolicy><ms-xrm:Authentication>" + kind + "</ms-xrm:Authentication>"
                + "<ms-xrm:SecureTokenService><ms-xrm:Identifier>" + identifier + "</ms-xrm:Identifier>" + trust + "</ms-xrm:SecureTokenService>"
                + "</ms-xrm:AuthenticationPolicy><sp:SignedSupportingTokens><wsp:Policy><sp:IssuedToken><Issuer xmlns=\"http://schemas.xmlsoap.org/ws/2005/07/securitypolicy\">"
                + "<Address xmlns=\"http://www.w3.org/2005/08/addressing\">" + issuer + "</Address></Issuer></sp:IssuedToken></wsp:Policy>"
                + "</sp:SignedSupportingTokens></wsp:All></wsp:ExactlyOne></wsp:Policy><wsdl:types/></wsdl:definitions>";
    }

    private static void reply(HttpExchange ex, String ns, int code, String body) throws IOException {
        StandInServer.send(ex, code, Xml.SOAP11.equals(ns) ? "text/xml" : "application/soap+xml",
                "<s:Envelope xmlns:s=\"" + ns + "\"><s:Body>" + body + "</s:Body></s:Envelope>");
    }

    static void fault(HttpExchange ex, String ns, String text) throws IOException {
        // Every fault carries this one ErrorCode whatever the cause, unlike the real service,
        // which sets a code per error.
        String detail = "<OrganizationServiceFault xmlns=\"" + CONTRACTS + "\" xmlns:i=\"" + XSI + "\"><ErrorCode>-2147220969</ErrorCode><ErrorDetails/>"
                + "<Message>" + Xml.esc(text) + "</Message><Timestamp>" + Instant.now() + "</Timestamp><InnerFault i:nil=\"true\"/>"
                + "<TraceText i:nil=\"true\"/></OrganizationServiceFault>";
        reply(ex, ns, 500, Xml.SOAP11.equals(ns)
                ? "<s:Fault><faultcode>s:Client</faultcode><faultstring xml:lang=\"en-US\">" + Xml.esc(text) + "</faultstring><detail>" + detail + "</detail></s:Fault>"
                : "<s:Fault><s:Code><s:Value>s:Sender</s:Value></s:Code><s:Reason><s:Text xml:lang=\"en-US\">" + Xml.esc(text)
                + "</s:Text></s:Reason><s:Detail>" + detail + "</s:Detail></s:Fault>");
    }
}
