/*
 * Reads the DRM settings of one playlist item from the #KODIPROP lines that M3uParser keeps in
 * its raw text: "#KODIPROP:inputstream.adaptive.license_type=clearkey" gives
 * {"license_type":"clearkey"}.
 */
package org.solvitix.iptvnator.backend;

import java.util.Locale;
import java.util.Map;

public final class KodiProp {
    private static final String PREFIX = "#KODIPROP:";
    private static final String ADAPTIVE = "inputstream.adaptive.";

    private KodiProp() {}

    /** The drm object keyed by property name, or null when the item has no such line. */
    public static Map<String, Object> extractDrmFromRaw(String raw) {
        if (raw == null) return null;
        Map<String, Object> drm = null;
        for (String line : raw.split("\r?\n")) {
            String content = M3uParser.jsTrim(line);
            if (!content.toUpperCase(Locale.ROOT).startsWith(PREFIX)) continue;
            String property = content.substring(PREFIX.length()).trim();
            int equals = property.indexOf('=');
            if (equals < 0 || !property.substring(0, equals).startsWith(ADAPTIVE)) continue;
            String name = property.substring(ADAPTIVE.length(), equals).trim();
            if (name.isEmpty()) continue;
            if (drm == null) drm = Json.object();
            drm.put(name, property.substring(equals + 1).trim());
        }
        return drm;
    }
}
