/*
 * Turns M3U text into a JSON playlist record streamed to a Utf8Sink, with M3uParser driving the
 * writes through RecordWriter callbacks. The header callback opens the record and its items array,
 * and each item gets a random id and any DRM data before it is written. write closes the record
 * after parsing returns.
 */
package org.solvitix.iptvnator.backend;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;

public final class PlaylistBuilder {
  private static final Random RANDOM = new Random();

  private PlaylistBuilder() {}

  /**
   * Draws 10 or 11 characters from lowercase letters and digits with a shared Random; uniqueness
   * is not checked.
   */
  public static String guid() {
    final String alphabet = "0123456789abcdefghijklmnopqrstuvwxyz";
    StringBuilder out = new StringBuilder();
    int len = 10 + RANDOM.nextInt(2);
    for (int i = 0; i < len; i += 1) {
      out.append(alphabet.charAt(RANDOM.nextInt(alphabet.length())));
    }
    return out.toString();
  }

  /**
   * Formats the current time in UTC with milliseconds and a literal Z. A new formatter is made per
   * call because SimpleDateFormat is not thread-safe.
   */
  static String isoNow() {
    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT);
    df.setTimeZone(TimeZone.getTimeZone("UTC"));
    return df.format(new Date());
  }

  public static String lastUrlSegment(String url) {
    int slash = url.lastIndexOf('/');
    String segment = url.substring(slash + 1).trim();
    return segment.length() > 0 ? segment : "Playlist without title";
  }

  /**
   * Changes the map in place; "drm" is added only when extraction returns non-null.
   */
  static void decorate(Map<String, Object> item) {
    Map<String, Object> drm = KodiProp.extractDrmFromRaw(Json.optString(item, "raw"));
    item.put("id", guid());
    if (drm != null) {
      item.put("drm", drm);
    }
  }

  // Runs the M3U parser and streams the playlist record as JSON in one pass;
  // key order is id,_id,filename,title,playlist,count,importDate,lastUsage,
  // favorites,autoRefresh,url and optionally userAgent. Returns the item count.
  static int write(String content, String title, String url, String userAgent, Utf8Sink out) {
    // Read once so importDate and lastUsage match. An invalid playlist throws before the header
    // callback, so nothing has been written to out.
    String now = isoNow();
    RecordWriter writer = new RecordWriter(guid(), title, out);
    M3uParser.parse(content, writer);
    // Closes the items array and the playlist object opened in header.
    out.append("]},\"count\":").append(Integer.toString(writer.count));
    out.append(",\"importDate\":");
    Json.write(now, out);
    out.append(",\"lastUsage\":");
    Json.write(now, out);
    out.append(",\"favorites\":[],\"autoRefresh\":false,\"url\":");
    Json.write(url, out);
    if (userAgent != null && !userAgent.isEmpty()) {
      out.append(",\"userAgent\":");
      Json.write(userAgent, out);
    }
    out.append('}');
    return writer.count;
  }

  private static final class RecordWriter implements M3uParser.ItemSink {
    private final String id;
    private final String title;
    private final Utf8Sink out;
    int count;

    RecordWriter(String id, String title, Utf8Sink out) {
      this.id = id;
      this.title = title;
      this.out = out;
    }

    @Override
    public void header(Map<String, Object> playlistHeader) {
      out.append("{\"id\":");
      Json.write(id, out);
      out.append(",\"_id\":");
      Json.write(id, out);
      out.append(",\"filename\":");
      Json.write(title, out);
      out.append(",\"title\":");
      Json.write(title, out);
      out.append(",\"playlist\":{\"header\":");
      Json.write(playlistHeader, out);
      out.append(",\"items\":[");
    }

    @Override
    public void item(Map<String, Object> channel) {
      decorate(channel);
      // Post-increment puts a comma before every item except the first.
      if (count++ > 0) {
        out.append(',');
      }
      Json.write(channel, out);
    }
  }

}
