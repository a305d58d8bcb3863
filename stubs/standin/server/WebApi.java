// Stand-in for the Dynamics 365 Web API (OData v4, /api/data/v9.0) on the organization hosts
// (<org>.crm*.dynamics.com): WhoAmI, organizations(<id>), entity-set queries with $select/$filter/$top,
// POST (create, 204 + Location/OData-EntityId) and PATCH (update). Bearer tokens come from the OAuth2 stand-in.
package standin.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.*;
import java.util.function.Predicate;
import java.util.regex.*;

@SuppressWarnings("unchecked")
final class WebApi {
    private static final Pattern PATH = Pattern.compile("^/api/data/(v9\\.\\d+)/([A-Za-z_]+)(?:\\(([^)]*)\\))?/?$");
    private static final Pattern TERM = Pattern.compile("\\s*contains\\((\\w+),\\s*'((?:[^']|'')*)'\\)\\s*(?:(or|and)\\s|$)", Pattern.CASE_INSENSITIVE);
    private static final Pattern BIND = Pattern.compile("^/?([a-z_]+)\\(\\{?([0-9a-fA-F-]+)\\}?\\)$");

    static void handle(HttpExchange ex, Store store, String host, String path) throws IOException {
        Matcher m = PATH.matcher(path);
        Map<String, Object> org = store.org(host.split("\\.")[0]);
        if (!m.matches() || org == null) {
            error(ex, 404, "0x80060888", "Resource not found for the segment '" + path + "'.");
            return;
        }
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        Map<String, Object> token = auth != null && auth.regionMatches(true, 0, "Bearer ", 0, 7) ? store.token(auth.substring(7), "access") : null;
        if (token == null) {
            ex.getResponseHeaders().set("WWW-Authenticate", "Bearer authorization_uri=https://login.microsoftonline.com/common/oauth2/authorize, resource_id=https://" + host + "/");
            StandInServer.send(ex, 401, null, "");
            return;
        }
        Map<String, Object> user = (Map<String, Object>) token.get("user");
        if (!Store.member(org, user)) {
            error(ex, 403, "0x80072560", "The user is not a member of the organization.");
            return;
        }
        String base = "https://" + host + "/api/data/" + m.group(1) + "/";
        String set = m.group(2);
        String key = m.group(3);
        // The entity name is the set name minus a trailing "s", so a set such as "opportunities"
        // gives "opportunitie". The Web API takes set names from its metadata instead.
        String entity = set.endsWith("s") ? set.substring(0, set.length() - 1) : set;
        String method = ex.getRequestMethod();
        try {
            if (set.equals("WhoAmI") && method.equals("GET")) {
                json(ex, 200, "{\"@odata.context\":\"" + base + "$metadata#Microsoft.Dynamics.CRM.WhoAmIResponse\",\"BusinessUnitId\":\"" + org.get("businessUnitId")
                        + "\",\"UserId\":\"" + user.get("systemuserid") + "\",\"OrganizationId\":\"" + org.get("id") + "\"}");
            } else if (set.equals("organizations") && key != null && method.equals("GET")) {
                if (!Store.normId(key).equals(Store.normId(Store.str(org.get("id"))))) {
                    error(ex, 404, "0x80040217", "organization With Id = " + Store.normId(key) + " Does Not Exist");
                    return;
                }
                Map<String, Object> r = new LinkedHashMap<>();
                r.put("organizationid", org.get("id"));
                r.put("name", org.get("uniqueName"));
                json(ex, 200, Json.write(row(r, select(ex), "organizationid")));
            } else if (!store.records.containsKey(entity)) {
                error(ex, 404, "0x80060888", "Resource not found for the segment '" + set + "'.");
            } else if (method.equals("GET") && key == null) {
                get(ex, store, base, set, entity);
            } else if (method.equals("POST") && key == null) {
                Map<String, Object> attrs = attributes((Map<String, Object>) Json.parse(StandInServer.body(ex)));
                String problem = store.check(entity, attrs, user);
                if (problem != null) {
                    error(ex, problem.contains("privilege") ? 403 : 404, "0x80040217", problem);
                    return;
                }
                Map<String, Object> r = store.create(entity, attrs, org, user);
                String location = base + set + "(" + r.get(Store.idAttr(entity)) + ")";
                ex.getResponseHeaders().set("OData-EntityId", location);
                ex.getResponseHeaders().set("Location", location);
                StandInServer.send(ex, 204, null, "");
            } else if (method.equals("PATCH") && key != null) {
                // A missing record gives 404 here. The Web API's PATCH creates the record instead
                // (upsert), unless If-Match: * is sent.
                Map<String, Object> r = store.find(entity, key);
                if (r == null) {
                    error(ex, 404, "0x80040217", Store.notFound(entity, key));
                    return;
                }
                String problem = store.check(entity, new LinkedHashMap<>(), user);
                if (problem != null) {
                    error(ex, 403, "0x80040220", problem);
                    return;
                }
                Map<String, Object> attrs = attributes((Map<String, Object>) Json.parse(StandInServer.body(ex)));
                synchronized (store) {
                    Object state = attrs.remove("statecode");
                    r.putAll(attrs);
                    if (state != null) store.setState(r, (Long) state, (Long) attrs.get("statuscode"));
                }
                StandInServer.send(ex, 204, null, "");
            } else {
                error(ex, 405, "0x8006088a", "The HTTP method " + method + " is not allowed here.");
            }
        } catch (IllegalArgumentException | ClassCastException e) {
            error(ex, 400, "0x0", "Syntax error: " + e.getMessage());
        }
    }

    private static void get(HttpExchange ex, Store store, String base, String set, String entity) throws IOException {
        // $top is never read, so every matching row is returned, while the Web API caps the count.
        String filter = StandInServer.query(ex.getRequestURI().getRawQuery()).get("$filter");
        Predicate<Map<String, Object>> test = filter != null ? filter(filter) : r -> true;
        List<Object> rows = new ArrayList<>();
        synchronized (store) {
            for (Map<String, Object> r : store.list(entity)) if (test.test(r)) rows.add(row(r, select(ex), Store.idAttr(entity)));
        }
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("@odata.context", base + "$metadata#" + set);
        result.put("value", rows);
        json(ex, 200, Json.write(result));
    }

    private static List<String> select(HttpExchange ex) {
        String s = StandInServer.query(ex.getRequestURI().getRawQuery()).get("$select");
        return s == null ? null : Arrays.asList(s.split(","));
    }

    private static Map<String, Object> row(Map<String, Object> r, List<String> select, String idAttr) {
        Map<String, Object> row = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : r.entrySet()) {
            if (select == null ? !e.getKey().equals("password") : select.contains(e.getKey()) || e.getKey().equals(idAttr)) row.put(e.getKey(), e.getValue());
        }
        return row;
    }

    /** Request body to record attributes: activity parties become "from"/"to" lists, @odata.bind values references. */
    private static Map<String, Object> attributes(Map<String, Object> body) {
        Map<String, Object> attrs = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : body.entrySet()) {
            String k = e.getKey();
            Object v = e.getValue();
            if (k.endsWith("_activity_parties") && v instanceof List) {
                List<Object> from = new ArrayList<>();
                List<Object> to = new ArrayList<>();
                for (Object p : (List<Object>) v) {
                    Map<String, Object> party = (Map<String, Object>) p;
                    for (Map.Entry<String, Object> pe : party.entrySet()) {
                        if (pe.getKey().startsWith("partyid_") && pe.getKey().endsWith("@odata.bind")) {
                            Map<String, Object> ref = bind(pe.getValue());
                            ref.put("logicalname", pe.getKey().substring(8, pe.getKey().indexOf('@')));
                            (String.valueOf(party.get("participationtypemask")).equals("1") ? from : to).add(ref);
                        }
                    }
                }
                attrs.put("from", from);
                attrs.put("to", to);
            } else if (k.endsWith("@odata.bind")) {
                attrs.put(k.substring(0, k.indexOf('@')), bind(v));
            } else if (k.equals("statecode") || k.equals("statuscode")) {
                attrs.put(k, Long.valueOf(String.valueOf(v)));
            } else {
                attrs.put(k, v);
            }
        }
        return attrs;
    }

    private static Map<String, Object> bind(Object value) {
        Matcher m = BIND.matcher(String.valueOf(value));
        if (!m.matches()) throw new IllegalArgumentException("Invalid @odata.bind value " + value);
        String set = m.group(1);
        return Crm2011.ref(m.group(2), set.substring(0, set.length() - 1));
    }

    private static void json(HttpExchange ex, int code, String body) throws IOException {
        ex.getResponseHeaders().set("OData-Version", "4.0");
        StandInServer.send(ex, code, "application/json; odata.metadata=minimal", body);
    }

    private static void error(HttpExchange ex, int code, String errorCode, String message) throws IOException {
        json(ex, code, "{\"error\":{\"code\":\"" + errorCode + "\",\"message\":" + Json.write(message) + "}}");
    }

    /** OData $filter subset the app sends: contains(field,'text') terms joined by "or" / "and" (and binds tighter). */
    private static Predicate<Map<String, Object>> filter(String f) {
        Matcher m = TERM.matcher(f);
        Predicate<Map<String, Object>> any = r -> false;
        Predicate<Map<String, Object>> all = r -> true;
        int end = 0;
        String joint = "";
        while (joint != null && m.find() && m.start() == end) {
            String field = m.group(1);
            String text = m.group(2).replace("''", "'").toLowerCase();
            all = all.and(r -> r.get(field) != null && r.get(field).toString().toLowerCase().contains(text));
            joint = m.group(3);
            if (!"and".equalsIgnoreCase(joint)) {
                any = any.or(all);
                all = r -> true;
            }
            end = m.end();
        }
        // Any other $filter, such as eq or not, is answered with 400, while the Web API evaluates
        // full OData filter syntax.
        if (joint != null || end != f.length()) throw new IllegalArgumentException("unsupported $filter: " + f);
        return any;
    }
}
