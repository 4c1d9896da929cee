/*
 * Builds and normalizes URLs for provider portals: strict parsing with java.net.URI, origin
 * extraction, Xtream server URL cleanup and query-string assembly. Two encoders are used: a
 * component encoder for ordinary values and a looser one for the Stalker cmd value.
 */
package org.solvitix.iptvnator.backend;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

public final class PortalUrls {
  private static final Pattern XTREAM_API_ENDPOINT_PATTERN =
      Pattern.compile("/(?:get|player_api|panel_api)\\.php$", Pattern.CASE_INSENSITIVE);
  /**
   * Single ASCII characters left as-is in a cmd value; '%' is included, so existing escapes pass
   * through unchanged.
   */
  private static final Pattern SAFE_CMD_CHAR =
      Pattern.compile("^[A-Za-z0-9\\-_.~!*()/:?@$,+=\\[\\]%]$");
  private static final Charset UTF8 = Charset.forName("UTF-8");

  private PortalUrls() {}

  /**
   * Trims and then rejects a missing scheme or host. URI gives no host for relative references or
   * authorities it cannot read as host names, so those fail too; both failures surface as
   * IllegalArgumentException.
   */
  public static URI parse(String input) {
    try {
      URI url = new URI(input.trim());
      if (url.getScheme() == null || url.getHost() == null) {
        throw new IllegalArgumentException("Invalid URL");
      }
      return url;
    } catch (URISyntaxException e) {
      throw new IllegalArgumentException("Invalid URL: " + e.getMessage());
    }
  }

  public static String origin(URI url) {
    String scheme = url.getScheme().toLowerCase(Locale.ROOT);
    String host = url.getHost();
    if (host == null) {
      throw new IllegalArgumentException("URL has no host");
    }
    host = host.toLowerCase(Locale.ROOT);
    int port = url.getPort();
    if (port != -1
        && !(scheme.equals("http") && port == 80)
        && !(scheme.equals("https") && port == 443)) {
      return scheme + "://" + host + ":" + port;
    }
    return scheme + "://" + host;
  }

  public static String normalizeXtreamServerUrl(String input) {
    String serverUrl = input == null ? "" : input.trim();
    if (serverUrl.isEmpty()) {
      throw new IllegalArgumentException("Xtream URL is required");
    }
    URI url = parse(serverUrl);
    String scheme = url.getScheme().toLowerCase(Locale.ROOT);
    if (!scheme.equals("http") && !scheme.equals("https")) {
      throw new IllegalArgumentException("Only http and https Xtream URLs are supported");
    }
    if (url.getUserInfo() != null && !url.getUserInfo().isEmpty()) {
      throw new IllegalArgumentException("URL credentials are not supported");
    }
    String path = url.getRawPath() == null ? "" : url.getRawPath();
    path = path.replaceAll("/+$", "");
    path = XTREAM_API_ENDPOINT_PATTERN.matcher(path).replaceAll("");
    return origin(url) + path;
  }

  /**
   * Does no validation; it expects a normalized server URL.
   */
  public static String xtreamApiUrl(String serverUrl) {
    return serverUrl.replaceAll("/+$", "") + "/player_api.php";
  }

  /**
   * Turns URLEncoder form encoding into component encoding. Spaces become %20, with no clash
   * because a literal '+' was already %2B, and ! ' ( ) ~ are restored. Example: "a b(c)" gives
   * "a%20b(c)".
   */
  public static String encodeURIComponent(String input) {
    try {
      return URLEncoder.encode(input, "UTF-8")
          .replace("+", "%20")
          .replace("%21", "!")
          .replace("%27", "'")
          .replace("%28", "(")
          .replace("%29", ")")
          .replace("%7E", "~");
    } catch (UnsupportedEncodingException e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   * Works per code point, encoding each UTF-8 byte. Examples: space gives %20, '&' gives %26, 'é'
   * gives %C3%A9, and a surrogate pair becomes one four-byte sequence.
   */
  public static String encodeStalkerCmdValue(String value) {
    StringBuilder out = new StringBuilder(value.length() + 16);
    for (int i = 0; i < value.length(); ) {
      int codePoint = value.codePointAt(i);
      String charString = new String(Character.toChars(codePoint));
      if (codePoint < 0x80 && SAFE_CMD_CHAR.matcher(charString).matches()) {
        out.append(charString);
      } else {
        byte[] encoded = charString.getBytes(UTF8);
        for (byte b : encoded) {
          out.append('%').append(String.format(Locale.ROOT, "%02X", b & 0xFF));
        }
      }
      i += Character.charCount(codePoint);
    }
    return out.toString();
  }

  /**
   * The base URL's query is dropped and an empty path becomes "/". Keys are written unencoded in
   * map iteration order, and empty params give "?JsHttpRequest=1-xml".
   */
  public static String buildStalkerRequestUrl(String baseUrl, Map<String, String> params) {
    URI parsed = parse(baseUrl);
    String pathname = parsed.getRawPath() == null || parsed.getRawPath().isEmpty() ? "/" : parsed.getRawPath();
    StringBuilder query = new StringBuilder();
    for (Map.Entry<String, String> entry : params.entrySet()) {
      if (query.length() > 0) {
        query.append('&');
      }
      if (entry.getKey().equals("cmd")) {
        query.append("cmd=").append(encodeStalkerCmdValue(entry.getValue()));
      } else {
        query.append(entry.getKey())
            .append('=')
            .append(encodeURIComponent(entry.getValue()));
      }
    }
    String jsHttpRequest = params.get("JsHttpRequest");
    if (jsHttpRequest == null || jsHttpRequest.isEmpty()) {
      if (query.length() > 0) {
        query.append('&');
      }
      query.append("JsHttpRequest=1-xml");
    }
    return origin(parsed) + pathname + "?" + query;
  }

  /**
   * Uses '?' first only when base has none, then '&'; an empty map returns base unchanged.
   */
  public static String withQuery(String base, Map<String, String> params) {
    StringBuilder out = new StringBuilder(base);
    boolean first = !base.contains("?");
    for (Map.Entry<String, String> entry : params.entrySet()) {
      out.append(first ? '?' : '&');
      out.append(encodeURIComponent(entry.getKey()))
          .append('=')
          .append(encodeURIComponent(entry.getValue()));
      first = false;
    }
    return out.toString();
  }

  /**
   * Keeps the source map's iteration order, which the query builders then follow.
   */
  public static Map<String, String> copy(Map<String, String> values) {
    return new LinkedHashMap<String, String>(values);
  }
}
