/*
 * Derives the query parameters, headers and cookie for one Stalker portal call from a MAC address,
 * a session token and a raw serial number. build normalizes the serial first. It then uses that
 * one resolved value in three places: the request parameters (only a get_profile call keeps it, as
 * sn and inside its metrics JSON), the cookie's __cfduid value, and an SN header. A blank or
 * legacy serial resolves to null, which leaves it out of all three. The class holds no state, so
 * calls are independent of each other.
 */
package org.solvitix.iptvnator.backend;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Builds the identity a Stalker portal session is sent with: MAG250 user
 * agent, cookie with cfduid, and the effective serial number.
 */
public final class StalkerIdentity {
    /** Legacy default serial; treated as if no serial were given. */
    static final String LEGACY_DEFAULT_STALKER_SERIAL = "BEDACD4569BAF";
    /** MAG250 STB web-client identity. */
    public static final String STALKER_MAG_USER_AGENT =
            "Mozilla/5.0 (QtEmbedded; U; Linux; C) AppleWebKit/533.3 (KHTML, like Gecko) MAG250";
    /**
     * Fixed width of the __cfduid value; buildSerialCfduid pads or cuts to exactly this many
     * characters.
     */
    private static final int STALKER_CFDUID_LENGTH = 32;
    /** Constant suffix appended to the serial when building the cfduid cookie. */
    private static final String STALKER_SERIAL_CFDUID_SUFFIX = "e030245495acd6ebfc1";

    private StalkerIdentity() {}

    /**
     * Returns the trimmed serial, or null when it is null, blank, or equal to the legacy default
     * in any letter case; for example " bedacd4569baf " gives null. Null is the signal every later
     * step uses to omit the serial.
     */
    static String normalizeSerialNumber(String sn) {
        String normalized = sn == null ? "" : sn.trim();
        if (normalized.isEmpty() || normalized.toUpperCase(Locale.ROOT).equals(LEGACY_DEFAULT_STALKER_SERIAL)) {
            return null;
        }
        return normalized;
    }

    /** Hex digits of the serial plus the suffix, cut or zero-padded to 32 characters. */
    static String buildSerialCfduid(String sn) {
        // Lower-casing before filtering keeps upper-case hex digits, while other characters such
        // as '-' or ':' are dropped. Example: "AB-12" becomes "ab12", and adding the 19-character
        // suffix gives 23 characters, so nine '0's are appended; 13 or more hex digits reach 32
        // characters or more and are cut to the first 32.
        String cleaned = sn.toLowerCase(Locale.ROOT).replaceAll("[^a-f0-9]", "");
        String withSuffix = cleaned + STALKER_SERIAL_CFDUID_SUFFIX;
        String prefix = withSuffix.length() > STALKER_CFDUID_LENGTH ? withSuffix.substring(0, STALKER_CFDUID_LENGTH) : withSuffix;
        StringBuilder padded = new StringBuilder(prefix);
        while (padded.length() < STALKER_CFDUID_LENGTH) {
            padded.append('0');
        }
        return padded.toString();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, String> buildRequestParams(Map<String, String> queryParams, String effectiveSn) {
        // Works on a copy, so the caller's map is left as it was.
        Map<String, String> params = new LinkedHashMap<String, String>(queryParams);
        boolean isGetProfile = "stb".equals(params.get("type")) && "get_profile".equals(params.get("action"));
        if (isGetProfile) {
            // Only type=stb with action=get_profile carries the serial; with no serial, any sn the
            // caller passed is removed.
            if (effectiveSn != null) params.put("sn", effectiveSn); else params.remove("sn");
            String metrics = params.get("metrics");
            if (metrics != null) {
                // If metrics is not valid JSON, the exception is swallowed and metrics is
                // forwarded unchanged. A JSON value that is not an object is replaced by an object
                // holding only sn, or an empty object.
                try {
                    Object parsed = Json.parse(metrics);
                    Map<String, Object> metricsObj = Json.object();
                    if (parsed instanceof Map) metricsObj.putAll((Map<String, Object>) parsed);
                    if (effectiveSn != null) metricsObj.put("sn", effectiveSn); else metricsObj.remove("sn");
                    params.put("metrics", Json.write(metricsObj));
                } catch (RuntimeException ignored) {}
            }
            return params;
        }
        // Every other call has sn stripped, whatever the caller sent.
        params.remove("sn");
        return params;
    }

    private static String buildCookieString(String macAddress, String resolvedSn) {
        StringBuilder cookie = new StringBuilder();
        // A null MAC yields an empty mac= entry rather than omitting it.
        cookie.append("mac=").append(macAddress == null ? "" : macAddress)
                .append("; stb_lang=en_US@rg=dezzzz; timezone=Europe/Berlin");
        if (resolvedSn != null) {
            cookie.append("; __cfduid=").append(buildSerialCfduid(resolvedSn));
        }
        return cookie.toString();
    }

    /** Builds the request parameters, headers and cookie for one Stalker call. */
    public static RequestContext build(
            String macAddress, Map<String, String> queryParams, String sessionToken, String rawSn) {
        String resolvedSn = normalizeSerialNumber(rawSn);
        Map<String, String> requestParams = buildRequestParams(queryParams, resolvedSn);
        String cookie = buildCookieString(macAddress, resolvedSn);
        Map<String, String> headers = new LinkedHashMap<String, String>();
        headers.put("Cookie", cookie);
        headers.put("User-Agent", STALKER_MAG_USER_AGENT);
        headers.put("X-User-Agent", STALKER_MAG_USER_AGENT);
        headers.put("Accept", "*/*");
        headers.put("Connection", "keep-alive");
        headers.put("Accept-Language", "en-US,en;q=0.9");
        // The SN header and the cookie's __cfduid appear together or not at all, since both depend
        // on the resolved serial.
        if (resolvedSn != null) headers.put("SN", resolvedSn);
        // An empty token is treated like a missing one, so no Authorization header is sent.
        if (sessionToken != null && !sessionToken.isEmpty()) headers.put("Authorization", "Bearer " + sessionToken);
        return new RequestContext(requestParams, headers, cookie, resolvedSn);
    }

    /** Resolved Stalker request context. */
    public static final class RequestContext {
        public final Map<String, String> requestParams;
        public final Map<String, String> headers;
        public final String cookieString;
        /**
         * Null when no usable serial was given.
         */
        public final String effectiveSerialNumber;

        RequestContext(Map<String, String> requestParams, Map<String, String> headers,
                       String cookieString, String effectiveSerialNumber) {
            this.requestParams = requestParams;
            this.headers = headers;
            this.cookieString = cookieString;
            this.effectiveSerialNumber = effectiveSerialNumber;
        }
    }
}
