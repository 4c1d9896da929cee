/*
 * Serves the bundled web frontend from the "www" folder of the APK's assets. Each file goes out
 * with its content type; index.html, for "/" and for app routes that are no file, gets a viewport
 * for the layout width (scaled to the CSS screen width once known) and the script tag for the
 * backend's config.js ahead of the page's own scripts. A missing file is a 404.
 */
package org.solvitix.iptvnator.backend;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ShellSite {
    private static final String ROOT = "www/";
    private static final String INDEX = "index.html";
    private static final Pattern HEAD = Pattern.compile("<head(\\s[^>]*)?>", Pattern.CASE_INSENSITIVE);
    private static final Charset UTF8 = Charset.forName("UTF-8");

    /** Reads one asset; null when the APK does not hold it. */
    public interface AssetSource {
        byte[] read(String relativePath) throws IOException;
    }

    /** One answer: status, content type, body and its cache policy. */
    public static final class Resource {
        public final int status;
        public final String contentType;
        public final byte[] body;
        public final String cacheControl;

        Resource(int status, String contentType, byte[] body, String cacheControl) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
            this.cacheControl = cacheControl;
        }
    }

    private final AssetSource source;
    private final String apiPrefix;
    private volatile int layoutWidth;
    private volatile int screenWidth;

    public ShellSite(AssetSource source, String apiPrefix, int layoutWidth) {
        this.source = source;
        this.apiPrefix = apiPrefix;
        this.layoutWidth = layoutWidth;
    }

    public void setLayoutWidth(int width) {
        layoutWidth = width;
    }

    /** The screen's width in CSS pixels; 0 while unknown. */
    public void setScreenWidth(int width) {
        screenWidth = width;
    }

    public Resource serve(String path) throws IOException {
        String relative = path == null ? "" : path.replaceFirst("^/+", "");
        if (relative.isEmpty() || relative.equals(INDEX)) return index();
        if (relative.contains("\\") || ("/" + relative + "/").contains("/../")) return notFound();
        byte[] body = source.read(ROOT + relative);
        if (body != null) return new Resource(200, contentType(relative), body, "no-cache");
        // A route of the app (no file extension) opens the app, which then shows that route.
        String name = relative.substring(relative.lastIndexOf('/') + 1);
        return name.contains(".") ? notFound() : index();
    }

    private Resource index() throws IOException {
        byte[] page = source.read(ROOT + INDEX);
        if (page == null) return notFound();
        int width = layoutWidth;
        int screen = screenWidth;
        String viewport = "width=" + width;
        if (screen > 0) {
            String scale = String.format(Locale.ROOT, "%.4f", (double) screen / width);
            viewport += ", initial-scale=" + scale + ", minimum-scale=" + scale + ", maximum-scale=" + scale;
        }
        String inject = "<meta name=\"viewport\" content=\"" + viewport + ", user-scalable=no\">"
                + "<script src=\"" + apiPrefix + "/config.js\"></script>";
        String html = new String(page, UTF8);
        Matcher head = HEAD.matcher(html);
        html = head.find()
                ? html.substring(0, head.end()) + inject + html.substring(head.end())
                : inject + html;
        return new Resource(200, "text/html; charset=utf-8", html.getBytes(UTF8), "no-store");
    }

    private static Resource notFound() {
        return new Resource(404, "text/plain; charset=utf-8", "Not found".getBytes(UTF8), "no-store");
    }

    private static String contentType(String name) {
        String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        switch (extension) {
            case "html": return "text/html; charset=utf-8";
            case "js": case "mjs": return "application/javascript; charset=utf-8";
            case "css": return "text/css; charset=utf-8";
            case "json": case "map": return "application/json; charset=utf-8";
            case "webmanifest": return "application/manifest+json";
            case "txt": return "text/plain; charset=utf-8";
            case "svg": return "image/svg+xml";
            case "png": return "image/png";
            case "jpg": case "jpeg": return "image/jpeg";
            case "gif": return "image/gif";
            case "webp": return "image/webp";
            case "ico": return "image/x-icon";
            case "woff": return "font/woff";
            case "woff2": return "font/woff2";
            case "ttf": return "font/ttf";
            case "wasm": return "application/wasm";
            default: return "application/octet-stream";
        }
    }
}
