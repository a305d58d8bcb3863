// Stand-in for the SMTP server of the send-log mail (smtp.gmail.com, SSL on port 465 as mail.Constants names
// it): accepts any AUTH login and keeps each message in the Store and as a .eml file in the mail directory.
package standin.server;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.time.Instant;
import java.util.*;

import javax.net.ssl.SSLContext;

final class Smtp {
    private final Store store;
    private final Path mailDir;

    Smtp(Store store, Path mailDir) {
        this.store = store;
        this.mailDir = mailDir;
    }

    void start(SSLContext ssl, InetAddress bind, int port) throws IOException {
        ServerSocket server = ssl.getServerSocketFactory().createServerSocket(port, 50, bind);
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

    private void session(Socket s) {
        try (s) {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            OutputStream out = s.getOutputStream();
            say(out, "220 smtp.gmail.com ESMTP stand-in ready");
            String from = null;
            List<String> to = new ArrayList<>();
            String line;
            while ((line = in.readLine()) != null) {
                String cmd = line.toUpperCase();
                if (cmd.startsWith("EHLO")) {
                    // SIZE is advertised but never enforced, so a message of any length is
                    // accepted.
                    say(out, "250-smtp.gmail.com\r\n250-AUTH LOGIN PLAIN\r\n250-8BITMIME\r\n250 SIZE 35882577");
                } else if (cmd.startsWith("HELO") || cmd.startsWith("NOOP")) {
                    say(out, "250 OK");
                } else if (cmd.startsWith("AUTH")) {
                    // AUTH LOGIN asks for user and password, AUTH PLAIN for one answer unless given inline
                    int asked = (cmd.startsWith("AUTH LOGIN") ? 2 : 1) - (line.trim().split(" ").length > 2 ? 1 : 0);
                    for (int k = 0; k < asked; k++) {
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
                } else if (cmd.startsWith("QUIT")) {
                    say(out, "221 2.0.0 closing connection");
                    break;
                } else {
                    say(out, "502 5.5.1 Unrecognized command.");
                }
            }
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

    private static void say(OutputStream out, String reply) throws IOException {
        out.write((reply + "\r\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }
}
