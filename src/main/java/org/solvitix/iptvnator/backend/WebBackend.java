/*
 * Serves a small HTTP gateway API: handle maps a method and path to a route, and every route
 * returns a Response with status, content type, headers and body. Provider URLs are first
 * registered through POST /provider-targets, which stores the normalized URL under its SHA-256 hex
 * id in a concurrent map shared by all requests. /parse, /xtream and /stalker accept only that
 * targetId and look the URL up, so registration must come first. Those routes fetch through the
 * injected HttpFetcher. /parse streams a converted playlist, while /xtream and /stalker return an
 * {action, payload} envelope or an error body with HTTP 200.
 */
package org.solvitix.iptvnator.backend;

import java.io.InputStream;
import java.net.URI;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The backend routes (health, config.js, provider-targets, parse, parse-xml,
 * xtream, stalker). Xtream and Stalker upstream failures become HTTP 200
 * error bodies; {@code parse-xml} returns 501.
 *
 * <p>The fetcher is injected through the constructor.
 */
public class WebBackend {
    /**
     * Per-route upstream timeouts in milliseconds, passed to the fetcher.
     */
    public static final int TIMEOUT_PLAYLIST_MS = 30000;
    public static final int TIMEOUT_XTREAM_MS = 30000;
    public static final int TIMEOUT_STALKER_MS = 15000;
    public static final int TIMEOUT_STALKER_CREATE_LINK_MS = 30000;
    private static final String JSON_TYPE = "application/json; charset=utf-8";

    private final HttpFetcher fetcher;
    private final String runtimeBackendUrl;
    /**
     * Maps targetId to the normalized provider URL; registering the same URL again yields the same
     * id and rewrites the same value, and the concurrent map lets parallel requests register and
     * read.
     */
    private final Map<String, String> providerTargets = new ConcurrentHashMap<String, String>();

    public WebBackend(HttpFetcher fetcher, String runtimeBackendUrl) {
        this.fetcher = fetcher;
        this.runtimeBackendUrl = runtimeBackendUrl;
    }

    /**
     * Route one request. Only the first value of each query parameter is
     * used; {@code body} is the raw POST body (only the provider registration
     * route reads it).
     */
    public Response handle(String method, String rawPath, Map<String, List<String>> rawQuery, String body) {
        // Blank values are dropped here, so ?targetId= behaves exactly like a missing targetId.
        Map<String, String> query = firstValues(rawQuery);
        // An absent path is treated as the root, which is the health route.
        String path = rawPath == null || rawPath.isEmpty() ? "/" : rawPath;

        // CORS preflight is answered for any path before routing, with an empty body.
        if ("OPTIONS".equals(method)) {
            Response response = new Response(200, "text/plain", new byte[0]);
            response.headers.put("Access-Control-Allow-Origin", "*");
            response.headers.put("Access-Control-Allow-Headers", "*");
            response.headers.put("Access-Control-Allow-Methods", "GET, POST, OPTIONS");
            return response;
        }
        if ("GET".equals(method) && (path.equals("/") || path.equals("/health"))) {
            Map<String, Object> health = Json.object();
            health.put("status", "ok");
            health.put("service", "iptvnator-tv-shell-backend");
            return json(200, health);
        }
        // The URL is written as a JSON literal inside the script; Object.assign keeps any existing
        // config keys and sets only BACKEND_URL.
        if ("GET".equals(method) && path.equals("/config.js")) {
            String script = "window.__IPTVNATOR_CONFIG__ = Object.assign({}, window.__IPTVNATOR_CONFIG__, {"
                    + "\"BACKEND_URL\":" + Json.write(runtimeBackendUrl) + "});\n";
            return new Response(200, "application/javascript; charset=utf-8", script.getBytes(UTF8));
        }
        if ("POST".equals(method) && path.equals("/provider-targets")) {
            return registerProviderTarget(body);
        }
        // Nothing is reset here; the reply always reports reset as false.
        if ("POST".equals(method) && path.equals("/connectivity-guard/reset")) {
            Map<String, Object> reset = Json.object();
            reset.put("reset", Boolean.FALSE);
            return json(200, reset);
        }
        if ("GET".equals(method) && path.equals("/parse")) {
            return parse(query);
        }
        if ("GET".equals(method) && path.equals("/parse-xml")) {
            // XMLTV parsing is not available here.
            return json(501, error("EPG (XMLTV) is not available in the TV shell", 501));
        }
        if ("GET".equals(method) && path.equals("/xtream")) {
            return xtream(query);
        }
        if ("GET".equals(method) && path.equals("/stalker")) {
            return stalker(query);
        }
        // Unknown paths and known paths called with the wrong method both end here.
        return json(404, error("Not found", 404));
    }

    @SuppressWarnings("unchecked")
    private Response registerProviderTarget(String body) {
        String url = null;
        try {
            // A blank body is parsed as an empty object, and any parse failure leaves url null, so
            // both cases get the Missing url reply.
            Object parsed = Json.parse(body == null || body.trim().isEmpty() ? "{}" : body);
            if (parsed instanceof Map) url = Json.optString((Map<String, Object>) parsed, "url");
        } catch (RuntimeException ignored) {}
        if (url == null || url.trim().isEmpty()) {
            return json(400, error("Missing url", 400));
        }
        String href;
        try {
            href = normalizeHref(url.trim());
        } catch (IllegalArgumentException invalid) {
            return json(400, error("Provider URL is not valid", 400));
        }
        // The text before the first ':' is taken as the scheme and compared after lower-casing, so
        // HTTPS and https are both accepted.
        String scheme = href.substring(0, href.indexOf(':')).toLowerCase();
        if (!scheme.equals("http") && !scheme.equals("https")) {
            return json(400, error("Only http and https provider URLs are supported", 400));
        }
        // The id comes from the normalized URL, so spellings that normalize alike share one id.
        String targetId = sha256Hex(href);
        providerTargets.put(targetId, href);
        Map<String, Object> result = Json.object();
        result.put("targetId", targetId);
        return json(200, result);
    }

    /** Resolve targetId to its URL, or produce the error response. */
    private Object registeredTarget(Map<String, String> query) {
        // Returns either the URL string or a ready error Response; callers tell the two apart with
        // instanceof.
        String targetId = query.get("targetId");
        if (targetId == null) return json(400, error("Missing targetId", 400));
        String target = providerTargets.get(targetId);
        return target == null ? json(404, error("Provider target not found", 404)) : target;
    }

    private Response parse(Map<String, String> query) {
        Object resolved = registeredTarget(query);
        if (resolved instanceof Response) return (Response) resolved;
        String href = (String) resolved;
        String userAgent = query.get("userAgent");

        Map<String, String> headers = new LinkedHashMap<String, String>();
        // The caller's userAgent is the only header this route forwards.
        if (userAgent != null) headers.put("User-Agent", userAgent);

        String body;
        try {
            body = fetcher.get(href, headers, WebBackend.TIMEOUT_PLAYLIST_MS).body;
        } catch (ProviderException providerError) {
            Map<String, Object> upstream = Json.object();
            // An upstream HTTP error is mirrored; for example, a 404 from the provider becomes a
            // 404 reply with the provider's status text as message.
            if (providerError.hasHttpStatus()) {
                upstream.put("status", providerError.status);
                upstream.put("message", providerError.statusText);
                return json(providerError.status, upstream);
            }
            // A failure without an HTTP status becomes 500, with the error code appended to the
            // message and also sent as code when present.
            upstream.put("status", 500);
            upstream.put("message", providerError.code != null
                    ? "Error, something went wrong (" + providerError.code + ")"
                    : "Error, something went wrong");
            if (providerError.code != null) upstream.put("code", providerError.code);
            return json(500, upstream);
        }

        Utf8Sink out = new Utf8Sink();
        try {
            // The playlist is converted straight into the sink, and the Response streams those
            // blocks without joining them into one array.
            PlaylistBuilder.write(body, PlaylistBuilder.lastUrlSegment(href), href, userAgent, out);
        } catch (M3uParser.InvalidPlaylistException invalidPlaylist) {
            return json(500, error("Error, something went wrong", 500));
        } catch (RuntimeException unexpected) {
            // Keep internal parser details out of renderer-facing errors.
            System.err.println(DiagnosticRedactor.stackTrace(unexpected));
            return json(500, error("Error, something went wrong", 500));
        }
        return new Response(200, JSON_TYPE, out);
    }

    private Response xtream(Map<String, String> query) {
        Object resolved = registeredTarget(query);
        if (resolved instanceof Response) return (Response) resolved;

        String serverUrl = (String) resolved;
        String action = query.get("action");
        // Only the exact string true turns on connection-test mode.
        boolean connectionTest = "true".equals(query.get("connectionTest"));

        try {
            String server = PortalUrls.normalizeXtreamServerUrl(serverUrl);
            // Gateway-only keys are stripped, and everything else, including action, is sent to
            // the provider.
            Map<String, String> upstreamParams = proxyParams(query, "targetId", "connectionTest", "userAgent");
            Map<String, String> headers = new LinkedHashMap<String, String>();
            String userAgent = query.get("userAgent");
            if (userAgent != null) headers.put("User-Agent", userAgent);

            String url = PortalUrls.withQuery(PortalUrls.xtreamApiUrl(server), upstreamParams);
            // Connection tests use testConnection and other calls use get, both with the same
            // headers and timeout.
            HttpFetcher.Result result = connectionTest
                    ? fetcher.testConnection(url, headers, WebBackend.TIMEOUT_XTREAM_MS)
                    : fetcher.get(url, headers, WebBackend.TIMEOUT_XTREAM_MS);

            Map<String, Object> envelope = Json.object();
            // action is echoed from the client's query, not taken from the provider's reply.
            envelope.put("action", action);
            envelope.put("payload", payloadOf(result.body));
            return json(200, envelope);
        } catch (ProviderException providerError) {
            // In test mode, a failure is reported as a classification instead of an error body,
            // still with HTTP 200.
            if (connectionTest) {
                Map<String, Object> results = Json.object();
                results.put("connectionFailure", describeConnectionFailure(providerError));
                return json(200, results);
            }
            return json(200, providerError.toErrorBody());
        } catch (IllegalArgumentException malformedServer) {
            if (connectionTest) {
                Map<String, Object> results = Json.object();
                Map<String, Object> failure = Json.object();
                failure.put("kind", "unknown");
                failure.put("canTryHttp", Boolean.FALSE);
                results.put("connectionFailure", failure);
                return json(200, results);
            }
            return json(200, error("Bad Gateway", 502));
        }
    }

    private Response stalker(Map<String, String> query) {
        Object resolved = registeredTarget(query);
        if (resolved instanceof Response) return (Response) resolved;

        String portalUrl = (String) resolved;
        String macAddress = query.get("macAddress");
        String sessionToken = query.get("token");
        String serialNumber = query.get("serialNumber");
        String action = query.get("action");

        try {
            Map<String, String> upstreamParams = proxyParams(query,
                    "targetId", "macAddress", "token", "serialNumber", "skipConnectionGuard");
            // token is stripped along with the other gateway keys, and only a handshake puts it
            // back as a parameter; on other actions it is sent only in the Authorization header.
            if ("handshake".equals(upstreamParams.get("action")) && sessionToken != null) {
                upstreamParams.put("token", sessionToken);
            }

            // An empty MAC keeps null out of the cookie text. The headers are then copied, and the
            // Cookie header is removed when no MAC was given, so no cookie and no __cfduid is
            // sent.
            StalkerIdentity.RequestContext context = StalkerIdentity.build(
                    macAddress == null ? "" : macAddress, upstreamParams, sessionToken, serialNumber);
            Map<String, String> headers = new LinkedHashMap<String, String>(context.headers);
            if (macAddress == null) headers.remove("Cookie");

            String url = PortalUrls.buildStalkerRequestUrl(portalUrl, context.requestParams);
            // create_link gets a longer timeout than other Stalker calls.
            int timeout = "create_link".equals(upstreamParams.get("action"))
                    ? TIMEOUT_STALKER_CREATE_LINK_MS : TIMEOUT_STALKER_MS;
            HttpFetcher.Result result = fetcher.get(url, headers, timeout);

            Map<String, Object> envelope = Json.object();
            envelope.put("action", action);
            envelope.put("payload", payloadOf(result.body));
            return json(200, envelope);
        } catch (ProviderException providerError) {
            // Provider failures still return HTTP 200, with the failure described in the body.
            return json(200, providerError.toErrorBody());
        } catch (IllegalArgumentException malformedRequest) {
            // Malformed portal URL or parameters map to a generic 502 body.
            return json(200, error("Bad Gateway", 502));
        }
    }

    /** Classifies an upstream failure as http, tls, connection or unknown. */
    static Map<String, Object> describeConnectionFailure(ProviderException upstreamFailure) {
        Map<String, Object> result = Json.object();
        // With an HTTP status, the kind is http and canTryHttp is false.
        if (upstreamFailure.hasHttpStatus()) {
            result.put("kind", "http");
            result.put("status", upstreamFailure.status);
            result.put("canTryHttp", Boolean.FALSE);
            return result;
        }
        String code = upstreamFailure.code == null ? "" : upstreamFailure.code;
        if (code.isEmpty()) {
            result.put("kind", "unknown");
            result.put("canTryHttp", Boolean.FALSE);
            return result;
        }
        // The match is on a substring and is case-sensitive; for example, CERT_HAS_EXPIRED and
        // ERR_SSL_WRONG_VERSION_NUMBER are tls, and ECONNREFUSED is connection.
        boolean looksLikeTls = code.matches(".*(CERT|TLS|SSL|CRL).*")
                || code.equals("EPROTO")
                || code.equals("UNABLE_TO_VERIFY_LEAF_SIGNATURE");
        result.put("kind", looksLikeTls ? "tls" : "connection");
        // canTryHttp is true only for ECONNREFUSED or ERR_SSL_WRONG_VERSION_NUMBER when no initial
        // response was received; ERR_SSL_WRONG_VERSION_NUMBER therefore yields kind tls with
        // canTryHttp true.
        result.put("canTryHttp", !upstreamFailure.initialResponded
                && (code.equals("ECONNREFUSED") || code.equals("ERR_SSL_WRONG_VERSION_NUMBER")));
        return result;
    }

    /** Passes valid JSON through raw, without reparsing it, and keeps other
     *  bodies as strings. */
    static Object payloadOf(String body) {
        // A null body becomes an empty string payload.
        if (body == null) return "";
        String trimmed = body.trim();
        // A leading byte order mark is dropped before the shape check.
        if (trimmed.startsWith("\uFEFF")) trimmed = trimmed.substring(1).trim();
        // A non-JSON body (for example an HTML error page) is returned unchanged.
        if (trimmed.startsWith("{") || trimmed.startsWith("[") || trimmed.startsWith("\"")
                || trimmed.equals("null") || trimmed.equals("true") || trimmed.equals("false")
                || trimmed.matches("-?\\d.*")) {
            // Valid JSON is passed on in trimmed form; for example, a body of " [1,2] " followed
            // by a newline becomes Raw with [1,2].
            if (Json.validate(trimmed)) return new Json.Raw(trimmed);
            // Fall back to the parser when strict validation fails.
            try { return Json.parse(trimmed); } catch (RuntimeException ignored) {}
        }
        // Everything else, including JSON text that neither check accepts, is returned as the
        // original untrimmed body.
        return body;
    }

    /** Params forwarded upstream: everything except gateway-only keys. */
    static Map<String, String> proxyParams(Map<String, String> query, String... excluded) {
        // The query's insertion order is kept, and excluded keys are matched exactly by a linear
        // scan.
        Map<String, String> upstream = new LinkedHashMap<String, String>();
        for (Map.Entry<String, String> entry : query.entrySet()) {
            boolean skipped = false;
            for (String gatewayKey : excluded) {
                if (gatewayKey.equals(entry.getKey())) { skipped = true; break; }
            }
            if (!skipped) upstream.put(entry.getKey(), entry.getValue());
        }
        return upstream;
    }

    /** Param extraction: first value, trimmed, blanks dropped. */
    static Map<String, String> firstValues(Map<String, List<String>> rawQuery) {
        Map<String, String> params = new LinkedHashMap<String, String>();
        if (rawQuery == null) return params;
        for (Map.Entry<String, List<String>> entry : rawQuery.entrySet()) {
            List<String> values = entry.getValue();
            // Keys with no values or a null first value are skipped; for example, a:[" x ","y"]
            // and b:[" "] give only a=x.
            if (values == null || values.isEmpty() || values.get(0) == null) continue;
            String value = values.get(0).trim();
            if (!value.isEmpty()) params.put(entry.getKey(), value);
        }
        return params;
    }

    static String normalizeHref(String rawUrl) {
        // Spaces are escaped before the URL parser sees the value.
        URI parsed = PortalUrls.parse(rawUrl.replace(" ", "%20"));
        // An empty path becomes "/", so a URL with no path and the same URL with a trailing '/'
        // normalize to the same href and the same id.
        String pathname = parsed.getRawPath() == null || parsed.getRawPath().isEmpty() ? "/" : parsed.getRawPath();
        String search = parsed.getRawQuery() == null ? "" : "?" + parsed.getRawQuery();
        String hash = parsed.getRawFragment() == null ? "" : "#" + parsed.getRawFragment();
        // User info, if present, is put back right after "://", ahead of the rest of the origin.
        String userInfo = parsed.getRawUserInfo() != null ? parsed.getRawUserInfo() + "@" : "";
        String origin = PortalUrls.origin(parsed);
        int schemeEnd = origin.indexOf("://") + 3;
        return origin.substring(0, schemeEnd) + userInfo + origin.substring(schemeEnd)
                + pathname + search + hash;
    }

    /**
     * Produces 64 lowercase hex characters from the 32-byte digest; the & 0xF masks undo sign
     * extension of negative bytes.
     */
    static String sha256Hex(String input) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(input.getBytes(UTF8));
            StringBuilder hex = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                hex.append(Character.forDigit((b >> 4) & 0xF, 16));
                hex.append(Character.forDigit(b & 0xF, 16));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The status inside the body is independent of the HTTP status; xtream and stalker send a 502
     * body with HTTP 200.
     */
    static Map<String, Object> error(String message, int status) {
        Map<String, Object> envelope = Json.object();
        envelope.put("message", message);
        envelope.put("status", status);
        return envelope;
    }

    static Response json(int status, Object payload) {
        return new Response(status, JSON_TYPE, Json.writeUtf8(payload));
    }

    /**
     * A response to send: a status, a content type, and a body held either as
     * measured blocks ({@link #Response(int, String, Utf8Sink)}, the playlist
     * path) or as ready bytes.
     */
    public static final class Response {
        public final int status;
        public final String contentType;
        public final Map<String, String> headers = new LinkedHashMap<String, String>();
        private final Utf8Sink body;

        Response(int status, String contentType, Utf8Sink body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
            // Every response, including preflight and error replies, gets Cache-Control: no-store.
            this.headers.put("Cache-Control", "no-store");
        }

        /**
         * The array is wrapped by Utf8Sink.of, not copied, and null gives an empty body.
         */
        public Response(int status, String contentType, byte[] body) {
            this(status, contentType, Utf8Sink.of(body));
        }

        /** Total body bytes. */
        public long bodyLength() { return body.length(); }

        /** A fresh stream over the body. */
        public InputStream openBody() { return body.openStream(); }

        /** Joined body bytes. */
        public byte[] bodyBytes() { return body.toByteArray(); }

        /**
         * Joins the body blocks and decodes them as UTF-8.
         */
        public String bodyText() { return new String(bodyBytes(), UTF8); }
    }

    /**
     * Counts distinct ids, so registering a URL again does not raise it.
     */
    public int registeredTargetCount() { return providerTargets.size(); }

    /**
     * Used for hashing input, the config.js script and bodyText.
     */
    private static final Charset UTF8 = Charset.forName("UTF-8");
}
