// Stand-in server part: the CRM's data held in memory (organizations, records, issued tokens, received
// mail), seeded from stubs/crm-data.json. Shared by the SOAP, Web API, sign-in and SMTP stand-ins.
package standin.server;

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.*;
import java.util.regex.Pattern;

/**
 * Only the prvCreateActivity flag is checked, for every entity and for state changes too, while a
 * real CRM server checks each entity's own privileges.
 */
@SuppressWarnings("unchecked")
final class Store {
    private static final SecureRandom RANDOM = new SecureRandom();

    final List<Map<String, Object>> orgs = new ArrayList<>();
    final Map<String, List<Map<String, Object>>> records = new LinkedHashMap<>();
    final List<Map<String, Object>> mail = new ArrayList<>();
    private final Map<String, Map<String, Object>> tokens = new HashMap<>();
    private final Path dataFile;
    /** Which on-premise server the plain HTTP port plays: 2011 (NTLM), adfs, spla or ad (CRM 4.0). */
    volatile String mode;

    Store(Path dataFile, String mode) {
        this.dataFile = dataFile;
        this.mode = mode;
    }

    synchronized void load() throws IOException {
        String text;
        if (Files.exists(dataFile)) {
            text = Files.readString(dataFile);
        } else {
            try (InputStream in = Store.class.getResourceAsStream("/crm-data.json")) {
                if (in == null) throw new IOException("Data file not found: " + dataFile);
                text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        }
        Map<String, Object> data = (Map<String, Object>) Json.parse(text);
        orgs.clear();
        records.clear();
        tokens.clear();
        mail.clear();
        for (Object o : (List<Object>) data.get("organizations")) orgs.add(new LinkedHashMap<>((Map<String, Object>) o));
        for (Map.Entry<String, Object> e : ((Map<String, Object>) data.get("records")).entrySet()) {
            List<Map<String, Object>> list = new ArrayList<>();
            for (Object r : (List<Object>) e.getValue()) list.add(new LinkedHashMap<>((Map<String, Object>) r));
            records.put(e.getKey(), list);
        }
    }

    // ---- records

    static String idAttr(String entity) {
        return "phonecall".equals(entity) ? "activityid" : entity + "id";
    }

    static String normId(String id) {
        return id == null ? "" : id.replace("{", "").replace("}", "").trim().toLowerCase();
    }

    static String str(Object o) {
        return o == null ? null : o.toString();
    }

    synchronized List<Map<String, Object>> list(String entity) {
        return records.computeIfAbsent(entity, k -> new ArrayList<>());
    }

    synchronized Map<String, Object> find(String entity, String id) {
        if (entity == null) return null;
        String key = normId(id);
        for (Map<String, Object> r : list(entity)) {
            if (key.equals(normId(str(r.get(idAttr(entity)))))) return r;
        }
        return null;
    }

    /** The fault text a real server gives for a missing record, e.g. "Contact With Id = ... Does Not Exist". */
    static String notFound(String entity, String id) {
        String name = "systemuser".equals(entity) ? "SystemUser"
                : entity == null || entity.isEmpty() ? "Entity" : Character.toUpperCase(entity.charAt(0)) + entity.substring(1);
        return name + " With Id = " + normId(id) + " Does Not Exist";
    }

    /** Checks a create or state change; returns the fault text, or null when it may go ahead. */
    synchronized String check(String entity, Map<String, Object> attrs, Map<String, Object> user) {
        if (Boolean.FALSE.equals(user.get("prvCreateActivity"))) {
            return "Principal user (Id=" + user.get("systemuserid") + ", type=8) is missing prvCreateActivity privilege (Id=0b7ac2a6-4d8e-4bbf-8b52-6c8d2a1c3f10)";
        }
        List<Object> refs = new ArrayList<>();
        for (String side : new String[]{"from", "to"}) {
            if (attrs.get(side) instanceof List) refs.addAll((List<Object>) attrs.get(side));
        }
        if (attrs.get("objectid") instanceof Map) refs.add(attrs.get("objectid"));
        for (Object o : refs) {
            Map<String, Object> ref = (Map<String, Object>) o;
            if (find(str(ref.get("logicalname")), str(ref.get("id"))) == null) {
                return notFound(str(ref.get("logicalname")), str(ref.get("id")));
            }
        }
        return null;
    }

    synchronized Map<String, Object> create(String entity, Map<String, Object> attrs, Map<String, Object> org, Map<String, Object> user) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put(idAttr(entity), UUID.randomUUID().toString());
        r.putAll(attrs);
        if (entity.equals("phonecall")) {
            r.putIfAbsent("statecode", 0L);
            r.putIfAbsent("statuscode", 1L);
        }
        r.put("organizationid", org.get("id"));
        r.put("ownerid", user.get("systemuserid"));
        r.put("createdon", Instant.now().toString());
        list(entity).add(r);
        return r;
    }

    synchronized void setState(Map<String, Object> r, long state, Long status) {
        r.put("statecode", state);
        r.put("statuscode", status != null ? status : state == 0 ? 1L : state == 1 ? 2L : 3L);
        r.put("modifiedon", Instant.now().toString());
    }

    static String stateLabel(String entity, Object code) {
        int c = code == null ? 0 : Integer.parseInt(code.toString());
        String[] labels = "lead".equals(entity) ? new String[]{"Open", "Qualified", "Disqualified"}
                : "phonecall".equals(entity) ? new String[]{"Open", "Completed", "Canceled"}
                : new String[]{"Active", "Inactive"};
        return c >= 0 && c < labels.length ? labels[c] : String.valueOf(c);
    }

    /** SQL-style LIKE: % any run, _ one character, case-insensitive. */
    static boolean like(Object value, String pattern) {
        if (value == null || pattern == null) return false;
        StringBuilder re = new StringBuilder();
        StringBuilder lit = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            if (c == '%' || c == '_') {
                if (lit.length() > 0) re.append(Pattern.quote(lit.toString()));
                lit.setLength(0);
                re.append(c == '%' ? ".*" : ".");
            } else {
                lit.append(c);
            }
        }
        if (lit.length() > 0) re.append(Pattern.quote(lit.toString()));
        return Pattern.compile(re.toString(), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE | Pattern.DOTALL)
                .matcher(value.toString()).matches();
    }

    // ---- organizations and users

    synchronized Map<String, Object> org(String name) {
        for (Map<String, Object> o : orgs) {
            if (name != null && (name.equalsIgnoreCase(str(o.get("uniqueName"))) || normId(name).equals(normId(str(o.get("id")))))) return o;
        }
        return null;
    }

    synchronized Map<String, Object> defaultOrg() {
        return orgs.get(0);
    }

    static boolean member(Map<String, Object> org, Map<String, Object> user) {
        Object m = org.get("members");
        // An organization without a "members" list admits every user, while a real server admits
        // only the users added to it.
        return !(m instanceof List) || ((List<Object>) m).contains(user.get("systemuserid"));
    }

    synchronized List<Map<String, Object>> orgsOf(Map<String, Object> user) {
        List<Map<String, Object>> l = new ArrayList<>();
        for (Map<String, Object> o : orgs) if (member(o, user)) l.add(o);
        return l;
    }

    /** Finds a system user by login: "DOMAIN\\name", "name" or "name@domain" against domainname / internalemailaddress. */
    synchronized Map<String, Object> user(String login) {
        if (login == null || login.isEmpty()) return null;
        String l = login.substring(login.lastIndexOf('\\') + 1).toLowerCase();
        for (Map<String, Object> u : list("systemuser")) {
            for (String field : new String[]{"domainname", "internalemailaddress"}) {
                String v = str(u.get(field));
                if (v == null) continue;
                v = v.substring(v.lastIndexOf('\\') + 1).toLowerCase();
                if (v.equals(l) || (!l.contains("@") && v.startsWith(l + "@"))) return u;
            }
        }
        return null;
    }

    static boolean passwordOk(Map<String, Object> user, String password) {
        // A user with no "password" entry passes with any password, while a real sign-in rejects a
        // wrong one.
        return user != null && (user.get("password") == null || user.get("password").equals(password));
    }

    // ---- tokens (OAuth codes and tokens, STS keys, CRM tickets, registered devices)

    static String random(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        return Base64.getEncoder().encodeToString(b);
    }

    static String randomUrlSafe(int bytes) {
        return random(bytes).replace('+', '-').replace('/', '_').replace("=", "");
    }

    /** Remembers a token; keyValues are extra entries ("ciphers", list, ...). */
    synchronized void putToken(String token, String kind, Map<String, Object> user, Object... keyValues) {
        Map<String, Object> t = new HashMap<>();
        for (int k = 0; k + 1 < keyValues.length; k += 2) t.put((String) keyValues[k], keyValues[k + 1]);
        t.put("kind", kind);
        t.put("user", user);
        tokens.put(token, t);
    }

    /** The token's entry if it exists and is of this kind, else null. */
    synchronized Map<String, Object> token(String token, String... kinds) {
        Map<String, Object> t = token == null ? null : tokens.get(token.trim());
        if (t == null) return null;
        for (String k : kinds) if (k.equals(t.get("kind"))) return t;
        return null;
    }

    synchronized Map<String, Object> removeToken(String token) {
        return tokens.remove(token);
    }

    synchronized void revokeTokens() {
        tokens.values().removeIf(t -> !"device".equals(t.get("kind")));
    }
}
