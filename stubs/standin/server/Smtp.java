// Stand-in for the SMTP server of the send-log mail (smtp.gmail.com): a small receiver on a plain port with
// STARTTLS and on an implicit-SSL port. It accepts any AUTH login and keeps each message in the Store and as
// a .eml file in the mail directory.
package standin.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

final class Smtp {
    private final Store store;
    private final Path mailDir;
    private final SSLContext ssl;

    Smtp(Store store, Path mailDir, SSLContext ssl) {
        this.store = store;
        this.mailDir = mailDir;
        this.ssl = ssl;
    }

    void start(InetAddress bind, int port, int sslPort) throws IOException {
        listen(new ServerSocket(port, 50, bind));
        if (ssl != null) listen(ssl.getServerSocketFactory().createServerSocket(sslPort, 50, bind));
    }

    private void listen(ServerSocket server) {
        Thread t = new Thread(() -> {
            while (true) {
                try {
                    Socket s = server.accept();
                    new Thread(() -> session(s)).start();
                } catch (IOException e) {
                    return;
                }
            }
        });
        t.setDaemon(true);
        t.start();
    }

    private void session(Socket socket) {
        try {
            Socket s = socket;
            BufferedReader in = reader(s);
            OutputStream out = s.getOutputStream();
            say(out, "220 smtp.gmail.com ESMTP stand-in ready");
            String from = null;
            List<String> to = new ArrayList<>();
            String line;
            while ((line = in.readLine()) != null) {
                String cmd = line.toUpperCase();
                if (cmd.startsWith("EHLO")) {
                    boolean tls = s instanceof SSLSocket;
                    say(out, "250-smtp.gmail.com" + (tls || ssl == null ? "" : "\r\n250-STARTTLS") + "\r\n250-AUTH LOGIN PLAIN\r\n250-8BITMIME\r\n250 SIZE 35882577");
                } else if (cmd.startsWith("HELO")) {
                    say(out, "250 smtp.gmail.com");
                } else if (cmd.startsWith("STARTTLS") && ssl != null) {
                    say(out, "220 2.0.0 Ready to start TLS");
                    SSLSocket tls = (SSLSocket) ssl.getSocketFactory().createSocket(s, s.getInetAddress().getHostAddress(), s.getPort(), true);
                    tls.setUseClientMode(false);
                    tls.startHandshake();
                    s = tls;
                    in = reader(s);
                    out = s.getOutputStream();
                } else if (cmd.startsWith("AUTH LOGIN")) {
                    if (line.trim().split(" ").length < 3) {
                        say(out, "334 VXNlcm5hbWU6");
                        in.readLine();
                    }
                    say(out, "334 UGFzc3dvcmQ6");
                    in.readLine();
                    say(out, "235 2.7.0 Accepted");
                } else if (cmd.startsWith("AUTH PLAIN")) {
                    if (line.trim().split(" ").length < 3) {
                        say(out, "334 ");
                        in.readLine();
                    }
                    say(out, "235 2.7.0 Accepted");
                } else if (cmd.startsWith("MAIL FROM:")) {
                    from = address(line);
                    to.clear();
                    say(out, "250 2.1.0 OK");
                } else if (cmd.startsWith("RCPT TO:")) {
                    to.add(address(line));
                    say(out, "250 2.1.5 OK");
                } else if (cmd.startsWith("DATA")) {
                    say(out, "354 Go ahead");
                    StringBuilder data = new StringBuilder();
                    while ((line = in.readLine()) != null && !line.equals(".")) {
                        data.append(line.startsWith("..") ? line.substring(1) : line).append("\r\n");
                    }
                    store(from, to, data.toString());
                    say(out, "250 2.0.0 OK message accepted");
                } else if (cmd.startsWith("RSET")) {
                    from = null;
                    to.clear();
                    say(out, "250 2.0.0 OK");
                } else if (cmd.startsWith("NOOP")) {
                    say(out, "250 2.0.0 OK");
                } else if (cmd.startsWith("QUIT")) {
                    say(out, "221 2.0.0 closing connection");
                    break;
                } else {
                    say(out, "502 5.5.1 Unrecognized command.");
                }
            }
            s.close();
        } catch (IOException e) {
            System.out.println("SMTP session ended: " + e);
        }
    }

    private void store(String from, List<String> to, String data) throws IOException {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("from", from);
        m.put("to", new ArrayList<>(to));
        m.put("subject", data.lines().filter(l -> l.regionMatches(true, 0, "Subject:", 0, 8)).map(l -> l.substring(8).trim()).findFirst().orElse(null));
        m.put("receivedAt", Instant.now().toString());
        m.put("data", data);
        int n;
        synchronized (store) {
            store.mail.add(m);
            n = store.mail.size();
        }
        Files.createDirectories(mailDir);
        Files.writeString(mailDir.resolve("mail-" + System.currentTimeMillis() + "-" + n + ".eml"), data);
    }

    private static String address(String line) {
        String a = line.substring(line.indexOf(':') + 1).trim();
        int lt = a.indexOf('<');
        return lt < 0 ? a.split(" ")[0] : a.substring(lt + 1, a.indexOf('>', lt));
    }

    private static BufferedReader reader(Socket s) throws IOException {
        return new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
    }

    private static void say(OutputStream out, String reply) throws IOException {
        out.write((reply + "\r\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }
}
