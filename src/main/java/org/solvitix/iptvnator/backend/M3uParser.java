/*
 * Parses M3U playlist text line by line and reports the header and each channel entry to an
 * ItemSink as maps. parse(String, ItemSink) checks the first non-blank line for the #EXTM3U marker
 * and hands its attributes to the sink first. It then runs a small state machine: an #EXTINF line
 * opens a pending item, later comment lines adjust it, and the next non-comment line with a URL
 * completes and emits it. Attribute values pass through scanAttributes and distribute into one
 * reused array indexed by WANTED, and every item keeps its exact source lines under "raw".
 */
package org.solvitix.iptvnator.backend;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class M3uParser {
  private M3uParser() {
  }

  /**
   * The sink gets header exactly once, before any item, and then items in playlist order; when
   * parse throws for a bad header, neither method is called.
   */
  public interface ItemSink {
    void header(Map<String, Object> header);

    void item(Map<String, Object> item);
  }

  /**
   * Thrown for null input or when the first non-blank line lacks the #EXTM3U marker; it is
   * unchecked, so callers need not declare it.
   */
  public static final class InvalidPlaylistException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    InvalidPlaylistException(String m) {
      super(m);
    }
  }

  /**
   * Any character except \n, \r, U+2028 and U+2029, so patterns built from it never run past the
   * end of a line.
   */
  private static final String DOT = "[^\\n\\r\\u2028\\u2029]";
  /**
   * A name of letters, digits and hyphens, then a double-quoted value that cannot hold a quote;
   * unquoted values are not picked up.
   */
  private static final Pattern ATTR_SCAN_RE =
      Pattern.compile("([A-Za-z0-9-]+)=\"([^\"]*)\"");
  /**
   * Non-greedy, so each quoted value is removed separately instead of everything between the first
   * and last quote.
   */
  private static final Pattern NAME_CLEAN_RE =
      Pattern.compile("=\"" + DOT + "*?\"");
  private static final Pattern OPT_REFERRER_RE =
      Pattern.compile(":http-referrer=(" + DOT + "*)", Pattern.CASE_INSENSITIVE);
  private static final Pattern OPT_USER_AGENT_RE =
      Pattern.compile(":http-user-agent=(" + DOT + "*)", Pattern.CASE_INSENSITIVE);
  private static final Pattern EXTGRP_VALUE_RE =
      Pattern.compile(":(" + DOT + "*)");
  /**
   * The value must start with a word character and runs to the next '&'.
   */
  private static final Pattern PARAM_USER_AGENT_RE =
      Pattern.compile("user-agent=(\\w[^&]*)", Pattern.CASE_INSENSITIVE);
  private static final Pattern PARAM_REFERER_RE =
      Pattern.compile("referer=(\\w[^&]*)", Pattern.CASE_INSENSITIVE);
  private static final Pattern EXTM3U_RE =
      Pattern.compile("^#EXTM3U", Pattern.CASE_INSENSITIVE);

  /**
   * The order is the index contract parse uses when copying values[0..14] into item fields.
   * distribute tracks matches with one bit per entry, so the list must stay below 32 entries.
   */
  private static final String[] WANTED = {
      "tvg-id", "tvg-name", "tvg-logo", "tvg-url", "tvg-rec", "tvg-shift",
      "group-title", "referrer", "user-agent", "catchup", "catchup-days",
      "catchup-source", "timeshift", "lang", "radio"
  };
  private static final int W_LEN = WANTED.length;

  /**
   * Walks the text without splitting it all at once; index is the zero-based number of the last
   * line returned, counted from start.
   */
  static final class Lines {
    private final String s;
    private int pos;
    private boolean done;
    int index = -1;

    Lines(String s, int start) {
      this.s = s;
      this.pos = start;
    }

    Lines(String s) {
      this(s, 0);
    }

    /**
     * Splits on \n only and drops a \r only when it sits right before that \n. A trailing newline
     * yields one last empty line, and an empty string yields one empty line. Example: "a\r\nb\n"
     * gives "a", "b", "" and then null.
     */
    String next() {
      if (done) {
        return null;
      }
      int nl = s.indexOf('\n', pos);
      int end = nl == -1 ? s.length() : nl;
      if (nl != -1 && end > pos && s.charAt(end - 1) == '\r') {
        end--;
      }
      String line = s.substring(pos, end);
      if (nl == -1) {
        done = true;
      } else {
        pos = nl + 1;
      }
      index++;
      return line;
    }
  }

  /**
   * Covers ASCII whitespace controls, no-break spaces, U+1680, U+2000 to U+200A, U+205F, U+3000,
   * the line and paragraph separators and U+FEFF. Unlike String.trim, it keeps other control
   * characters but removes these Unicode spaces.
   */
  private static boolean isJsWhitespace(char c) {
    return c == 0x20 || c == 0x09 || c == 0x0A || c == 0x0B || c == 0x0C
        || c == 0x0D || c == 0xA0 || c == 0x1680
        || (c >= 0x2000 && c <= 0x200A) || c == 0x202F || c == 0x205F
        || c == 0x3000 || c == 0xFEFF || c == 0x2028 || c == 0x2029;
  }

  static String jsTrim(String str) {
    int start = 0;
    int end = str.length();
    while (start < end && isJsWhitespace(str.charAt(start))) {
      start++;
    }
    while (end > start && isJsWhitespace(str.charAt(end - 1))) {
      end--;
    }
    return str.substring(start, end);
  }

  /**
   * Always joins with CRLF, whatever line endings the source used.
   */
  private static String join(List<String> arr) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < arr.size(); i++) {
      if (i > 0) {
        sb.append("\r\n");
      }
      sb.append(arr.get(i));
    }
    return sb.toString();
  }

  /**
   * Returns a flat name, value, name, value list in order of appearance, or null when there is no
   * match, so callers test for null rather than empty.
   */
  private static List<String> scanAttributes(String line) {
    Matcher m = ATTR_SCAN_RE.matcher(line);
    List<String> list = null;
    while (m.find()) {
      if (list == null) {
        list = new ArrayList<String>();
      }
      list.add(m.group(1));
      list.add(m.group(2));
    }
    return list;
  }

  /**
   * Matches by lowercase suffix, so "TVG-LOGO" and also "my-group-title" fill their slots. The
   * first match wins for each slot, and the found bitmask ignores later duplicates. Unmatched
   * slots keep the caller's value. The scan stops once all 15 bits are set.
   */
  private static void distribute(List<String> attrs, String[] values) {
    if (attrs == null) {
      return;
    }
    int found = 0;
    for (int i = 0; i < attrs.size(); i += 2) {
      String key = attrs.get(i).toLowerCase(Locale.ROOT);
      for (int w = 0; w < W_LEN; w++) {
        int bit = 1 << w;
        if ((found & bit) == 0 && key.endsWith(WANTED[w])) {
          values[w] = attrs.get(i + 1);
          found |= bit;
        }
      }
      if (found == (1 << W_LEN) - 1) {
        return;
      }
    }
  }

  /**
   * Example: '#EXTINF:-1 tvg-id="a,b",News' becomes '#EXTINF:-1 tvg-id,News' and returns "News".
   * Removing the values first keeps commas inside them from being taken as the split point; the
   * result is not trimmed.
   */
  private static String getName(String line) {
    String attrsRemoved = NAME_CLEAN_RE.matcher(line).replaceAll("");
    int comma = attrsRemoved.indexOf(',');
    return comma == -1 ? "" : attrsRemoved.substring(comma + 1);
  }

  /**
   * Returns the first match with quotes removed, or "" when the option is absent or empty, which
   * callers read as "keep the current value".
   */
  private static String getOption(String extinf, Pattern pattern) {
    Matcher matcher = pattern.matcher(extinf);
    if (matcher.find() && matcher.group(1) != null && !matcher.group(1).isEmpty()) {
      return matcher.group(1).replace("\"", "");
    }
    return "";
  }

  private static String getParameter(String url, Pattern pattern) {
    int pipe = url.lastIndexOf('|');
    String query = pipe != -1 ? url.substring(pipe + 1) : url;
    Matcher matcher = pattern.matcher(query);
    if (matcher.find() && matcher.group(1) != null && !matcher.group(1).isEmpty()) {
      return matcher.group(1);
    }
    return "";
  }

  /**
   * Reads only x-tvg-url and url-tvg, matched by suffix. The first match for each name ends its
   * search even when the value is empty, and then the key is left out. raw holds the trimmed
   * header line.
   */
  private static Map<String, Object> parseHeader(String string) {
    Map<String, Object> attrs = Json.object();
    List<String> values = scanAttributes(string);
    if (values != null) {
      for (String name : new String[]{"x-tvg-url", "url-tvg"}) {
        // values holds name/value pairs, so only even indices are names
        for (int i = 0; i < values.size(); i += 2) {
          if (values.get(i).toLowerCase(Locale.ROOT).endsWith(name)) {
            // scanAttributes always adds values in pairs, so the value at i + 1 exists.
            if (!values.get(++i).isEmpty()) {
              attrs.put(name, values.get(i));
            }
            break;
          }
        }
      }
    }
    Map<String, Object> header = Json.object();
    header.put("attrs", attrs);
    header.put("raw", string);
    return header;
  }

  /**
   * Collects everything into one map. The items list is attached in the header callback, which
   * parse always makes before any item.
   */
  public static Map<String, Object> parse(String playlist) {
    final Map<String, Object> result = Json.object();
    final List<Object> items = Json.array();
    parse(playlist, new ItemSink() {
      @Override
      public void header(Map<String, Object> header) {
        result.put("header", header);
        result.put("items", items);
      }

      @Override
      public void item(Map<String, Object> item) {
        items.add(item);
      }
    });
    return result;
  }

  public static void parse(String playlist, ItemSink sink) {
    if (playlist == null) {
      throw new InvalidPlaylistException("parse() expects an M3U playlist as a string");
    }
    // Skips a leading U+FEFF; line numbers still count from the first real line.
    int start = playlist.length() > 0 && playlist.charAt(0) == 0xFEFF ? 1 : 0;
    Lines lines = new Lines(playlist, start);

    String line = lines.next();
    // For an empty or all-blank playlist, line ends as "", which fails the marker check and
    // throws.
    while (line != null && jsTrim(line).isEmpty()) {
      line = lines.next();
    }
    if (line == null) {
      line = "";
    }
    if (!EXTM3U_RE.matcher(jsTrim(line)).find()) {
      throw new InvalidPlaylistException("Playlist is not valid");
    }
    sink.header(parseHeader(jsTrim(line)));

    String[] values = new String[W_LEN];
    // item is the pending entry; http and group point into it and are changed by later lines.
    // buffer holds raw lines once there are more than the #EXTINF line and URL, and drmProps holds
    // #KODIPROP lines seen before an #EXTINF.
    Map<String, Object> item = null;
    Map<String, Object> http = null;
    Map<String, Object> group = null;
    List<String> buffer = null;
    List<String> drmProps = null;
    line = lines.next();
    while (line != null) {
      int lineIndex = lines.index;
      String content = jsTrim(line);
      if (content.isEmpty() || content.charAt(0) != '#') {
        // Non-comment lines before any #EXTINF, or after an item was emitted, are dropped.
        if (item == null) {
          line = lines.next();
          continue;
        }
        int delimiter = content.indexOf('|');
        String url = delimiter == -1 ? content : content.substring(0, delimiter);
        // A blank line or one starting with '|' does not complete the item but is still kept in
        // its raw text.
        if (url.isEmpty()) {
          if (buffer == null) {
            buffer = new ArrayList<String>();
            buffer.add((String) item.get("raw"));
          }
          buffer.add(line);
          line = lines.next();
          continue;
        }
        item.put("url", url);
        // Values from the URL parameters replace #EXTINF or #EXTVLCOPT values only when non-empty.
        String userAgent = getParameter(content, PARAM_USER_AGENT_RE);
        http.put("user-agent", userAgent.isEmpty() ? http.get("user-agent") : userAgent);
        String referrer = getParameter(content, PARAM_REFERER_RE);
        http.put("referrer", referrer.isEmpty() ? http.get("referrer") : referrer);
        if (buffer == null) {
          item.put("raw", item.get("raw") + "\r\n" + line);
        } else {
          buffer.add(line);
          item.put("raw", join(buffer));
        }
        sink.item(item);
        // Reset so that following non-comment lines are ignored until the next #EXTINF.
        item = null;
        buffer = null;
        line = lines.next();
        continue;
      }
      if (content.startsWith("#EXTINF:")) {
        // Refilled so attributes missing from this line become "" instead of carrying over from
        // the previous entry.
        Arrays.fill(values, "");
        distribute(scanAttributes(content), values);
        item = Json.object();
        item.put("name", getName(content));
        Map<String, Object> tvg = Json.object();
        tvg.put("id", values[0]);
        tvg.put("name", values[1]);
        tvg.put("logo", values[2]);
        tvg.put("url", values[3]);
        tvg.put("rec", values[4]);
        tvg.put("shift", values[5]);
        item.put("tvg", tvg);
        group = Json.object();
        group.put("title", values[6]);
        item.put("group", group);
        http = Json.object();
        http.put("referrer", values[7]);
        http.put("user-agent", values[8]);
        item.put("http", http);
        item.put("raw", line);
        item.put("line", lineIndex + 1);
        Map<String, Object> catchup = Json.object();
        catchup.put("type", values[9]);
        catchup.put("days", values[10]);
        catchup.put("source", values[11]);
        item.put("catchup", catchup);
        item.put("timeshift", values[12]);
        item.put("lang", values[13]);
        item.put("radio", values[14]);
        // Waiting #KODIPROP lines become the start of raw, and that list turns into the buffer so
        // later lines append after the #EXTINF.
        if (drmProps != null) {
          drmProps.add(line);
          item.put("raw", join(drmProps));
          buffer = drmProps;
          drmProps = null;
        } else {
          buffer = null;
        }
      } else if (item == null) {
        // Checked case-insensitively, and only when text follows the 10-character prefix. Other
        // comment lines seen while no item is pending are dropped.
        if (content.length() > 10
            && content.substring(0, 10).toUpperCase(Locale.ROOT).equals("#KODIPROP:")) {
          if (drmProps == null) {
            drmProps = new ArrayList<String>();
          }
          drmProps.add(line);
        }
      } else {
        // With an item pending, every comment line goes into raw, but only #EXTVLCOPT and #EXTGRP
        // change fields, and only with non-empty values.
        if (content.startsWith("#EXTVLCOPT:")) {
          String referrer = getOption(content, OPT_REFERRER_RE);
          http.put("referrer", referrer.isEmpty() ? http.get("referrer") : referrer);
          String userAgent = getOption(content, OPT_USER_AGENT_RE);
          http.put("user-agent", userAgent.isEmpty() ? http.get("user-agent") : userAgent);
        } else if (content.startsWith("#EXTGRP:")) {
          String groupTitle = "";
          // Takes everything after the first colon with quotes removed, e.g. "#EXTGRP:News" gives
          // "News".
          Matcher matcher = EXTGRP_VALUE_RE.matcher(content);
          if (matcher.find() && matcher.group(1) != null && !matcher.group(1).isEmpty()) {
            groupTitle = matcher.group(1).replace("\"", "");
          }
          group.put("title", groupTitle.isEmpty() ? group.get("title") : groupTitle);
        }
        if (buffer == null) {
          buffer = new ArrayList<String>();
          buffer.add((String) item.get("raw"));
        }
        buffer.add(line);
      }
      line = lines.next();
    }
    // An entry still pending at end of input is emitted without a "url" key.
    if (item != null) {
      if (buffer != null) {
        item.put("raw", join(buffer));
      }
      sink.item(item);
    }
  }

}
