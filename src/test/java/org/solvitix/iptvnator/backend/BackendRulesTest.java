/* The rules the backend jobs rest on: DRM properties, redaction, portal URLs, the Stalker
 * identity, the site's pages and the connection-test classification. */
package org.solvitix.iptvnator.backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

/**
 * Each test calls the backend's helpers directly on in-memory input, with no server or network, so
 * a failure points at a single rule.
 */
public class BackendRulesTest {
    @Test
    public void kodiPropsBecomeTheDrmObject() {
        // The two license lines differ in the case of the #KODIPROP tag and end in CRLF. The
        // inputstream line lacks the inputstream.adaptive. prefix, so the expected object holds
        // only the two prefixed keys, with the prefix dropped, in file order.
        String raw = "#KODIPROP:inputstream.adaptive.license_type=com.widevine.alpha\r\n"
                + "#kodiprop:inputstream.adaptive.license_key=https://l/key?a=b\r\n"
                + "#KODIPROP:inputstream=inputstream.adaptive\r\n#EXTINF:-1,x\r\nhttp://s/1";
        // The license_key value keeps its query "?a=b", so only the first '=' on a line splits the
        // key from the value.
        assertEquals("{\"license_type\":\"com.widevine.alpha\",\"license_key\":\"https://l/key?a=b\"}",
                Json.write(KodiProp.extractDrmFromRaw(raw)));
        // A playlist with no inputstream.adaptive.* property gives null, not an empty object.
        assertNull(KodiProp.extractDrmFromRaw("#KODIPROP:inputstream=inputstream.adaptive\r\n#EXTINF:-1,x\r\nhttp://s/1"));
    }

    @Test
    public void redactionHidesSecretsAndKeepsTheRest() {
        // The input holds each kind of secret in turn: user info in a URL, username and password
        // query values, the Xtream /live/<user>/<pass>/ path segments, Authorization and Cookie
        // headers, Stalker sn, token and mac values, and a bare dash-separated MAC.
        String text = "GET http://user:secret@h/player_api.php?username=u1&password=p1&action=get_live_streams failed\n"
                + "stream http://h:8080/live/u1/p1/42.ts (ECONNRESET)\n"
                + "Authorization: Bearer tok1\nCookie: mac=00:1A:79:AA:BB:CC; stb_lang=en\n"
                + "portal.php?type=stb&action=get_profile&sn=SER1&token=T1&mac=00%3A1A device 00-1a-79-aa-bb-cc";
        // Only the secret values become ***, and names, paths, type/action and the error code
        // stay. "user:secret@" collapses to a single "***@". The whole header value is replaced,
        // "Bearer" included, and so is the whole cookie line.
        assertEquals("GET http://***@h/player_api.php?username=***&password=***&action=get_live_streams failed\n"
                + "stream http://h:8080/live/***/***/42.ts (ECONNRESET)\n"
                + "Authorization: ***\nCookie: ***\n"
                + "portal.php?type=stb&action=get_profile&sn=***&token=***&mac=*** device ***",
                DiagnosticRedactor.redact(text));
        assertNull(DiagnosticRedactor.redact(null));
        // The trace begins with the exception's type and message and lists its frames as "\tat
        // ...". This test's own frame is among them.
        String trace = DiagnosticRedactor.stackTrace(new IllegalStateException("boom"));
        assertTrue(trace.startsWith("java.lang.IllegalStateException: boom"));
        assertTrue(trace.contains("\tat org.solvitix.iptvnator.backend.BackendRulesTest"));
    }

    @Test
    public void portalUrlsAreNormalizedAndEncoded() {
        assertEquals("http://host/path", PortalUrls.normalizeXtreamServerUrl("  HTTP://Host:80/path/player_api.php/ "));
        // A non-default port such as 8443 is kept, and the trailing slash is dropped.
        assertEquals("https://h:8443", PortalUrls.normalizeXtreamServerUrl("https://h:8443/"));
        // Each of these throws: an empty string, a URL with user info, a non-http scheme and a URL
        // with no scheme.
        for (String bad : new String[] {"", "http://u:p@h", "ftp://h", "h/path"}) {
            assertThrows(bad, IllegalArgumentException.class, () -> PortalUrls.normalizeXtreamServerUrl(bad));
        }
        // A LinkedHashMap keeps insertion order, which the expected query string depends on.
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("type", "itv");
        // In this value a space becomes %20, é becomes its UTF-8 bytes %C3%A9 and & becomes %26,
        // while ':' and '/' stay literal. The parentheses in "note" also stay literal.
        params.put("cmd", "ffrt http://s/1 é&x");
        params.put("note", "a b(c)&d");
        // The host is lowercased, the portal URL's own query "x=1" and fragment "#f" are dropped,
        // and the params follow in order. JsHttpRequest=1-xml is always appended last.
        assertEquals("http://h:8080/portal.php?type=itv&cmd=ffrt%20http://s/1%20%C3%A9%26x&note=a%20b(c)%26d"
                + "&JsHttpRequest=1-xml", PortalUrls.buildStalkerRequestUrl("http://H:8080/portal.php?x=1#f", params));
        // With no params and no path, the path becomes "/" and JsHttpRequest is the only query
        // entry.
        assertEquals("http://h/?JsHttpRequest=1-xml", PortalUrls.buildStalkerRequestUrl("http://h", new HashMap<>()));
        // withQuery appends to an existing query with '&' and encodes the space in "x y" as %20.
        assertEquals("http://h/p?a=1&b=x%20y", PortalUrls.withQuery("http://h/p?a=1", Map.of("b", "x y")));
        // normalizeHref keeps the case of the user info, lowercases the host, drops :80 and
        // encodes the path space as %20. The query and fragment are kept.
        assertEquals("http://User:P@host/a%20b?x=1#f", WebBackend.normalizeHref("http://User:P@Host:80/a b?x=1#f"));
    }

    @Test
    public void stalkerIdentityFollowsTheSerial() {
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("type", "itv");
        params.put("sn", "S");
        // The caller passes its own sn, an empty token and a serial padded with spaces, for a
        // type=itv request with no action. The result drops sn and sets neither an SN nor an
        // Authorization header.
        StalkerIdentity.RequestContext legacy = StalkerIdentity.build("00:1A", params, "", " bedacd4569baf ");
        assertFalse(legacy.requestParams.containsKey("sn"));
        assertFalse(legacy.headers.containsKey("SN"));
        assertFalse(legacy.headers.containsKey("Authorization"));
        // The cookie takes the MAC from the first argument as given, followed by fixed stb_lang
        // and timezone values.
        assertEquals("mac=00:1A; stb_lang=en_US@rg=dezzzz; timezone=Europe/Berlin", legacy.cookieString);
        assertEquals("abcde030245495acd6ebfc1000000000", StalkerIdentity.buildSerialCfduid("AB-CD"));
        // A 34-character hex serial is cut to its first 32 characters and lowercased, so the
        // result is always 32 lowercase hex characters.
        assertEquals("0123456789abcdef0123456789abcdef", StalkerIdentity.buildSerialCfduid("0123456789ABCDEF0123456789ABCDEF99"));
        // The same map is reused, so it still carries the caller's sn "S" while it turns into a
        // get_profile request with a non-JSON metrics value.
        params.put("action", "get_profile");
        params.put("type", "stb");
        params.put("metrics", "not json");
        // For get_profile, sn becomes the serial argument "X1" rather than the caller's "S".
        // Metrics passes through unchanged although it is not JSON, and token "t" yields "Bearer
        // t".
        StalkerIdentity.RequestContext profile = StalkerIdentity.build("m", params, "t", "X1");
        assertEquals("X1", profile.requestParams.get("sn"));
        assertEquals("not json", profile.requestParams.get("metrics"));
        assertEquals("Bearer t", profile.headers.get("Authorization"));
    }

    @Test
    public void siteRewritesIndexAndGuardsPaths() throws IOException {
        // The loader is backed by this map and returns null for an absent path, which the site
        // answers with 404. Assets sit under "www/", so "secret.txt" lies outside the served root.
        Map<String, String> files = new HashMap<String, String>();
        files.put("www/index.html", "<html><HEAD lang=\"en\"><script src=\"app.js\"></script></HEAD></html>");
        files.put("www/img/logo.png", "png");
        files.put("secret.txt", "no");
        // "/api" prefixes the injected config.js path, and 1280 is the layout width that the
        // viewport meta reports.
        ShellSite site = new ShellSite(path -> files.containsKey(path)
                ? files.get(path).getBytes(StandardCharsets.UTF_8) : null, "/api", 1280);
        // A screen width of 960 against a layout width of 1280 gives 960 / 1280 = 0.75, written as
        // 0.7500 for all three scales.
        site.setScreenWidth(960);
        String index = new String(site.serve("/").body, StandardCharsets.UTF_8);
        // The viewport meta and then the config.js script are inserted right after the opening
        // head tag, whatever its case or attributes, and before the page's own scripts.
        assertEquals("<html><HEAD lang=\"en\"><meta name=\"viewport\" content=\"width=1280, initial-scale=0.7500, "
                + "minimum-scale=0.7500, maximum-scale=0.7500, user-scalable=no\"><script src=\"/api/config.js\"></script>"
                + "<script src=\"app.js\"></script></HEAD></html>", index);
        // An asset takes its content type from its extension and is served with no-cache.
        ShellSite.Resource logo = site.serve("/img/logo.png");
        assertEquals("image/png", logo.contentType);
        assertEquals("no-cache", logo.cacheControl);
        // A path with no extension and no file, such as a page route, still answers 200.
        assertEquals(200, site.serve("/settings/player").status);
        // The loader holds secret.txt, yet a path that climbs out with ".." answers 404.
        assertEquals(404, site.serve("/../secret.txt").status);
        // A missing file with an extension answers 404 and does not fall back the way a route
        // does.
        assertEquals(404, site.serve("/img/missing.png").status);
        files.remove("www/index.html");
        // With no index.html, even "/" answers 404.
        assertEquals(404, site.serve("/").status);
    }

    @Test
    public void connectionFailuresAreClassified() {
        ProviderException expired = new ProviderException("certificate expired", "CERT_HAS_EXPIRED");
        // An expired certificate counts as a TLS failure that plain HTTP would not help.
        assertEquals("{\"kind\":\"tls\",\"canTryHttp\":false}", Json.write(WebBackend.describeConnectionFailure(expired)));
        ProviderException plainHttp = new ProviderException("wrong version", "ERR_SSL_WRONG_VERSION_NUMBER");
        // Of these codes, only the wrong-version TLS code sets canTryHttp.
        assertEquals("{\"kind\":\"tls\",\"canTryHttp\":true}", Json.write(WebBackend.describeConnectionFailure(plainHttp)));
        ProviderException refusedLater = new ProviderException("refused", "ECONNREFUSED");
        // A refusal after a first response has been received is classed as a connection failure.
        refusedLater.initialResponded = true;
        assertEquals("{\"kind\":\"connection\",\"canTryHttp\":false}",
                Json.write(WebBackend.describeConnectionFailure(refusedLater)));
        assertEquals("{\"kind\":\"unknown\",\"canTryHttp\":false}",
                Json.write(WebBackend.describeConnectionFailure(new ProviderException("?", (String) null))));
        // Text that is JSON after a BOM and whitespace becomes Json.Raw, so it is written
        // unquoted. HTML and text that merely begins with digits stay plain strings.
        assertTrue(WebBackend.payloadOf("\uFEFF {\"a\":1}") instanceof Json.Raw);
        assertEquals("<html>error</html>", WebBackend.payloadOf("<html>error</html>"));
        assertEquals("123 rows", WebBackend.payloadOf("123 rows"));
    }
}
