/* The backend and the site over real HTTP through the server that ShellApp starts (J2-J7). */
package org.solvitix.iptvnator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.solvitix.iptvnator.Http.call;
import static org.solvitix.iptvnator.Http.get;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import org.solvitix.iptvnator.backend.Json;
import org.solvitix.iptvnator.server.SolviTixServer;

/**
 * Runs under Robolectric with the listed shadow classes. Each test takes the application's server
 * from ensureServer and opens a fresh Upstream provider on loopback.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowWebViewFeature.class, ShadowWebViewCompat.class, ShadowFileChooserParams.class})
public class ServerTest {
    // Two entries. The #KODIPROP line sits between the first URL and the second #EXTINF, and
    // parseImportsTheRegisteredPlaylist expects the DRM on the second item, not the first.
    private static final String PLAYLIST = "#EXTM3U\n#EXTINF:-1 group-title=\"News\",One\nhttp://a/1\n"
            + "#KODIPROP:inputstream.adaptive.license_type=clearkey\n#EXTINF:-1,Two\nhttp://a/2\n";
    private SolviTixServer server;
    private String api;
    private Http.Upstream upstream;

    @Before
    public void start() throws IOException {
        // ensureServer hands back the server that is already alive on the saved port, so every
        // test in the class can reach the same running server.
        server = ((ShellApp) RuntimeEnvironment.getApplication()).ensureServer();
        api = server.baseUrl() + "api";
        upstream = new Http.Upstream();
    }

    @After
    public void stop() {
        // Only the upstream is closed; the app's server stays up for later tests.
        upstream.close();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> json(Http.Reply reply) {
        return (Map<String, Object>) Json.parse(reply.body);
    }

    private String register(String url) throws IOException {
        // Json.write quotes the URL, so its characters cannot break the request body. The returned
        // targetId is what later calls pass instead of the URL.
        return (String) json(call("POST", api + "/provider-targets", "{\"url\":" + Json.write(url) + "}")).get("targetId");
    }

    @Test
    public void siteServesTheFrontendFromTheAssets() throws IOException {
        // The width set on the server shows up in the next index.html, because the page is built
        // on each request.
        server.setLayoutWidth(1600);
        Http.Reply index = get(server.baseUrl());
        assertEquals("no-store", index.connection.getHeaderField("Cache-Control"));
        assertTrue(index.body.contains("content=\"width=1600"));
        assertTrue(index.body.contains("<script src=\"/api/config.js\"></script>"));
        // The config script is injected right after the head tag, so it must appear before app.js.
        assertTrue(index.body.indexOf("/api/config.js") < index.body.indexOf("app.js"));
        Http.Reply script = get(server.baseUrl() + "app.js");
        assertEquals("application/javascript; charset=utf-8", script.connection.getContentType());
        assertTrue(script.body.contains("window.__solviTix"));
        // A path with no file extension is an app route and gets the same index page. A missing
        // file that has an extension is a 404.
        assertEquals(index.body, get(server.baseUrl() + "playlists/42").body);
        assertEquals(404, get(server.baseUrl() + "missing.css").status);
    }

    @Test
    public void backendBasics() throws IOException {
        assertEquals("ok", json(get(api + "/health")).get("status"));
        assertTrue(get(api + "/config.js").body.contains("{\"BACKEND_URL\":\"/api\"}"));
        // The returned target id is 64 characters long.
        assertEquals(64, register("http://example.invalid/list.m3u").length());
        Http.Reply missing = call("POST", api + "/provider-targets", "{}");
        assertEquals(400, missing.status);
        assertEquals("Missing url", json(missing).get("message"));
        assertEquals(400, call("POST", api + "/provider-targets", "{\"url\":\"ftp://host/x\"}").status);
        assertEquals(Boolean.FALSE, json(call("POST", api + "/connectivity-guard/reset", null)).get("reset"));
        // A preflight to an API path answers with a wildcard CORS origin.
        Http.Reply options = call("OPTIONS", api + "/parse", null);
        assertEquals("*", options.connection.getHeaderField("Access-Control-Allow-Origin"));
        assertEquals(404, get(api + "/nothing").status);
        // Sent raw, so the Content-Length header goes out as written and no body follows. 16385 is
        // one byte past 16 KiB, and the header alone is answered with 413.
        String tooLarge = Http.raw(server.port(), "POST /api/provider-targets HTTP/1.1\r\nHost: x\r\n"
                + "Content-Length: 16385\r\n\r\n");
        assertTrue(tooLarge, tooLarge.startsWith("HTTP/1.1 413"));
        // A non-numeric Content-Length is answered with 400.
        String badLength = Http.raw(server.port(), "POST /api/provider-targets HTTP/1.1\r\nHost: x\r\n"
                + "Content-Length: ten\r\n\r\n");
        assertTrue(badLength, badLength.startsWith("HTTP/1.1 400"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void parseImportsTheRegisteredPlaylist() throws IOException {
        upstream.on("/list.m3u", 200, PLAYLIST);
        // The userAgent query parameter is forwarded as the User-Agent header of the upstream
        // request and echoed in the record.
        Http.Reply reply = get(api + "/parse?targetId=" + register(upstream.base + "/list.m3u") + "&userAgent=Box/1");
        assertEquals(200, reply.status);
        Map<String, Object> record = json(reply);
        assertEquals("Box/1", upstream.lastHeaders.getFirst("User-Agent"));
        assertEquals("list.m3u", record.get("title"));
        // The count is compared with 2L because Json.parse reads small integers as Long.
        assertEquals(2L, record.get("count"));
        assertEquals("Box/1", record.get("userAgent"));
        List<Map<String, Object>> items = (List<Map<String, Object>>) ((Map<String, Object>) record.get("playlist")).get("items");
        assertEquals("One", items.get(0).get("name"));
        assertNull(items.get(0).get("drm"));
        assertEquals("clearkey", ((Map<String, Object>) items.get(1).get("drm")).get("license_type"));
    }

    @Test
    public void parseReportsUpstreamAndPlaylistFailures() throws IOException {
        upstream.on("/gone.m3u", 404, "").on("/page.html", 200, "<html></html>");
        Http.Reply gone = get(api + "/parse?targetId=" + register(upstream.base + "/gone.m3u"));
        assertEquals(404, gone.status);
        assertEquals("Not Found", json(gone).get("message"));
        // freePort gives a port with no listener, so the fetch is refused. That maps to a 500
        // carrying code ECONNREFUSED rather than an upstream status.
        Http.Reply refused = get(api + "/parse?targetId=" + register("http://127.0.0.1:" + Http.freePort() + "/x.m3u"));
        assertEquals(500, refused.status);
        assertEquals("ECONNREFUSED", json(refused).get("code"));
        // The HTML page downloads fine but is no playlist, which gives a generic 500 message.
        Http.Reply invalid = get(api + "/parse?targetId=" + register(upstream.base + "/page.html"));
        assertEquals(500, invalid.status);
        assertEquals("Error, something went wrong", json(invalid).get("message"));
        // A request with no targetId is a 400, and one with an unregistered targetId is a 404.
        assertEquals(400, get(api + "/parse").status);
        assertEquals(404, get(api + "/parse?targetId=unknown").status);
    }

    @Test
    public void parseXmlIsNotImplemented() throws IOException {
        assertEquals(501, get(api + "/parse-xml?url=http://a/epg.xml").status);
    }

    @Test
    public void xtreamProxiesPlayerApi() throws IOException {
        // The payload has extra spaces and the number 2.50. The expected body shows it embedded
        // unchanged rather than reparsed and rewritten.
        String payload = "{\"user_info\": {\"auth\": 1},  \"list\":[1, 2.50]}";
        upstream.on("/player_api.php", 200, payload);
        String target = register(upstream.base + "/player_api.php");
        Http.Reply reply = get(api + "/xtream?targetId=" + target + "&action=get_live_streams&username=u&password=p");
        assertEquals("{\"action\":\"get_live_streams\",\"payload\":" + payload + "}", reply.body);
        assertTrue(upstream.lastUri.getQuery().contains("username=u"));
        // HttpServer refuses a second context on the same path, so the old one is removed first.
        upstream.server.removeContext("/player_api.php");
        upstream.on("/player_api.php", 200, "{\"name\":\"a\tb\"}");
        Http.Reply repaired = get(api + "/xtream?targetId=" + target);
        // A raw tab in the upstream string passes the lenient parse and is written back escaped as
        // \t. With no action parameter, action is null.
        assertEquals("{\"action\":null,\"payload\":{\"name\":\"a\\tb\"}}", repaired.body);
        upstream.server.removeContext("/player_api.php");
        upstream.on("/player_api.php", 503, "busy");
        Http.Reply failed = get(api + "/xtream?targetId=" + target);
        // An upstream error still answers 200 here; the upstream status travels inside the JSON
        // body.
        assertEquals(200, failed.status);
        assertEquals(503L, json(failed).get("status"));
        Http.Reply http = get(api + "/xtream?targetId=" + target + "&connectionTest=true");
        // With connectionTest set, the same 503 is classified as an http failure, with canTryHttp
        // false.
        assertEquals("{\"connectionFailure\":{\"kind\":\"http\",\"status\":503,\"canTryHttp\":false}}", http.body);
    }

    @Test
    public void xtreamConnectionTestClassifiesRefusals() throws IOException {
        // Nothing listens on this port, so both schemes are refused at the connection stage and
        // report canTryHttp true.
        int closed = Http.freePort();
        for (String scheme : new String[] {"http", "https"}) {
            String target = register(scheme + "://127.0.0.1:" + closed);
            assertEquals("{\"connectionFailure\":{\"kind\":\"connection\",\"canTryHttp\":true}}",
                    get(api + "/xtream?targetId=" + target + "&connectionTest=true").body);
        }
        String target = register("http://127.0.0.1:" + closed);
        // Without connectionTest, a refusal becomes a 502 error body carrying the ECONNREFUSED
        // code.
        assertEquals("{\"message\":\"Bad Gateway (ECONNREFUSED)\",\"status\":502,\"code\":\"ECONNREFUSED\"}",
                get(api + "/xtream?targetId=" + target).body);
    }

    @Test
    public void stalkerSendsThePortalIdentity() throws IOException {
        upstream.on("/portal.php", 200, "{\"js\":{\"token\":\"t2\"}}");
        String target = register(upstream.base + "/portal.php");
        // The portal identity arrives as query parameters: mac address, token, serial number, and
        // a URL-encoded metrics object whose sn is "x".
        Http.Reply reply = get(api + "/stalker?targetId=" + target + "&type=stb&action=get_profile"
                + "&macAddress=00:1A:79:00:00:01&token=t1&serialNumber=ABC123&metrics=%7B%22sn%22%3A%22x%22%7D");
        assertEquals("{\"action\":\"get_profile\",\"payload\":{\"js\":{\"token\":\"t2\"}}}", reply.body);
        assertEquals("Bearer t1", upstream.lastHeaders.getFirst("Authorization"));
        assertEquals("ABC123", upstream.lastHeaders.getFirst("SN"));
        // The mac goes first in the Cookie header, followed by a fixed __cfduid value.
        assertTrue(upstream.lastHeaders.getFirst("Cookie").startsWith("mac=00:1A:79:00:00:01; "));
        assertTrue(upstream.lastHeaders.getFirst("Cookie").contains("__cfduid=abc123e030245495acd6ebfc1000000"));
        String query = upstream.lastUri.getRawQuery();
        // The sn inside metrics is replaced by the serial number, and sn plus JsHttpRequest are
        // appended at the end. The token is left out of the query and goes only into the
        // Authorization header.
        assertTrue(query, query.contains("metrics=%7B%22sn%22%3A%22ABC123%22%7D"));
        assertTrue(query, query.endsWith("&sn=ABC123&JsHttpRequest=1-xml"));
        assertFalse(query.contains("token"));
        upstream.server.removeContext("/portal.php");
        upstream.on("/portal.php", 401, "Authorization failed.");
        // An upstream 401 becomes an error body carrying the status text.
        assertEquals("{\"message\":\"Unauthorized\",\"status\":401}",
                get(api + "/stalker?targetId=" + target + "&type=itv&action=get_genres").body);
        // This request carries no macAddress, and the test expects no Cookie header to be sent.
        assertFalse(upstream.lastHeaders.containsKey("Cookie"));
    }
}
