/* Plays the WebView provider's web message listeners under Robolectric: add and remove record
 * the listener per WebView and name, so a test can post the page's messages through it. */
package org.solvitix.iptvnator;

import android.webkit.WebView;

import androidx.webkit.WebViewCompat;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WebViewCompat.class)
public class ShadowWebViewCompat {
    private static final Map<WebView, Map<String, WebViewCompat.WebMessageListener>> LISTENERS =
            new WeakHashMap<>();

    @Implementation
    public static void addWebMessageListener(WebView webView, String jsObjectName,
            Set<String> allowedOriginRules, WebViewCompat.WebMessageListener listener) {
        LISTENERS.computeIfAbsent(webView, view -> new HashMap<>()).put(jsObjectName, listener);
    }

    @Implementation
    public static void removeWebMessageListener(WebView webView, String jsObjectName) {
        Map<String, WebViewCompat.WebMessageListener> named = LISTENERS.get(webView);
        if (named != null) named.remove(jsObjectName);
    }

    /** The listener registered on the WebView under that name, or null. */
    public static WebViewCompat.WebMessageListener listener(WebView webView, String jsObjectName) {
        Map<String, WebViewCompat.WebMessageListener> named = LISTENERS.get(webView);
        return named == null ? null : named.get(jsObjectName);
    }
}
