/* HttpFetcher's rules against providers on 127.0.0.1: redirects, decoding, size cap, error codes. */
package org.solvitix.iptvnator.backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPOutputStream;

import org.junit.After;
import org.junit.Test;

import org.solvitix.iptvnator.Http;

/**
 * Two local upstreams on separate ports, so a redirect from a to b crosses origins.
 */
public class HttpFetcherTest {
    /**
     * A single fetcher serves every request in a test.
     */
    private final HttpFetcher fetcher = new HttpFetcher();
    private final Http.Upstream a;
    private final Http.Upstream b;

    /**
     * The upstreams are created in the constructor because binding them can throw IOException.
     */
    public HttpFetcherTest() throws IOException {
        a = new Http.Upstream();
        b = new Http.Upstream();
    }

    @After
    public void stop() {
        // Both upstreams are closed after every test, so their ports are freed.
        a.close();
        b.close();
    }

    /**
     * Expects the GET, with no extra headers and a 5000 ms timeout, to throw, and returns the
     * exception so its code can be checked. fail() throws, so the trailing null is never returned.
     */
    private ProviderException failure(String url) {
        try {
            fetcher.get(url, null, 5000);
        } catch (ProviderException expected) {
            return expected;
        }
        fail(url + " should fail");
        return null;
    }

    @Test
    public void aCrossOriginRedirectDropsCredentialHeaders() throws ProviderException {
        b.on("/end", 200, "done");
        // /start redirects with 302 to the relative /next on the same origin, then 307 to b's
        // absolute /end.
        a.on("/start", 302, "", "Location", "/next").on("/next", 307, "", "Location", b.base + "/end");
        String body = fetcher.get(a.base + "/start", HttpFetcher.headers("Authorization", "Bearer t",
                "Cookie", "mac=1", "SN", "S1", "X-Keep", "k"), 5000).body;
        assertEquals("done", body);
        // The same-origin hop still carried Authorization.
        assertEquals("Bearer t", a.lastHeaders.getFirst("Authorization"));
        // After the cross-origin hop, Authorization, Cookie and SN are gone, while the custom
        // X-Keep header survives. The default User-Agent is sent when the caller gives none.
        assertNull(b.lastHeaders.getFirst("Authorization"));
        assertNull(b.lastHeaders.getFirst("Cookie"));
        assertNull(b.lastHeaders.getFirst("SN"));
        assertEquals("k", b.lastHeaders.getFirst("X-Keep"));
        assertEquals(HttpFetcher.DEFAULT_USER_AGENT, b.lastHeaders.getFirst("User-Agent"));
    }

    @Test
    public void redirectsStopAtCyclesLimitsAndMissingLocations() {
        // /c1 and /c2 point at each other, and /none sends a 302 with no Location.
        a.on("/c1", 302, "", "Location", "/c2").on("/c2", 301, "", "Location", "/c1").on("/none", 302, "");
        assertEquals("ERR_REDIRECT_CYCLE", failure(a.base + "/c1").code);
        assertEquals("ERR_REDIRECT_LOCATION", failure(a.base + "/none").code);
        AtomicInteger requests = new AtomicInteger();
        // Each hop names a new URL, "/r?1", "/r?2" and so on, so the cycle check never fires and
        // only the hop limit stops the chain.
        a.on("/r", exchange -> {
            int hop = requests.incrementAndGet();
            exchange.getResponseHeaders().add("Location", "/r?" + hop);
            exchange.sendResponseHeaders(302, -1);
        });
        assertEquals("ERR_TOO_MANY_REDIRECTS", failure(a.base + "/r").code);
        // Six requests reach the server: the first and five followed redirects. The sixth redirect
        // answer raises the error.
        assertEquals(6, requests.get());
    }

    @Test
    public void bodiesAreDecompressedAndDecoded() throws IOException, ProviderException {
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(zipped)) {
            gzip.write("#EXTM3U ü".getBytes(StandardCharsets.UTF_8));
        }
        byte[] gz = zipped.toByteArray();
        a.on("/gz", 200, gz, "Content-Encoding", "gzip", "Content-Type", "audio/x-mpegurl");
        // Cutting the last 6 bytes leaves an incomplete gzip trailer, which surfaces as EIO
        // instead of a partial body.
        a.on("/cut", 200, Arrays.copyOf(gz, gz.length - 6), "Content-Encoding", "gzip");
        // The charset parameter is quoted and followed by another parameter, yet the body is still
        // decoded as ISO-8859-1.
        a.on("/latin", 200, "café".getBytes(StandardCharsets.ISO_8859_1), "Content-Type", "text/plain; charset=\"ISO-8859-1\"; x=y");
        HttpFetcher.Result result = fetcher.get(a.base + "/gz", null, 5000);
        assertEquals("#EXTM3U ü", result.body);
        // The content type is reported as the server sent it.
        assertEquals("audio/x-mpegurl", result.contentType);
        assertEquals("café", fetcher.get(a.base + "/latin", null, 5000).body);
        assertEquals("EIO", failure(a.base + "/cut").code);
    }

    @Test
    public void failuresCarryTheirCodes() throws IOException {
        a.on("/missing", 404, "no");
        // Only a Content-Length one byte over the cap is declared and no body is written, so the
        // limit is enforced from the declared length.
        a.on("/huge", exchange -> exchange.sendResponseHeaders(200, HttpFetcher.MAX_BODY_BYTES + 1));
        // The port is free, so connecting to it is refused.
        int closed = Http.freePort();
        a.on("/away", 302, "", "Location", "http://127.0.0.1:" + closed + "/");
        ProviderException missing = failure(a.base + "/missing");
        assertTrue(missing.hasHttpStatus());
        // A 404 keeps its status text, and its error body pairs that text with the status.
        assertEquals("Not Found", missing.statusText);
        assertEquals("{\"message\":\"Not Found\",\"status\":404}", Json.write(missing.toErrorBody()));
        assertEquals("ERR_RESPONSE_TOO_LARGE", failure(a.base + "/huge").code);
        ProviderException refused = failure("http://127.0.0.1:" + closed + "/");
        assertEquals("ECONNREFUSED", refused.code);
        // A direct refusal has had no response yet.
        assertFalse(refused.initialResponded);
        ProviderException afterRedirect = failure(a.base + "/away");
        assertEquals("ECONNREFUSED", afterRedirect.code);
        // When a redirect hop answered before the refusal, initialResponded is true.
        // BackendRulesTest shows that this makes the refusal count as a connection failure.
        assertTrue("a hop answered before the refusal", afterRedirect.initialResponded);
        // A non-http scheme and an unparsable URL are rejected with their own codes.
        assertEquals("ERR_INVALID_PROTOCOL", failure("ftp://127.0.0.1/x").code);
        assertEquals("ERR_INVALID_URL", failure("no url").code);
    }
}
