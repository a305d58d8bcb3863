package com.lanvora.crm.atracker;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Runs the stand-in servers of stubs/ (standin.server.StandInServer) as their own process, as the start does.
 * The names the app calls resolve to STANDIN_ADDRESS (default 127.0.0.1) through target/standin/hosts.
 */
public final class StandIn {

    /**
     * Can be set from the environment, so the server can bind to another address.
     */
    public static final String ADDRESS = System.getenv().getOrDefault("STANDIN_ADDRESS", "127.0.0.1");
    public static final int PORT = 8380;
    /** What the user types as the on-premise CRM URL. */
    public static final String URL = "http://localhost:" + PORT;

    private StandIn() {
    }

    /** Starts the server unless it runs (a test switches its mode with /standin/mode?mode=4.0). */
    public static synchronized void start() throws IOException, InterruptedException {
        // A server left running by an earlier test is reused, still in whatever mode it was
        // switched to.
        if (running()) {
            return;
        }
        // Uses the same Java as the tests.
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        ProcessBuilder builder = new ProcessBuilder(java, "-cp", "target/classes", "standin.server.StandInServer",
                "--bind=" + ADDRESS, "--port=" + PORT);
        // target/standin must already exist, or start fails with an IOException.
        builder.redirectErrorStream(true).redirectOutput(new File("target/standin/server.log"));
        Process process = builder.start();
        // The server process ends with the test JVM.
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        // Waits at most 100 × 100 ms = 10 s for the ping to answer.
        for (int i = 0; i < 100 && !running(); i++) {
            Thread.sleep(100);
        }
        if (!running()) {
            throw new IOException("The stand-in server did not start: see target/standin/server.log");
        }
    }

    /** Stops the server, as when the CRM is down. */
    public static synchronized void stop() throws InterruptedException {
        try {
            get("/standin/stop");
        } catch (IOException alreadyDown) {
            // Unreachable means the server is already stopped.
            return;
        }
        // Waits at most 10 s for the ping to fail.
        for (int i = 0; i < 100 && running(); i++) {
            Thread.sleep(100);
        }
    }

    private static boolean running() {
        try {
            return get("/standin/ping").equals("ok");
        } catch (IOException down) {
            // Any answer other than "ok", or no answer at all, counts as not running.
            return false;
        }
    }

    /** Calls an admin endpoint (/standin/records?entity=phonecall, /standin/mail, /standin/reset, ...). */
    public static String get(String path) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://" + ADDRESS + ":" + PORT + path).openConnection();
        // Only connecting is bounded, to 2 s; reading has no timeout set here.
        connection.setConnectTimeout(2000);
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } finally {
            connection.disconnect();
        }
    }
}
