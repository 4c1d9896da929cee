/*
 * Performs HTTP(S) GET requests for provider URLs and returns the status, the decoded text body
 * and the content type, turning every failure into a ProviderException that carries a short error
 * code. get calls fetch, which makes one request per loop hop. Each hop opens the connection and
 * sets the headers, and redirects are followed by hand up to five times, with credential headers
 * removed when the origin changes. The body is read through readAll, and compressed bodies are
 * first wrapped in EncodedBody so their raw bytes are bounded and checked. Network IOExceptions go
 * through mapNetworkError and codeOf, and a RequestProgress shared by all hops records whether any
 * server answered.
 */
package org.solvitix.iptvnator.backend;

import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.NoRouteToHostException;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;

public class HttpFetcher {
    public static final String DEFAULT_USER_AGENT = "VLC/3.0.18 LibVLC/3.0.18";
    private static final int MAX_REDIRECTS = 5;
    private static final Charset UTF8 = Charset.forName("UTF-8");
    /**
     * The body cap is the smaller of 64 MiB and one eighth of the maximum heap; with a 256 MiB
     * heap it is 32 MiB. readAll applies it to decoded bytes and EncodedBody applies it to raw
     * bytes.
     */
    static final long MAX_BODY_BYTES =
            Math.min(64L * 1024 * 1024, Runtime.getRuntime().maxMemory() / 8);

    // Drops credential-bearing headers when a redirect leaves the original origin.
    static Map<String, String> headersForRedirect(Map<String, String> headers,
                                                   URL source,
                                                   URL target) {
        // A same-origin redirect gets back the caller's map itself, not a copy, and a null map
        // stays null.
        if (headers == null || sameOrigin(source, target)) return headers;
        Map<String, String> sanitized = new LinkedHashMap<>();
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            // Names are lower-cased with the ROOT locale, so "Cookie" and "COOKIE" are both
            // dropped. Kept entries keep their original spelling and order through the
            // LinkedHashMap.
            String name = entry.getKey().toLowerCase(Locale.ROOT);
            if (name.equals("authorization") || name.equals("cookie")
                    || name.equals("proxy-authorization") || name.equals("sn")
                    || name.equals("host")) continue;
            sanitized.put(entry.getKey(), entry.getValue());
        }
        return sanitized;
    }

    static boolean sameOrigin(URL source, URL target) {
        int sourcePort = source.getPort() == -1 ? source.getDefaultPort() : source.getPort();
        int targetPort = target.getPort() == -1 ? target.getDefaultPort() : target.getPort();
        return source.getProtocol().equalsIgnoreCase(target.getProtocol())
                && source.getHost().equalsIgnoreCase(target.getHost())
                && sourcePort == targetPort;
    }

    /**
     * Built only for 2xx responses, after the body has been decoded with the charset from the
     * content type.
     */
    public static final class Result {
        public final int status;
        public final String body;
        public final String contentType;
        Result(int status, String body, String contentType) {
            this.status = status; this.body = body; this.contentType = contentType;
        }
    }

    /**
     * Any ProviderException from fetch is marked initialResponded if some hop received a status,
     * even if a later hop failed. The |= keeps a true value the exception already had.
     */
    public Result get(String rawUrl, Map<String,String> headers, int timeoutMs)
            throws ProviderException {
        RequestProgress progress = new RequestProgress();
        try {
            return fetch(rawUrl, headers, timeoutMs, progress);
        } catch (ProviderException exception) {
            exception.initialResponded |= progress.initialResponded;
            throw exception;
        }
    }

    /**
     * Performs the full GET, including reading the body, exactly as get does.
     */
    public Result testConnection(String rawUrl, Map<String,String> headers, int timeoutMs)
            throws ProviderException {
        return get(rawUrl, headers, timeoutMs);
    }

    private Result fetch(String initialUrl, Map<String,String> headers, int timeoutMs,
                         RequestProgress progress)
            throws ProviderException {
        String urlString = initialUrl;
        // URLs are compared as exact strings, so a redirect back to any URL already requested
        // fails with ERR_REDIRECT_CYCLE before connecting, even within the hop limit.
        Set<String> seenUrls = new HashSet<>();
        // hop counts requests. Because the redirect check rejects at hop 5, hops 0 to 4 may
        // redirect, which allows five redirects and six requests at most.
        for (int hop = 0; ; hop++) {
            if (!seenUrls.add(urlString)) {
                throw new ProviderException("Redirect cycle detected", "ERR_REDIRECT_CYCLE");
            }
            HttpURLConnection connection;
            try {
                URL url = new URL(urlString);
                String protocol = url.getProtocol().toLowerCase();
                if (!protocol.equals("http") && !protocol.equals("https")) {
                    throw new ProviderException("Only http and https provider URLs are supported",
                            "ERR_INVALID_PROTOCOL");
                }
                connection = (HttpURLConnection) url.openConnection();
            } catch (MalformedURLException e) {
                throw new ProviderException("Invalid URL", "ERR_INVALID_URL");
            } catch (IOException e) {
                throw mapNetworkError(e);
            }
            try {
                // Redirects are handled by this loop so that every hop passes the cycle check and
                // the hop limit, and gets headers sanitized for its origin.
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(timeoutMs);
                connection.setReadTimeout(timeoutMs);
                try {
                    connection.setRequestMethod("GET");
                } catch (ProtocolException e) {
                    throw new ProviderException("GET not supported", "EPROTO");
                }
                // These defaults are set before the caller's headers, and setRequestProperty
                // replaces an existing value, so callers can override Accept and Accept-Encoding.
                connection.setRequestProperty("Accept-Encoding", "gzip, deflate");
                connection.setRequestProperty("Accept", "*/*");
                boolean overridesUserAgent = false;
                if (headers != null) {
                    for (Map.Entry<String,String> h : headers.entrySet()) {
                        connection.setRequestProperty(h.getKey(), h.getValue());
                        // The match ignores case, so a caller key in any spelling suppresses the
                        // default user agent.
                        if (h.getKey().equalsIgnoreCase("User-Agent")) overridesUserAgent = true;
                    }
                }
                if (!overridesUserAgent) {
                    connection.setRequestProperty("User-Agent", DEFAULT_USER_AGENT);
                }
                int status;
                try {
                    status = connection.getResponseCode();
                    // Any valid status counts, including a redirect, and the flag is never reset
                    // on later hops.
                    if (status >= 100 && status <= 599) progress.initialResponded = true;
                } catch (IOException e) {
                    throw mapNetworkError(e);
                }
                if (status == 301 || status == 302 || status == 303 || status == 307
                        || status == 308) {
                    String location = connection.getHeaderField("Location");
                    if (location == null || location.isEmpty()) {
                        throw new ProviderException("Redirect response did not include a location",
                                "ERR_REDIRECT_LOCATION");
                    }
                    // The limit is checked only after Location has been validated, so a missing
                    // Location is reported first.
                    if (hop >= MAX_REDIRECTS) {
                        throw new ProviderException("Too many redirects",
                                "ERR_TOO_MANY_REDIRECTS");
                    }
                    try {
                        URL currentUrl = new URL(urlString);
                        URL nextUrl = new URL(currentUrl, location);
                        headers = headersForRedirect(headers, currentUrl, nextUrl);
                        urlString = nextUrl.toString();
                    } catch (MalformedURLException e) {
                        throw new ProviderException("Redirect location is not a valid URL",
                                "ERR_REDIRECT_LOCATION");
                    }
                    // The outer finally disconnects this connection before the next hop starts.
                    continue;
                }
                String message = null;
                // 1xx responses and 3xx codes without redirect handling, such as 304, are errors
                // too. When the server sends no reason phrase, the message falls back to text such
                // as "HTTP 404".
                if (status < 200 || status >= 300) {
                    try { message = connection.getResponseMessage(); }
                    catch (IOException ignored) {}
                    throw new ProviderException(status,
                            message == null || message.isEmpty() ? "HTTP " + status : message);
                }
                String contentType = connection.getContentType();
                // The value is -1 when the length is unknown, so only a declared length above the
                // cap is rejected before reading.
                long contentLength = connection.getContentLengthLong();
                if (contentLength > MAX_BODY_BYTES) {
                    throw tooLarge();
                }
                InputStream input;
                try { input = connection.getInputStream(); }
                catch (IOException e) { throw mapNetworkError(e); }
                String encoding = connection.getContentEncoding();
                encoding = encoding == null ? "" : encoding.toLowerCase(Locale.ROOT);
                // Matching uses contains, so "x-gzip" also counts as gzip, and gzip wins when both
                // encodings are named.
                boolean gzip = encoding.contains("gzip");
                boolean encoded = gzip || encoding.contains("deflate");
                EncodedBody encodedBody = null;
                try {
                    try {
                        // EncodedBody sits between the raw stream and the decompressor, so it
                        // counts compressed bytes against the declared length.
                        if (encoded) encodedBody = new EncodedBody(input, contentLength);
                        InputStream bodyInput = encodedBody != null
                                ? (gzip ? new GZIPInputStream(encodedBody)
                                        : new InflaterInputStream(encodedBody))
                                : input;
                        // The declared length refers to the compressed bytes, so it is only
                        // checked here for unencoded bodies.
                        byte[] bytes = readAll(bodyInput,
                                encoded ? -1L : contentLength, MAX_BODY_BYTES);
                        // Confirms that the raw stream was consumed fully. It also rethrows a read
                        // error that EncodedBody recorded even when the decompressor never
                        // reported it.
                        if (encodedBody != null) encodedBody.requireComplete();
                        return new Result(status, new String(bytes, charsetOf(contentType)), contentType);
                    } catch (TooLargeException e) {
                        // This catch precedes the general IOException catch because
                        // TooLargeException is a subclass; the order yields ERR_RESPONSE_TOO_LARGE
                        // rather than a network code.
                        throw tooLarge();
                    } catch (IOException e) {
                        throw mapNetworkError(e);
                    }
                } finally {
                    // Close errors are ignored so they cannot replace the result or the exception
                    // already in flight.
                    try { input.close(); } catch (IOException ignored) {}
                }
            } finally {
                // Runs on every path, including the continue that follows a redirect.
                connection.disconnect();
            }
        }
    }

    /**
     * Takes the first "charset=" found, ignoring case, and stops at ';'. For `text/plain;
     * charset="ISO-8859-1"; x=y` it returns ISO-8859-1. Unknown or illegal names make forName
     * throw, and the method then falls back to UTF-8.
     */
    private static Charset charsetOf(String contentType) {
        if (contentType != null) {
            int idx = contentType.toLowerCase().indexOf("charset=");
            if (idx >= 0) {
                String cs = contentType.substring(idx + 8).trim();
                int semi = cs.indexOf(';');
                if (semi >= 0) cs = cs.substring(0, semi).trim();
                cs = cs.replace("\"", "");
                try { return Charset.forName(cs); } catch (RuntimeException ignored) {}
            }
        }
        return UTF8;
    }

    // Counts the raw (compressed) bytes and remembers failures so truncation can be detected.
    private static final class EncodedBody extends FilterInputStream {
        /**
         * Holds -1 when the response declared no length.
         */
        private final long declared;
        private final byte[] singleByte = new byte[1];
        private long count;
        private boolean eof;
        private IOException failure;

        EncodedBody(InputStream input, long declared) {
            super(input);
            this.declared = declared;
        }

        @Override
        public int read() throws IOException {
            // Goes through the bulk read so that counting and failure recording apply, and masks
            // the byte to the range 0 to 255.
            return read(singleByte, 0, 1) == -1 ? -1 : singleByte[0] & 0xff;
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            try {
                int read = super.read(buffer, offset, length);
                if (read == -1) eof = true;
                else count += read;
                // The check runs on raw bytes, so an oversized compressed stream stops even before
                // its decompressed output reaches the cap. The throw is inside the try, so it is
                // also recorded as the failure.
                if (count > MAX_BODY_BYTES) throw new TooLargeException();
                return read;
            } catch (IOException exception) {
                failure = exception;
                throw exception;
            }
        }

        @Override
        public int available() {
            // Returns 1 while more raw bytes may follow, and 0 at end of stream or once exactly
            // the declared count has been read.
            return eof || count == declared ? 0 : 1;
        }

        void requireComplete() throws IOException {
            if (failure != null) throw failure;
            // With a declared length the raw count must match exactly; declared 1000 with 900 read
            // means the body was truncated. Without a declared length, one more byte is probed,
            // and leftover data after decompression fails.
            if ((declared >= 0 && count != declared) || (declared < 0 && !eof && read() != -1)) {
                throw new IOException("Incomplete provider response");
            }
        }
    }

    static ProviderException tooLarge() {
        return new ProviderException("Provider response is too large for this device",
                "ERR_RESPONSE_TOO_LARGE");
    }

    /**
     * A negative limit means the length is unknown. A non-negative limit must be matched exactly,
     * so for example a limit of 0 requires an empty stream.
     */
    static byte[] readAll(InputStream in, long limit, long maxBytes) throws IOException {
        if (limit > maxBytes) {
            throw new TooLargeException();
        }
        long count = 0;
        // The int cast holds because limit has already been checked to be at most maxBytes.
        ByteArrayOutputStream out = new ByteArrayOutputStream(limit > 0 ? (int) limit : 65536);
        byte[] chunk = new byte[16384];
        for (int n; (n = in.read(chunk)) != -1; ) {
            count += n;
            // The check runs before writing, so the buffer never holds more than maxBytes.
            if (count > maxBytes) {
                throw new TooLargeException();
            }
            out.write(chunk, 0, n);
        }
        if (limit >= 0L && count != limit) {
            throw new IOException("Incomplete provider response");
        }
        return out.toByteArray();
    }

    /**
     * Extends IOException so it can leave stream read methods; fetch catches it ahead of other
     * IOExceptions.
     */
    static final class TooLargeException extends IOException {
        private static final long serialVersionUID = 1L;
        TooLargeException() { super("Response too large"); }
    }

    /**
     * A mutable flag shared by all redirect hops of one get call.
     */
    private static final class RequestProgress {
        boolean initialResponded;
    }

    /**
     * Returns true only when every throwable in the cause chain is an SSLException with
     * wrong-version wording and no certificate wording. A suppressed exception, a non-SSL cause, a
     * repeated throwable or a chain longer than 64 yields false. For example, "Unrecognized SSL
     * message, plaintext connection?" with no cause gives true.
     */
    private static boolean isWrongVersion(SSLException exception) {
        Set<Throwable> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        for (Throwable current = exception; current != null; current = current.getCause()) {
            if (!seen.add(current) || seen.size() > 64) return false;
            if (current.getSuppressed().length != 0) return false;
            if (!(current instanceof SSLException) || current instanceof SSLPeerUnverifiedException) {
                return false;
            }
            String message = current.getMessage() == null ? "" : current.getMessage().toLowerCase(Locale.ROOT);
            if (message.contains("certificate") || message.contains("certpath")
                    || message.contains("pkix") || message.contains("trust anchor")
                    || message.contains("subject alternative") || message.contains("hostname mismatch")) {
                return false;
            }
            // Underscores become spaces so that "WRONG_VERSION_NUMBER" also matches.
            boolean wrongVersion = message.replace('_', ' ').contains("wrong version number")
                    || message.contains("unsupported or unrecognized ssl message")
                    || message.contains("unrecognized ssl message, plaintext connection");
            if (!wrongVersion) return false;
        }
        return true;
    }

    /**
     * Same chain walk as isWrongVersion. ErrnoException is matched by class name, which avoids
     * referencing that class directly.
     */
    private static boolean isConnectionRefused(ConnectException exception) {
        Set<Throwable> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        for (Throwable current = exception; current != null; current = current.getCause()) {
            if (!seen.add(current) || seen.size() > 64 || current.getSuppressed().length != 0) return false;
            boolean connectionFailure = current instanceof ConnectException
                    || current.getClass().getName().equals("android.system.ErrnoException");
            if (!connectionFailure) return false;
            String message = current.getMessage() == null ? "" : current.getMessage().toLowerCase(Locale.ROOT);
            boolean failureCode = message.contains("unreachable")
                    || message.contains("enetunreach")
                    || message.contains("ehostunreach")
                    || message.contains("econnreset")
                    || message.contains("etimedout")
                    || message.contains("timed out");
            // Unreachable, reset and timeout wording is excluded first, so "connect timed out"
            // never counts as a refusal.
            if (failureCode) return false;
            // The word boundaries require whole words; a message such as "failed to connect
            // (ECONNREFUSED (Connection refused))" matches once lower-cased.
            boolean refusal = message.matches("(?s).*\\b(econnrefused|connection refused)\\b.*");
            if (!refusal) return false;
        }
        return true;
    }

    /**
     * Order matters: specific types are tested first, and wrong-version is checked before
     * SSLHandshakeException, which is itself an SSLException. A ConnectException that is not a
     * confirmed refusal falls through to the message checks for reset or unreachable, and then to
     * EIO.
     */
    static String codeOf(IOException error) {
        if (error instanceof UnknownHostException) return "ENOTFOUND";
        if (error instanceof ConnectException
                && isConnectionRefused((ConnectException) error)) return "ECONNREFUSED";
        if (error instanceof NoRouteToHostException) return "EHOSTUNREACH";
        if (error instanceof SocketTimeoutException) return "ETIMEDOUT";
        if (error instanceof SSLPeerUnverifiedException) return "ERR_TLS_CERT_ALTNAME_INVALID";
        if (error instanceof SSLException && isWrongVersion((SSLException) error)) {
            return "ERR_SSL_WRONG_VERSION_NUMBER";
        }
        if (error instanceof SSLHandshakeException) return "UNABLE_TO_VERIFY_LEAF_SIGNATURE";
        if (error instanceof SSLException) return "EPROTO";
        String message = error.getMessage() == null ? "" : error.getMessage().toLowerCase();
        if (message.contains("reset")) return "ECONNRESET";
        if (message.contains("unreachable")) return "ENETUNREACH";
        return "EIO";
    }

    static ProviderException mapNetworkError(IOException error) {
        // Uses the class's simple name when the exception has no message.
        String message = error.getMessage() != null ? error.getMessage() : error.getClass().getSimpleName();
        return new ProviderException(message, codeOf(error));
    }

    /**
     * Reads the arguments as key, value pairs, and a trailing unpaired key is ignored. A repeated
     * key takes the later value but keeps its first position.
     */
    public static Map<String,String> headers(String... kv) {
        Map<String,String> m = new LinkedHashMap<>();
        for (int i = 0; i + 1 < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
        return m;
    }
}
