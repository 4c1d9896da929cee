/* Test helpers: HTTP calls to the app's server, and a small upstream provider on 127.0.0.1. */
package org.solvitix.iptvnator;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Only static helpers, and the private constructor blocks instances.
 */
public final class Http {
    private Http() {}

    /** A finished call: status, body text and the connection for its headers. */
    public static final class Reply {
        public final int status;
        public final String body;
        public final HttpURLConnection connection;

        Reply(int status, String body, HttpURLConnection connection) {
            this.status = status;
            this.body = body;
            this.connection = connection;
        }
    }

    /**
     * A given body is written before getResponseCode sends the request. Statuses of 400 and up are
     * read from the error stream, because getInputStream throws for them; a null error stream
     * gives "". The connection stays in the Reply so tests can read its headers.
     */
    public static Reply call(String method, String url, String body) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod(method);
        if (body != null) {
            c.setDoOutput(true);
            c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        }
        int status = c.getResponseCode();
        InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream();
        return new Reply(status, in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8), c);
    }

    public static Reply get(String url) throws IOException {
        return call("GET", url, null);
    }

    /** Sends the request text as it is and returns the whole answer. */
    public static String raw(int port, String request) throws IOException {
        // Bypasses HttpURLConnection, so request lines and headers go out exactly as written.
        // shutdownOutput tells the server the request is complete, and reading continues until the
        // server closes the connection.
        try (Socket socket = new Socket("127.0.0.1", port)) {
            socket.getOutputStream().write(request.getBytes(StandardCharsets.UTF_8));
            socket.shutdownOutput();
            return new String(socket.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** A loopback port that nothing listens on. */
    public static int freePort() throws IOException {
        // Binds an ephemeral port and closes the socket on return, leaving a port with no
        // listener. Tests connect to it to get a refused connection.
        try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            return probe.getLocalPort();
        }
    }

    /** A provider inside the test, recording the last request it got. */
    public static final class Upstream implements AutoCloseable {
        public final HttpServer server;
        public final String base;
        /**
         * Volatile because the handler writes these fields on HttpServer threads while the test
         * thread reads them.
         */
        public volatile Headers lastHeaders;
        public volatile URI lastUri;

        public Upstream() throws IOException {
            // Port 0 lets the system pick a free loopback port, and base is built from the port
            // actually bound.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.start();
            base = "http://127.0.0.1:" + server.getAddress().getPort();
        }

        public Upstream on(String path, HttpHandler handler) {
            // HttpServer matches contexts by path prefix and refuses a second context for the same
            // path, so tests remove a context before registering that path again. The exchange is
            // closed once the handler returns.
            server.createContext(path, exchange -> {
                lastHeaders = exchange.getRequestHeaders();
                lastUri = exchange.getRequestURI();
                handler.handle(exchange);
                exchange.close();
            });
            return this;
        }

        /** Answers path with the body; headers are name, value pairs. */
        public Upstream on(String path, int status, byte[] body, String... headers) {
            return on(path, exchange -> {
                // Pairs are read two at a time, so an odd trailing name is ignored.
                for (int i = 0; i + 1 < headers.length; i += 2) {
                    exchange.getResponseHeaders().add(headers[i], headers[i + 1]);
                }
                // A length of -1 tells HttpServer that no body follows; 0 would instead mean a
                // chunked body of any length.
                exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            });
        }

        public Upstream on(String path, int status, String body, String... headers) {
            return on(path, status, body.getBytes(StandardCharsets.UTF_8), headers);
        }

        @Override
        public void close() {
            // Stops at once, with no delay for exchanges still running.
            server.stop(0);
        }
    }
}
