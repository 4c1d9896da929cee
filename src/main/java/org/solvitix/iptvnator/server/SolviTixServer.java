/*
 * Runs a NanoHTTPD server on 127.0.0.1. Paths outside "/api" go to a ShellSite that reads files
 * through readAsset, and "/api" paths go to a WebBackend built on AndroidHttpFetcher. serve reads
 * POST and PUT bodies itself under a 16 KiB cap, and status() converts the numeric codes from site
 * and backend into NanoHTTPD statuses. Failures become 500 responses instead of propagating. The
 * async runner and client-handler overrides also catch throwables that escape at the connection
 * and thread level.
 */
package org.solvitix.iptvnator.server;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import fi.iki.elonen.NanoHTTPD;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;

import org.solvitix.iptvnator.Prefs;
import org.solvitix.iptvnator.backend.DiagnosticRedactor;
import org.solvitix.iptvnator.backend.ShellSite;
import org.solvitix.iptvnator.backend.WebBackend;

/**
 * The on-device web server. One loopback listener serves the bundled frontend from
 * the APK's assets and the backend API from the same port — one origin, bound to
 * 127.0.0.1 only.
 */
public final class SolviTixServer extends NanoHTTPD {
    /**
     * Charset used to decode API request bodies in readBody.
     */
    private static final Charset UTF8 = Charset.forName("UTF-8");
    // Largest request body accepted by the API.
    private static final long MAX_API_BODY_BYTES = 16L * 1024L;

    private final AssetManager assets;
    private final ShellSite site;
    private final WebBackend backend;
    /**
     * Kept for baseUrl and port(), which the diagnostics screen reads.
     */
    private final int port;

    public SolviTixServer(Context context, Prefs prefs, int port) {
        // Bind only the concrete loopback address; relying on the platform's resolution
        // of "localhost" would violate the local-only contract if it differed.
        super("127.0.0.1", port);
        this.port = port;
        assets = context.getApplicationContext().getAssets();
        // The site pulls every asset through readAsset. A null return means the file is not in the
        // APK.
        site = new ShellSite(new ShellSite.AssetSource() {
            @Override
            public byte[] read(String relativePath) throws IOException {
                return readAsset(relativePath);
            }
        }, "/api", prefs.layoutWidth());
        // Uses the same "/api" prefix that serve strips before handing the route to the backend.
        backend = new WebBackend(new AndroidHttpFetcher(), "/api");
        setAsyncRunner(new DefaultAsyncRunner() {
            @Override
            public void exec(ClientHandler handler) {
                try {
                    super.exec(handler);
                } catch (RuntimeException | Error e) {
                    // Keep a failed dispatch from unwinding the listener, and release
                    // the handler that could not be served.
                    Log.w("SolviTix", "cannot serve a connection: "
                            + DiagnosticRedactor.redact(e.toString()));
                    // Removes the handler from the runner's list of running clients before closing
                    // its socket, so a failed dispatch does not leave a stale entry.
                    closed(handler);
                    handler.close();
                }
            }
        });
    }

    @Override
    protected ClientHandler createClientHandler(Socket finalAccept, InputStream inputStream) {
        return new ClientHandler(inputStream, finalAccept) {
            @Override
            public void run() {
                try {
                    // Exceptions are handled inside serve and by NanoHTTPD. Only Errors reach this
                    // catch.
                    super.run();
                } catch (Error e) {
                    // Log an Error that escapes the request thread instead of letting it
                    // end the thread silently.
                    Log.e("SolviTix", "request thread failed: "
                            + DiagnosticRedactor.redact(e.toString()));
                }
            }
        };
    }

    @Override
    public void start() throws IOException {
        // 5 s socket read timeout, non-daemon listener thread.
        start(SOCKET_READ_TIMEOUT, false);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port + "/";
    }

    public int port() {
        return port;
    }

    public void setLayoutWidth(int width) {
        site.setLayoutWidth(width);
    }

    /** Passes the current screen width on to the site. */
    public void setScreenWidth(int screen) {
        site.setScreenWidth(screen);
    }

    /**
     * Reads the whole asset into memory in 16 KiB chunks and returns null for a missing file. The
     * finally block closes the stream even when a read fails.
     */
    private byte[] readAsset(String relativePath) throws IOException {
        InputStream in;
        try {
            in = assets.open(relativePath, AssetManager.ACCESS_STREAMING);
        } catch (FileNotFoundException notInAssets) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream(64 * 1024);
            byte[] buffer = new byte[16384];
            for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    /**
     * NanoHTTPD's enum is tried first. Any other code gets an ad-hoc status, so 422 becomes "422
     * Unprocessable Entity" and 599 becomes "599 Status 599".
     */
    private static Response.IStatus status(final int code) {
        for (Response.Status known : Response.Status.values()) {
            if (known.getRequestStatus() == code) return known;
        }
        final String text;
        switch (code) {
            case 422: text = "Unprocessable Entity"; break;
            case 502: text = "Bad Gateway"; break;
            case 503: text = "Service Unavailable"; break;
            case 504: text = "Gateway Timeout"; break;
            default: text = "Status " + code; break;
        }
        return new Response.IStatus() {
            @Override public String getDescription() { return code + " " + text; }
            @Override public int getRequestStatus() { return code; }
        };
    }

    @Override
    public Response serve(IHTTPSession session) {
        String path = session.getUri();
        try {
            // Everything not under the API prefix is a static site resource, served with its exact
            // length and the site's own status.
            if (!path.startsWith("/api")) {
                ShellSite.Resource resource = site.serve(path);
                Response response = newFixedLengthResponse(status(resource.status),
                        resource.contentType, new ByteArrayInputStream(resource.body),
                        resource.body.length);
                // The site chooses the cache policy per resource.
                response.addHeader("Cache-Control", resource.cacheControl);
                return response;
            }

            // For example, "/api/playlists" gives the route "/playlists".
            String route = path.substring("/api".length());
            Method method = session.getMethod();
            String body = null;
            if (Method.POST.equals(method) || Method.PUT.equals(method)) {
                // NanoHTTPD stores request header names in lower case, so the lookup uses
                // "content-length".
                String rawLength = session.getHeaders().get("content-length");
                // With no Content-Length header the length stays 0, and readBody then returns a
                // null body.
                long length = 0;
                if (rawLength != null) {
                    try {
                        length = Long.parseLong(rawLength.trim());
                    } catch (NumberFormatException invalid) {
                        // Both rejections add Connection: close, because the unread body would
                        // otherwise stay on a kept-alive connection.
                        return close(error(Response.Status.BAD_REQUEST, "invalid Content-Length"));
                    }
                }
                if (length < 0) {
                    return close(error(Response.Status.BAD_REQUEST, "invalid Content-Length"));
                }
                if (length > MAX_API_BODY_BYTES) {
                    return close(error(Response.Status.PAYLOAD_TOO_LARGE, "request body too large"));
                }
                // Read the exact length here. Do not let NanoHTTPD's parser choose a body
                // buffer from any attacker-supplied Content-Length before API routing.
                body = readBody(session.getInputStream(), (int) length);
            }
            // Decoded query parameters; the body is read above.
            Map<String, List<String>> parameters = session.getParameters();
            // The backend receives the method as a name, for example "POST", and the route with
            // the prefix removed.
            WebBackend.Response reply = backend.handle(method.name(),
                    route, parameters, body);
            Response response = newFixedLengthResponse(status(reply.status), reply.contentType,
                    reply.openBody(), reply.bodyLength());
            // Copies every backend header onto the response as given.
            for (Map.Entry<String, String> header : reply.headers.entrySet()) {
                response.addHeader(header.getKey(), header.getValue());
            }
            return response;
        } catch (IOException failure) {
            Log.e("SolviTix", DiagnosticRedactor.redact("serve " + path + " failed\n"
                    + DiagnosticRedactor.stackTrace(failure)));
            return error(Response.Status.INTERNAL_ERROR, "I/O error: " + failure.getMessage());
        } catch (RuntimeException failure) {
            // A malformed request must never take down the listener.
            Log.e("SolviTix", DiagnosticRedactor.redact("serve " + path + " crashed\n"
                    + DiagnosticRedactor.stackTrace(failure)));
            return error(Response.Status.INTERNAL_ERROR, "Internal error: " + failure);
        } catch (OutOfMemoryError failure) {
            Log.e("SolviTix", DiagnosticRedactor.redact("serve " + path + " ran out of memory"));
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR,
                    "application/json; charset=utf-8",
                    "{\"message\":\"The provider response is too large for this device's memory\","
                            + "\"status\":500}");
        } catch (StackOverflowError failure) {
            Log.e("SolviTix", DiagnosticRedactor.redact("serve " + path + " overflowed the stack"));
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR,
                    "application/json; charset=utf-8",
                    "{\"message\":\"The provider response is too deeply nested for this device\","
                            + "\"status\":500}");
        } catch (Error failure) {
            Log.e("SolviTix", DiagnosticRedactor.redact("serve " + path + " failed\n"
                    + DiagnosticRedactor.stackTrace(failure)));
            return close(newFixedLengthResponse(Response.Status.INTERNAL_ERROR,
                    "application/json; charset=utf-8",
                    "{\"message\":\"Internal error\",\"status\":500}"));
        }
    }

    // Reads at most the declared length; a stream that ends early yields what arrived.
    private static String readBody(InputStream in, int length) throws IOException {
        // Zero length gives null. The body is trimmed, and a blank body also becomes null.
        if (length <= 0) return null;
        byte[] data = new byte[length];
        int have = 0;
        while (have < length) {
            int n = in.read(data, have, length - have);
            // End of stream before the declared length stops the loop. Only the bytes that arrived
            // are decoded.
            if (n == -1) break;
            have += n;
        }
        String body = new String(data, 0, have, UTF8).trim();
        return body.isEmpty() ? null : body;
    }

    private static Response close(Response response) {
        // Do not permit an unread/oversized advertised body to force keep-alive.
        response.addHeader("Connection", "close");
        return response;
    }

    private static Response error(Response.IStatus status, String message) {
        // A null message yields an empty body.
        return newFixedLengthResponse(status, "text/plain; charset=utf-8", message == null ? "" : message);
    }

    @Override
    protected boolean useGzipWhenAccepted(Response response) {
        // Responses travel over the loopback only; compressing them would just cost CPU.
        return false;
    }
}
