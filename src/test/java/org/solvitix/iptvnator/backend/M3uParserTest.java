/* M3uParser's rules: the header check, attributes, options, #KODIPROP and open entries. */
package org.solvitix.iptvnator.backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * Playlists are parsed from literal text, and the maps that parse returns are read through the two
 * helpers below.
 */
public class M3uParserTest {
    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> items(String playlist) {
        // parse returns a map whose "items" entry is the entry list.
        return (List<Map<String, Object>>) M3uParser.parse(playlist).get("items");
    }

    @SuppressWarnings("unchecked")
    private static Object at(Map<String, Object> item, String group, String key) {
        // Reads a key from a nested group map such as "tvg" or "http".
        return ((Map<String, Object>) item.get(group)).get(key);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void theHeaderMustComeFirst() {
        // An empty input, whitespace only, an entry before the header and null each throw.
        for (String bad : new String[] {"", " \n\n", "#EXTINF:-1,x\nhttp://a/1", null}) {
            assertThrows(M3uParser.InvalidPlaylistException.class, () -> M3uParser.parse(bad));
        }
        // A BOM, a blank line, indentation and a lowercase tag before the header are all accepted.
        Map<String, Object> header = (Map<String, Object>) M3uParser.parse(
                "\uFEFF\n  #extm3u url-tvg=\"http://e/epg.xml\" x-tvg-url=\"\"\n").get("header");
        // url-tvg is kept, and x-tvg-url is dropped because its value is empty.
        assertEquals("{\"url-tvg\":\"http://e/epg.xml\"}", Json.write(header.get("attrs")));
        // A URL with no #EXTINF before it yields no item.
        assertEquals(0, items("#EXTM3U\nhttp://a/orphan\n").size());
    }

    @Test
    public void itemsTakeAttributesOptionsAndTheirRawLines() {
        // The comma inside the quoted tvg-id does not end the attributes, so the name is
        // everything after the first unquoted comma. TVG-LOGO is matched regardless of case.
        // #EXTGRP "Other" overrides group-title "G", and the "|" options after the URL override
        // the #EXTVLCOPT user agent and referrer.
        String first = "#EXTINF:-1 tvg-id=\"a,b\" TVG-LOGO=\"l.png\" group-title=\"G\" catchup-days=\"3\",Name, with comma\r\n"
                + "#EXTVLCOPT:http-user-agent=UA1\r\n#EXTVLCOPT:http-referrer=\"http://r/\"\r\n#EXTGRP:Other\r\n"
                + "http://s/1.ts|User-Agent=UA2&Referer=http://ref/";
        // The stray line between entries is skipped. The #KODIPROP line before the second #EXTINF
        // joins the second entry, and the last entry never gets a URL.
        List<Map<String, Object>> items = items("#EXTM3U\r\n" + first + "\r\nstray line\r\n"
                + "#KODIPROP:inputstream.adaptive.license_key=k\r\n#EXTINF:-1,Second\r\n#EXTVLCOPT:http-referrer=http://r2/\r\n"
                + "http://s/2\r\n#EXTINF:-1,Open\r\n#EXTGRP:Late\r\n");
        assertEquals(3, items.size());
        Map<String, Object> one = items.get(0);
        assertEquals("Name, with comma", one.get("name"));
        assertEquals("a,b", at(one, "tvg", "id"));
        assertEquals("l.png", at(one, "tvg", "logo"));
        assertEquals("Other", at(one, "group", "title"));
        assertEquals("3", at(one, "catchup", "days"));
        assertEquals("UA2", at(one, "http", "user-agent"));
        assertEquals("http://ref/", at(one, "http", "referrer"));
        assertEquals("http://s/1.ts", one.get("url"));
        // raw is the source from #EXTINF through the URL with its CRLFs, and leaves out the stray
        // line that follows.
        assertEquals(first, one.get("raw"));
        assertEquals(2L, ((Number) one.get("line")).longValue());

        Map<String, Object> two = items.get(1);
        assertEquals("#KODIPROP:inputstream.adaptive.license_key=k\r\n#EXTINF:-1,Second\r\n"
                + "#EXTVLCOPT:http-referrer=http://r2/\r\nhttp://s/2", two.get("raw"));
        assertEquals("http://r2/", at(two, "http", "referrer"));
        // An absent attribute reads as an empty string.
        assertEquals("", at(two, "tvg", "logo"));

        Map<String, Object> open = items.get(2);
        assertEquals("Late", at(open, "group", "title"));
        // An entry still open at the end of the file is kept, but it has no "url" key at all.
        assertFalse(open.containsKey("url"));
    }
}
