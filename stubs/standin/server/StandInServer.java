// Stand-in for the app's outside services, in one process (JDK com.sun.net.httpserver only): the on-premise
// CRM (plain HTTP port), the Dynamics online hosts, the Web API, the sign-in services (HTTPS, port 443) and the
// SMTP server of the send-log mail. Start: java -cp target/classes standin.server.StandInServer [--key=value ...]
// (see the README's "Stand-ins" section). Admin endpoints for tests are under /standin/ on the plain port.
package standin.server;

import com.sun.net.httpserver.*;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.KeyStore;
import java.util.*;
import java.util.concurrent.Executors;

import javax.net.ssl.*;

public final class StandInServer {
    private static Store store;

    public static void main(String[] args) throws Exception {
        Map<String, String> opt = new HashMap<>();
        for (String a : args) {
            if (!a.startsWith("--")) throw new IllegalArgumentException("Unknown argument: " + a);
            int eq = a.indexOf('=');
            opt.put(eq < 0 ? a.substring(2) : a.substring(2, eq), eq < 0 ? "true" : a.substring(eq + 1));
        }
        InetAddress bind = InetAddress.getByName(option(opt, "bind", "127.0.0.1"));
        int port = Integer.parseInt(option(opt, "port", "8380"));
        int httpsPort = Integer.parseInt(option(opt, "https-port", "443"));
        int smtpPort = Integer.parseInt(option(opt, "smtp-port", "465"));
        Path keystore = Path.of(option(opt, "keystore", "target/standin/keystore.p12"));
        char[] storepass = option(opt, "storepass", "changeit").toCharArray();
        Path mailDir = Path.of(option(opt, "mail-dir", "target/standin/mail"));

        store = new Store(Path.of(option(opt, "data", "stubs/crm-data.json")), option(opt, "mode", "2011"));
        store.load();

        HttpServer http = HttpServer.create(new InetSocketAddress(bind, port), 50);
        http.createContext("/", ex -> handle(ex, false));
        http.setExecutor(Executors.newCachedThreadPool());

        if (Files.exists(keystore)) {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(keystore)) {
                ks.load(in, storepass);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, storepass);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            HttpsServer https = HttpsServer.create(new InetSocketAddress(bind, httpsPort), 50);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            https.createContext("/", ex -> handle(ex, true));
            https.setExecutor(Executors.newCachedThreadPool());
            https.start();
            new Smtp(store, mailDir).start(ssl, bind, smtpPort);
            System.out.println("Online hosts and sign-in (HTTPS): port " + httpsPort + ", SMTP over SSL: port " + smtpPort);
        } else {
            System.out.println("No keystore at " + keystore + " (run stubs/standin/make-cert.sh): HTTPS and SMTP are off");
        }
        http.start(); // last: tests wait for this port
        System.out.println("CRM stand-in (plain HTTP): http://localhost:" + port + "  mode=" + store.mode);
        System.out.println("Admin: http://localhost:" + port + "/standin/");
    }

    private static String option(Map<String, String> opt, String key, String def) {
        return opt.getOrDefault(key, System.getProperty("standin." + key, def));
    }

    private static void handle(HttpExchange ex, boolean secure) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().replaceAll("/{2,}", "/");
            String lower = path.toLowerCase();
            String host = host(ex);
            if (lower.startsWith("/standin/")) {
                admin(ex, lower);
            } else if (lower.startsWith("/common/oauth2/") || lower.endsWith(".srf") || lower.contains("/adfs/services/trust")) {
                SignIn.handle(ex, store, lower);
            } else if (lower.startsWith("/api/data/")) {
                WebApi.handle(ex, store, host, path);
            } else if (lower.endsWith(".asmx")) {
                Crm4.handle(ex, store, secure, host, lower);
            } else if (lower.contains("/xrmservices/2011/")) {
                Crm2011.handle(ex, store, secure, host, path);
            } else {
                notFound(ex);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any handler exception becomes a plain-text 500 naming the exception, not the error
            // format of the service being imitated.
            send(ex, 500, "text/plain", "Stand-in error: " + e);
        } finally {
            ex.close();
        }
    }

    /** Test hooks: inspect records and mail, switch the on-premise mode, revoke tokens, reset, stop. */
    private static void admin(HttpExchange ex, String path) throws IOException {
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        switch (path) {
            case "/standin/ping":
                send(ex, 200, "text/plain", "ok");
                break;
            case "/standin/records":
            case "/standin/mail":
                synchronized (store) {
                    send(ex, 200, "application/json", Json.write(path.endsWith("mail") ? store.mail : store.list(q.getOrDefault("entity", "phonecall"))));
                }
                break;
            case "/standin/mode":
                if (q.containsKey("mode")) store.mode = q.get("mode");
                send(ex, 200, "application/json", "{\"mode\":\"" + store.mode + "\"}");
                break;
            case "/standin/revoke":
                store.revokeTokens();
                send(ex, 200, "text/plain", "revoked");
                break;
            case "/standin/reset":
                store.load();
                send(ex, 200, "text/plain", "reset");
                break;
            case "/standin/stop":
                send(ex, 200, "text/plain", "stopping");
                new Thread(() -> System.exit(0)).start();
                break;
            default:
                notFound(ex);
        }
    }

    // ---- HTTP helpers shared by the stand-ins

    static String host(HttpExchange ex) {
        String h = ex.getRequestHeaders().getFirst("Host");
        if (h == null) return "localhost";
        return h.startsWith("[") ? h.substring(0, h.indexOf(']') + 1) : h.split(":")[0].toLowerCase();
    }

    static void notFound(HttpExchange ex) throws IOException {
        send(ex, 404, "text/html", "<html><body>404 - Not Found</body></html>");
    }

    static String body(HttpExchange ex) throws IOException {
        return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        if (type != null) ex.getResponseHeaders().set("Content-Type", type + (type.contains("charset") ? "" : "; charset=utf-8"));
        ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(b);
        }
    }

    /** Decodes a query string or form body (raw, percent-encoded). */
    static Map<String, String> query(String raw) {
        Map<String, String> m = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return m;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            m.put(decode(k), decode(v));
        }
        return m;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }
}
