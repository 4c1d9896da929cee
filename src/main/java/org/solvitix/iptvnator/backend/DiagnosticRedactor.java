/*
 * Hides the secrets that log lines, console messages and error texts can carry before they reach
 * a log or the screen: credentials in a URL's user info, Xtream user and password in stream paths,
 * secret query parameters (user, password, token, MAC address, serial), MAC addresses anywhere,
 * and Authorization, Cookie and SN header values. The rest of the text stays readable.
 */
package org.solvitix.iptvnator.backend;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.regex.Pattern;

public final class DiagnosticRedactor {
    private static final String HIDDEN = "***";
    private static final Pattern USER_INFO =
            Pattern.compile("(?i)\\b([a-z][a-z0-9+.-]*://)[^/?#\\s@]+@");
    private static final Pattern XTREAM_PATH =
            Pattern.compile("(?i)(/(?:live|movie|series|timeshift)/)[^/?#\\s]+/[^/?#\\s]+/");
    private static final Pattern SECRET_PARAM = Pattern.compile(
            "(?i)([?&;\\s\"]|^)(username|user|password|pass|pwd|token|access_token|auth|key"
                    + "|mac|macAddress|sn|serial|serialNumber|device_id|device_id2|signature)"
                    + "=[^&#\\s\")]*");
    private static final Pattern HEADER = Pattern.compile(
            "(?i)\\b(authorization|proxy-authorization|cookie|set-cookie|sn)(\\s*:\\s*)[^\\r\\n\"]+");
    private static final Pattern BEARER = Pattern.compile("(?i)\\bBearer\\s+[A-Za-z0-9._~+/=-]+");
    private static final Pattern MAC =
            Pattern.compile("(?i)\\b[0-9a-f]{2}(?:([:-])[0-9a-f]{2})(?:\\1[0-9a-f]{2}){4}\\b");

    private DiagnosticRedactor() {}

    public static String redact(String text) {
        if (text == null) return null;
        String out = USER_INFO.matcher(text).replaceAll("$1" + HIDDEN + "@");
        out = XTREAM_PATH.matcher(out).replaceAll("$1" + HIDDEN + "/" + HIDDEN + "/");
        out = SECRET_PARAM.matcher(out).replaceAll("$1$2=" + HIDDEN);
        out = HEADER.matcher(out).replaceAll("$1$2" + HIDDEN);
        out = BEARER.matcher(out).replaceAll("Bearer " + HIDDEN);
        return MAC.matcher(out).replaceAll(HIDDEN);
    }

    /** The throwable's stack trace as text. */
    public static String stackTrace(Throwable error) {
        StringWriter text = new StringWriter();
        error.printStackTrace(new PrintWriter(text));
        return text.toString();
    }
}
