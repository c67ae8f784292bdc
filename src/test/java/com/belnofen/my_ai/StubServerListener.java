/*
 * Runs a stub backend as a separate Java process for the whole test run and routes the JVM's HTTP
 * and HTTPS traffic to it as a proxy. start launches the process at most once and waits for its
 * first output line to learn the port. It then sets the proxy and truststore system properties, so
 * only clients built after that point reach the stub. The backend's records live in a JSON file
 * under target: reset copies the defaults over it, and record edits one top-level member so a test
 * can shape later answers.
 */
package com.belnofen.my_ai;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

/**
 * Starts stubs/server/StubServer.java once, before any test builds an HTTP client, and points the JVM's
 * http and https proxy settings and truststore at it. Tests change the backend's records through
 * {@link #record}; {@link #reset} restores stubs/server/backend.json.
 */
public class StubServerListener extends RunListener {
    /**
     * Absolute, so the child process, which is given this path as an argument, resolves the same
     * file whatever its working directory.
     */
    public static final Path DATA = Paths.get("target/stub-backend.json").toAbsolutePath();
    /**
     * Non-null once started; start checks it under the class lock, so later calls return at once.
     */
    private static Process server;

    /**
     * JUnit calls this when the run begins if the class is registered as a listener; tests may
     * also call start directly.
     */
    @Override
    public void testRunStarted(Description description) throws Exception {
        start();
    }

    public static synchronized void start() throws IOException {
        if (server != null) return;
        // The data file must hold the default content before the server is given its path.
        reset();
        String trust = Paths.get("target/stub-truststore.jks").toAbsolutePath().toString();
        server = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", "/usr/share/java/opencv.jar", "stubs/server/StubServer.java", "0", DATA.toString(), trust)
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // The server is destroyed when the test JVM exits, even if nothing else stops it.
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        // Blocks until the server prints its first line; null means its output closed first, which
        // counts as a failed start.
        String ready = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        if (ready == null || !ready.startsWith("READY ")) throw new IOException("stub server did not start");
        for (String scheme : new String[]{"http", "https"}) {
            System.setProperty(scheme + ".proxyHost", "127.0.0.1");
            // The port is everything after the six-character "READY " prefix, so "READY 41234"
            // gives "41234"; both schemes use that one local port.
            System.setProperty(scheme + ".proxyPort", ready.substring(6));
        }
        System.setProperty("javax.net.ssl.trustStore", trust);
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
    }

    /** Replaces one top-level record of the backend's data, e.g. record("start", "{\"starts\":0}"). */
    public static void record(String name, String json) throws IOException {
        com.google.gson.JsonObject data = com.google.gson.JsonParser.parseString(Files.readString(DATA)).getAsJsonObject();
        data.add(name, com.google.gson.JsonParser.parseString(json));
        // The whole object is written back, so each call rewrites the file in full.
        Files.writeString(DATA, data.toString());
    }

    public static void reset() throws IOException {
        Files.copy(Paths.get("stubs/server/backend.json"), DATA, StandardCopyOption.REPLACE_EXISTING);
    }
}
