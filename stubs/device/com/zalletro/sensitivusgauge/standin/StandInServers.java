// Starts the server stand-ins of stubs/server (the CouchDB and the refusing licence server) once
// per JVM, on the ports that the address settings (sensitivusgauge.*_url) name, and stops them
// when the JVM ends. Compiled with the tests and the start.
package com.zalletro.sensitivusgauge.standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;

public final class StandInServers {
    private static Process process;

    private StandInServers() {
    }

    public static synchronized void ensureRunning() {
        if (process != null && process.isAlive()) {
            return;
        }
        try {
            int couchdb = new URL(System.getProperty("sensitivusgauge.upload_url")).getPort();
            int licence = new URL(System.getProperty("sensitivusgauge.license_url")).getPort();
            String ready = null;
            BufferedReader output = null;
            // The servers of a JVM that just ended may still hold the ports for a moment.
            for (int attempt = 0; attempt < 20 && (ready == null || !ready.startsWith("{")); attempt++) {
                if (attempt > 0) {
                    Thread.sleep(250);
                }
                process = new ProcessBuilder("node", "servers.js", String.valueOf(couchdb), String.valueOf(licence))
                        .directory(new File("stubs/server")).redirectErrorStream(true).start();
                output = new BufferedReader(new InputStreamReader(process.getInputStream()));
                ready = output.readLine();
            }
            if (ready == null || !ready.startsWith("{")) {
                throw new IllegalStateException("The server stand-ins did not start: " + ready);
            }
            Process started = process;
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                started.destroy();
                try {
                    started.waitFor(5, java.util.concurrent.TimeUnit.SECONDS);
                } catch (InterruptedException ignored) {
                }
            }));
            BufferedReader lines = output;
            Thread drain = new Thread(() -> {
                try {
                    while (lines.readLine() != null) {
                        // what the servers print later is not needed
                    }
                } catch (IOException ignored) {
                }
            });
            drain.setDaemon(true);
            drain.start();
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException("The server stand-ins did not start", e);
        }
    }

    /** The base address of the CouchDB stand-in. */
    public static String couchdb() {
        return System.getProperty("sensitivusgauge.upload_url");
    }
}
