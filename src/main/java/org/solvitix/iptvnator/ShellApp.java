/*
 * The Application: owns the one loopback SolviTixServer. ensureServer() starts it on the saved
 * port, or on a free fallback port while that one is taken, and starts it again when it died.
 * While on a fallback port each call tries the saved port again and switches back to it.
 */
package org.solvitix.iptvnator;

import android.app.Application;
import android.util.Log;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

import org.solvitix.iptvnator.server.SolviTixServer;

public class ShellApp extends Application {
    private static SolviTixServer server;
    private static boolean fallbackPort;

    /** The server the app holds, or null before one started. */
    public static synchronized SolviTixServer currentServer() {
        return server;
    }

    /** Whether the held server runs on a fallback port instead of the saved one. */
    public static synchronized boolean onFallbackPort() {
        return server != null && fallbackPort;
    }

    /** The running server, started when needed; null when no port could be used. */
    public SolviTixServer ensureServer() {
        synchronized (ShellApp.class) {
            if (server != null && server.isAlive() && !fallbackPort) {
                return server;
            }
            Prefs prefs = new Prefs(this);
            SolviTixServer saved = start(prefs, prefs.serverPort());
            if (saved != null) {
                if (server != null) server.stop();
                server = saved;
                fallbackPort = false;
            } else if (server == null || !server.isAlive()) {
                if (server != null) server.stop();
                server = start(prefs, freePort());
                fallbackPort = server != null;
            }
            return server;
        }
    }

    private SolviTixServer start(Prefs prefs, int port) {
        if (port <= 0) return null;
        SolviTixServer candidate = new SolviTixServer(this, prefs, port);
        try {
            candidate.start();
            return candidate;
        } catch (IOException e) {
            Log.w("SolviTix", "cannot listen on port " + port + ": " + e);
            return null;
        }
    }

    private static int freePort() {
        try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            return probe.getLocalPort();
        } catch (IOException e) {
            return -1;
        }
    }
}
