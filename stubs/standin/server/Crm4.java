// Stand-in for a Dynamics CRM 4.0 server's SOAP (.asmx) services: CrmDiscoveryService (AD, SPLA and Passport
// paths: RetrieveOrganizations, RetrieveCrmTicket, RetrievePolicy) and CrmService (WhoAmI, Create,
// SetStateDynamicEntity, RetrieveMultiple). On the plain port it answers only in mode "ad" or "spla".
package standin.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.time.Instant;
import java.util.*;

import org.w3c.dom.Element;

@SuppressWarnings("unchecked")
final class Crm4 {
    private static final String WS = "http://schemas.microsoft.com/crm/2007/WebServices";
    private static final String DISCO = "http://schemas.microsoft.com/crm/2007/CrmDiscoveryService";

    static void handle(HttpExchange ex, Store store, boolean secure, String host, String path) throws Exception {
        boolean service = path.endsWith("/mscrmservices/2007/crmservice.asmx");
        String mode = store.mode;
        boolean open = host.endsWith("dynamics.com") ? service || path.endsWith("/mscrmservices/2007/passport/crmdiscoveryservice.asmx")
                : (mode.equals("ad") || mode.equals("spla")) && (service || path.endsWith("/mscrmservices/2007/" + mode + "/crmdiscoveryservice.asmx"));
        if (!open || !"POST".equals(ex.getRequestMethod())) {
            StandInServer.notFound(ex);
            return;
        }
        Element env = Xml.parse(StandInServer.body(ex));
        String ns = Xml.soapNs(env);
        Element op = Xml.children(Xml.child(env, "Body")).stream().findFirst().orElseThrow();
        try {
            String base = (secure ? "https://" : "http://") + ex.getRequestHeaders().getFirst("Host");
            String reply = service ? crmService(ex, store, env, op) : discovery(ex, store, op, base);
            if (reply != null) send(ex, ns, 200, reply);
        } catch (IllegalArgumentException e) {
            String text = Xml.esc(e.getMessage());
            // Every error gets this same code here, while the real service reports a code per
            // error.
            String detail = "<error><code>0x80040217</code><description>" + text + "</description><type>Platform</type></error>";
            send(ex, ns, 500, Xml.SOAP11.equals(ns)
                    ? "<soap:Fault><faultcode>soap:Server</faultcode><faultstring>Server was unable to process request.</faultstring><detail>" + detail + "</detail></soap:Fault>"
                    : "<soap:Fault><soap:Code><soap:Value>soap:Receiver</soap:Value></soap:Code><soap:Reason><soap:Text xml:lang=\"en\">Server was unable to process request.</soap:Text>"
                    + "</soap:Reason><soap:Detail>" + detail + "</soap:Detail></soap:Fault>");
        }
    }

    private static String discovery(HttpExchange ex, Store store, Element op, String base) throws IOException {
        Element req = Xml.child(op, "Request");
        String type = Xml.local(Xml.attr(req, "type"));
        Map<String, Object> user = store.user(Xml.text(Xml.child(req, "UserId")));
        String password = Xml.text(Xml.child(req, "Password"));
        String body;
        switch (String.valueOf(type)) {
            case "RetrieveOrganizationsRequest": {
                if (!Store.passwordOk(user, password)) return unauthorized(ex);
                StringBuilder b = new StringBuilder("<OrganizationDetails>");
                for (Map<String, Object> o : store.orgsOf(user)) b.append(detail(o, base));
                body = b.append("</OrganizationDetails>").toString();
                break;
            }
            case "RetrieveCrmTicketRequest": {
                String orgName = Xml.text(Xml.child(req, "OrganizationName"));
                Map<String, Object> org = store.org(orgName);
                if (org == null) throw new IllegalArgumentException("Organization With Name = " + orgName + " Does Not Exist");
                if (Boolean.TRUE.equals(org.get("disabled"))) throw new IllegalArgumentException("Organization state is invalid");
                if (user == null || !Store.member(org, user)) throw new IllegalArgumentException("User Was Not Found");
                if (!Store.passwordOk(user, password)) return unauthorized(ex);
                String ticket = Store.random(48);
                store.putToken(ticket, "ticket", user, "org", org);
                body = detail(org, base) + "<CrmTicket>" + ticket + "</CrmTicket><ExpirationDate>" + Instant.now().plusSeconds(36000) + "</ExpirationDate>";
                break;
            }
            case "RetrievePolicyRequest":
                body = "<Policy>MBI_SSL</Policy>";
                break;
            default:
                throw new IllegalArgumentException("The request " + type + " is not supported.");
        }
        return "<ExecuteResponse xmlns=\"" + DISCO + "\"><Response xsi:type=\"" + type.replace("Request", "Response") + "\">" + body + "</Response></ExecuteResponse>";
    }

    private static String unauthorized(HttpExchange ex) throws IOException {
        StandInServer.send(ex, 401, "text/html", "<html><body>401 - Unauthorized: Access is denied due to invalid credentials.</body></html>");
        return null;
    }

    private static String detail(Map<String, Object> o, String base) {
        return "<OrganizationDetail><OrganizationId>" + o.get("id") + "</OrganizationId><OrganizationName>" + Xml.esc(o.get("uniqueName"))
                + "</OrganizationName><FriendlyName>" + Xml.esc(o.get("friendlyName")) + "</FriendlyName><CrmMetadataServiceUrl>" + base
                + "/MSCRMServices/2007/MetadataService.asmx</CrmMetadataServiceUrl><CrmServiceUrl>" + base
                + "/MSCRMServices/2007/CrmService.asmx</CrmServiceUrl><WebApplicationUrl>" + base + "/</WebApplicationUrl>"
                + "<OrganizationVersion>4.0.7333.3</OrganizationVersion></OrganizationDetail>";
    }

    /** The caller is the ticket's user; a request without a valid ticket needs HTTP Basic credentials (AD). */
    private static String crmService(HttpExchange ex, Store store, Element env, Element op) throws IOException {
        Element token = Xml.find(Xml.child(env, "Header"), "CrmAuthenticationToken");
        Map<String, Object> ticket = store.token(Xml.text(Xml.child(token, "CrmTicket")), "ticket");
        Map<String, Object> user = ticket != null ? (Map<String, Object>) ticket.get("user") : Crm2011.basicUser(ex, store);
        if (user == null) return null;
        String orgName = Xml.text(Xml.child(token, "OrganizationName"));
        Map<String, Object> org = ticket != null ? (Map<String, Object>) ticket.get("org")
                : orgName == null || orgName.isEmpty() ? store.defaultOrg() : store.org(orgName);
        if (org == null) throw new IllegalArgumentException("Organization With Name = " + orgName + " Does Not Exist");
        switch (Xml.local(op.getNodeName())) {
            case "Create": {
                Element entity = Xml.child(op, "entity");
                String name = Xml.local(Xml.attr(entity, "type"));
                Map<String, Object> attrs = new LinkedHashMap<>();
                for (Element c : Xml.children(entity)) {
                    String attr = Xml.local(c.getNodeName());
                    if (attr.equals("to") || attr.equals("from")) {
                        List<Object> parties = new ArrayList<>();
                        for (Element p : Xml.children(c)) {
                            Element id = Xml.child(p, "partyid");
                            parties.add(Crm2011.ref(Xml.text(id), Xml.attr(id, "type")));
                        }
                        attrs.put(attr, parties);
                    } else if (attr.equals("directioncode")) {
                        attrs.put(attr, "1".equals(Xml.text(c).trim()) || "true".equals(Xml.text(c).trim()));
                    } else if (attr.equals("actualdurationminutes")) {
                        attrs.put(attr, Long.valueOf(Xml.text(c).trim()));
                    } else {
                        attrs.put(attr, Xml.text(c));
                    }
                }
                if (attrs.get("objectid") instanceof String) {
                    attrs.put("objectid", Crm2011.ref((String) attrs.get("objectid"), Store.str(attrs.get("objecttypecode"))));
                }
                String error = store.check(name, attrs, user);
                if (error != null) throw new IllegalArgumentException(error);
                Map<String, Object> r = store.create(name, attrs, org, user);
                return "<CreateResponse xmlns=\"" + WS + "\"><CreateResult>" + r.get(Store.idAttr(name)) + "</CreateResult></CreateResponse>";
            }
            case "Execute": {
                Element req = Xml.child(op, "Request");
                String type = String.valueOf(Xml.local(Xml.attr(req, "type")));
                String body = "";
                if (type.equals("WhoAmIRequest")) {
                    body = "<UserId>" + user.get("systemuserid") + "</UserId><BusinessUnitId>" + org.get("businessUnitId")
                            + "</BusinessUnitId><OrganizationId>" + org.get("id") + "</OrganizationId>";
                } else if (type.equals("SetStateDynamicEntityRequest")) {
                    Element entity = Xml.child(req, "Entity");
                    String name = Xml.text(Xml.child(entity, "Name")).trim();
                    String id = Xml.text(Xml.child(entity, "Id"));
                    Map<String, Object> r = store.find(name, id);
                    if (r == null) throw new IllegalArgumentException(Store.notFound(name, id));
                    String error = store.check(name, new LinkedHashMap<>(), user);
                    if (error != null) throw new IllegalArgumentException(error);
                    String state = Xml.text(Xml.child(req, "State")).trim();
                    long code = state.matches("\\d+") ? Long.parseLong(state)
                            : state.equalsIgnoreCase("Open") ? 0 : state.equalsIgnoreCase("Completed") ? 1 : 2;
                    String status = Xml.text(Xml.child(req, "Status"));
                    store.setState(r, code, status == null ? null : Long.valueOf(status.trim()));
                } else {
                    // Only WhoAmI and SetStateDynamicEntity are answered; other requests that the
                    // real CrmService handles get a fault.
                    throw new IllegalArgumentException("The request " + type + " is not supported.");
                }
                return "<ExecuteResponse xmlns=\"" + WS + "\"><Response xsi:type=\"" + type.replace("Request", "Response") + "\">" + body + "</Response></ExecuteResponse>";
            }
            case "RetrieveMultiple":
                return retrieveMultiple(store, Xml.child(op, "query"));
            default:
                // Retrieve, Update, Delete and the other CrmService operations get a fault here.
                throw new IllegalArgumentException("The operation " + op.getNodeName() + " is not supported.");
        }
    }

    private static String retrieveMultiple(Store store, Element query) {
        String entity = Xml.text(Xml.child(query, "EntityName")).trim();
        if (!store.records.containsKey(entity)) throw new IllegalArgumentException("The entity with a name = '" + entity + "' was not found in the MetadataCache.");
        List<String> columns = new ArrayList<>();
        // Only the columns named under Attributes are read, so a query with AllColumns returns
        // entities with no attributes here, unlike the real service.
        for (Element a : Xml.children(Xml.child(Xml.child(query, "ColumnSet"), "Attributes"))) columns.add(Xml.text(a).trim());
        StringBuilder b = new StringBuilder("<RetrieveMultipleResponse xmlns=\"" + WS + "\"><RetrieveMultipleResult><BusinessEntities>");
        synchronized (store) {
            for (Map<String, Object> r : store.list(entity)) {
                if (!Crm2011.matches(Xml.child(query, "Criteria"), r)) continue;
                b.append("<BusinessEntity xmlns:q1=\"").append(WS).append("\" xsi:type=\"q1:").append(entity).append("\">");
                for (String c : columns) {
                    Object v = r.get(c);
                    if (v == null) continue;
                    String text = c.equals(Store.idAttr(entity)) || v instanceof Map
                            ? "{" + Store.normId(Store.str(v instanceof Map ? ((Map<String, Object>) v).get("id") : v)).toUpperCase() + "}"
                            : c.equals("statecode") ? Store.stateLabel(entity, v)
                            : v instanceof Boolean ? ((Boolean) v ? "1" : "0") : Xml.esc(v);
                    b.append("<q1:").append(c).append('>').append(text).append("</q1:").append(c).append('>');
                }
                b.append("</BusinessEntity>");
            }
        }
        // All matches come back in one response; the real service pages large results.
        return b.append("</BusinessEntities></RetrieveMultipleResult></RetrieveMultipleResponse>").toString();
    }

    private static void send(HttpExchange ex, String ns, int code, String body) throws IOException {
        StandInServer.send(ex, code, Xml.SOAP11.equals(ns) ? "text/xml" : "application/soap+xml",
                "<soap:Envelope xmlns:soap=\"" + ns + "\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">"
                        + "<soap:Body>" + body + "</soap:Body></soap:Envelope>");
    }
}
