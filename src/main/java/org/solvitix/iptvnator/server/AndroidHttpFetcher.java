/*
 * Adds a quick refusal check in front of the inherited connection test. For an https server with
 * no proxy in effect, it opens a direct TCP connection to every address the host resolves to. When
 * each one fails with a bare ECONNREFUSED inside a capped time budget, the test fails at once with
 * a ProviderException. In every other case, including any doubt, the work goes to
 * super.testConnection with the caller's full timeout.
 */
package org.solvitix.iptvnator.server;

import android.system.ErrnoException;
import android.system.OsConstants;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.Socket;
import java.net.URI;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.solvitix.iptvnator.backend.HttpFetcher;
import org.solvitix.iptvnator.backend.ProviderException;

final class AndroidHttpFetcher extends HttpFetcher {
    @Override
    public Result testConnection(String serverUrl, Map<String, String> headers, int timeoutMs)
            throws ProviderException {
        URI server;
        try {
            server = URI.create(serverUrl).resolve("/");
        } catch (IllegalArgumentException strictlyInvalid) {
            // A URL that strict URI parsing rejects is left to the inherited test.
            return super.testConnection(serverUrl, headers, timeoutMs);
        }
        // The probe gets at most 500 ms. A 10000 ms timeout gives it 500, and a 200 ms timeout
        // gives it 200.
        if ("https".equalsIgnoreCase(server.getScheme())
                && isDirectlyRefused(server, Math.min(timeoutMs, 500))) {
            // Every resolved address refused a direct connection.
            throw new ProviderException("Connection refused", "ECONNREFUSED");
        }
        return super.testConnection(serverUrl, headers, timeoutMs);
    }

    /**
     * True only when no proxy applies and every resolved address answers a direct
     * connection with a plain ECONNREFUSED within the time budget.
     */
    private static boolean isDirectlyRefused(URI server, int timeoutMs) {
        ProxySelector selector = ProxySelector.getDefault();
        // A URI with no host, a missing selector, or any proxy other than a single NO_PROXY makes
        // the direct probe meaningless, so the inherited test decides.
        if (server.getHost() == null || selector == null
                || !Collections.singletonList(Proxy.NO_PROXY).equals(selector.select(server))) {
            return false;
        }
        long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMs);
        // -1 means no explicit port, so the https default of 443 applies.
        int port = server.getPort() == -1 ? 443 : server.getPort();
        try {
            InetAddress[] addresses = InetAddress.getAllByName(server.getHost());
            for (InetAddress address : addresses) {
                // All addresses share one deadline. A slow first address leaves less time for the
                // next, and a spent budget ends the probe as not refused.
                long remaining = TimeUnit.NANOSECONDS.toMillis(deadline - System.nanoTime());
                if (remaining <= 0) return false;
                try (Socket socket = new Socket(Proxy.NO_PROXY)) {
                    // Any accepted connection proves the server is reachable, so one successful
                    // address is enough to return false.
                    socket.connect(new InetSocketAddress(address, port), (int) remaining);
                    return false;
                } catch (ConnectException refused) {
                    // Only a bare errno-backed refusal counts. Any wrapped, chained or suppressed
                    // failure is treated as unknown.
                    if (!(refused.getCause() instanceof ErrnoException)
                            || refused.getSuppressed().length != 0) return false;
                    ErrnoException reason = (ErrnoException) refused.getCause();
                    if (reason.errno != OsConstants.ECONNREFUSED
                            || reason.getCause() != null
                            || reason.getSuppressed().length != 0) return false;
                }
            }
            // Reached only when every address was refused. An empty address array still yields
            // false.
            return addresses.length != 0;
        } catch (IOException ignored) {
            return false;
        }
    }
}
