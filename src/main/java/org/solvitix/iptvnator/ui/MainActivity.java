/*
 * Hosts a full-screen WebView that runs a web app served by the App-owned loopback server, with a
 * splash screen until the page reports readiness over a message bridge and an error panel with
 * diagnostics when start-up fails. load() resets the per-load flags, takes the server from
 * ShellApp, binds the bridge for that server's origin, loads the page and arms a ready watchdog;
 * SolviTixBridge calls onWebAppReady() to end the wait. Remote-control keys are mapped in
 * dispatchKeyEvent onto window.__solviTix functions run through js(). Lifecycle callbacks move the
 * page between foreground and background, arm the watchdog only while resumed, and reload when
 * data, layout width, screen width or the server changes. A lost renderer rebuilds the Activity,
 * and static counters stop this from looping.
 */
package org.solvitix.iptvnator.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ConsoleMessage;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.util.Collections;

import org.solvitix.iptvnator.Prefs;
import org.solvitix.iptvnator.R;
import org.solvitix.iptvnator.ShellApp;
import org.solvitix.iptvnator.backend.DiagnosticRedactor;
import org.solvitix.iptvnator.server.SolviTixServer;

/**
 * Everything is per instance except the renderer-death counters, which are static so that they
 * outlive the recreate() calls this class makes.
 */
public class MainActivity extends Activity {

    /**
     * One grace period for the page to report readiness. The watchdog may extend it once while the
     * page is still loading, so the wait tops out at 60 s before the timeout screen.
     */
    private static final long READY_TIMEOUT_MS = 30_000;
    /**
     * Long presses are only detected on repeated key-downs. The settings therefore open on the
     * first repeat that arrives at least this long after the initial key-down, not at exactly 650
     * ms.
     */
    private static final long LONG_PRESS_MS = 650;
    /**
     * Delay before the single automatic reload after a transient main-frame load failure.
     */
    private static final long LOAD_RETRY_DELAY_MS = 1200;

    /** Renderer-death loop guard: this many deaths inside the window show the error screen. */
    private static final int RENDERER_DEATH_LIMIT = 3;
    /**
     * Each death is measured against the previous one, not the first. Deaths at 10 s, 50 s and 100
     * s uptime all chain, because each gap is under 60 s, and reach the limit of 3.
     */
    private static final long RENDERER_DEATH_WINDOW_MS = 60_000;
    /**
     * Static so the count carries across the Activity instances that recreate() creates after each
     * death.
     */
    private static int rendererDeaths;
    private static long lastRendererDeathAt;

    /**
     * Bundle key for the route saved in onSaveInstanceState and read back into restoreUrl.
     */
    private static final String STATE_URL = "url";

    private Prefs prefs;
    /**
     * Always refreshed from ShellApp, in load() or the error paths; also read by the bridge
     * listener and the diagnostics.
     */
    private SolviTixServer server;

    private FrameLayout root;
    private WebView webView;
    private View splash;
    private View errorPanel;
    private TextView errorText;

    /**
     * Non-null while the page shows a custom view (fullscreen). Back handling and key routing
     * check it.
     */
    private View customView;
    /**
     * Must be told when the custom view goes away; it is cleared together with customView in
     * onHideCustomView.
     */
    private WebChromeClient.CustomViewCallback customViewCallback;
    private final WebFileChooser fileChooser = new WebFileChooser(this);

    /**
     * Main-looper handler that runs the watchdog and the load retry on the UI thread. Every re-arm
     * removes the pending copy first, so at most one of each is queued.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable readyWatchdog = new Runnable() {
        @Override
        public void run() {
            // Readiness or an error already shown makes a stale watchdog run a no-op.
            if (pageReady || errorPanel.getVisibility() == View.VISIBLE) {
                return;
            }
            // One extra grace period only while the page is still loading; a finished
            // page that never marked itself ready is broken, not slow – fail fast.
            if (!pageFinished && !watchdogExtended) {
                watchdogExtended = true;
                Log.i("SolviTix", "page still loading after " + READY_TIMEOUT_MS + " ms, waiting once more");
                handler.postDelayed(this, READY_TIMEOUT_MS);
                return;
            }
            showLoadTimeout();
        }
    };

    /**
     * Set only by onWebAppReady and reset by load(). It gates the watchdog, the retry, route
     * saving and back handling.
     */
    private boolean pageReady;
    /**
     * Set by onPageFinished. The watchdog uses it to tell a slow page from a page that loaded but
     * never reported ready.
     */
    private boolean pageFinished;
    private boolean watchdogExtended;
    /**
     * Not reset by load(), only by onWebAppReady. The automatic retry therefore happens at most
     * once until the page becomes ready once.
     */
    private boolean loadRetried;
    /**
     * Tracks onResume/onPause. Watchdog arming, the renderer-death counting and recreate()
     * decisions depend on it.
     */
    private boolean resumed;
    /**
     * Route captured in onPause for a ready page. onSaveInstanceState falls back to it once the
     * WebView is gone.
     */
    private String lastRoute;
    /**
     * URL to reopen on the next load(). It comes from saved state or a width change, and load()
     * consumes it once.
     */
    private String restoreUrl;
    /**
     * True only when the WebView constructor threw. It keeps onResume from recreating endlessly.
     */
    private boolean webViewUnavailable;

    private AlertDialog externalDialog;
    /**
     * The last offered URL and its time, which throttle repeated error offers in offerExternal.
     */
    private String lastOfferedUrl;
    private long lastOfferedAt;
    /**
     * Key-down timestamps and fired flags for the BACK and MENU long-press detection in
     * dispatchKeyEvent.
     */
    private long backDownAt;
    private boolean backLongPressFired;
    private long menuDownAt;
    private boolean menuLongPressFired;

    /**
     * Last redacted console error, appended to the load-timeout message. load() clears it.
     */
    private String lastConsoleError;
    /**
     * Layout width passed to the server at the last load. onResume compares it with the saved
     * setting to detect a change.
     */
    private int loadedLayoutWidth;

    // CSS px
    private int loadedScreenWidth;
    /**
     * Origin the web message listener is currently registered for. Null means no listener yet.
     */
    private String bridgeOrigin;

    /**
     * Queued by onReceivedError. It does nothing if the page became ready in the meantime or the
     * Activity is going away.
     */
    private final Runnable loadRetry = new Runnable() {
        @Override
        public void run() {
            if (!isFinishing() && !isDestroyed() && !pageReady) {
                load();
            }
        }
    };

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = new Prefs(this);
        // Only a route saved from a ready page reaches here. load() still rejects it unless it
        // lies under the current server's base URL.
        if (savedInstanceState != null) {
            restoreUrl = savedInstanceState.getString(STATE_URL);
        }
        setContentView(R.layout.activity_main);
        root = findViewById(R.id.root);
        splash = findViewById(R.id.splash);
        errorPanel = findViewById(R.id.error_panel);
        errorText = findViewById(R.id.error_text);
        // Retry calls load(), which recreates the Activity when this instance has no WebView.
        Button retry = findViewById(R.id.error_retry);
        Button settings = findViewById(R.id.error_settings);
        retry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                load();
            }
        });
        settings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSettings();
            }
        });

        // Without a usable WebView the diagnostic error screen is shown instead of a crash.
        try {
            // Creating the WebView is the first point that needs the WebView provider; a missing
            // or broken provider throws here.
            webView = new WebView(this);
            WebView.setWebContentsDebuggingEnabled(prefs.webDebug() || isDebugBuild());
        } catch (RuntimeException e) {
            Log.e("SolviTix", "WebView unavailable", e);
            webView = null;
            webViewUnavailable = true;
            // Server and layout width are fetched only so the diagnostics on the error panel show
            // the port and layout. No clients are installed, and onResume will not recreate
            // because webViewUnavailable is set.
            server = ShellApp.currentServer();
            loadedLayoutWidth = prefs.layoutWidth();
            showError(getString(R.string.webview_unavailable) + "\n" + e);
            return;
        }
        // Index 0 puts the WebView below the splash and error panel from the layout, so those
        // overlays stay visible above it.
        root.addView(webView, 0, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        final WebSettings s = webView.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setUseWideViewPort(true);
        s.setLoadWithOverviewMode(true);
        s.setSupportZoom(false);
        s.setBuiltInZoomControls(false);
        s.setDisplayZoomControls(false);
        // Text zoom is fixed at 100, so system font scaling does not change the page's layout.
        s.setTextZoom(100);
        // File and content URLs are blocked; the page gets its content only through the loopback
        // server.
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(false);
        s.setCacheMode(WebSettings.LOAD_DEFAULT);
        s.setJavaScriptCanOpenWindowsAutomatically(false);
        // The version suffix is appended to the default user agent, with "0" when the version
        // cannot be read.
        s.setUserAgentString(s.getUserAgentString() + " SuperPlayer/" + versionName());
        webView.setBackgroundColor(Color.BLACK);
        webView.setFocusable(true);
        webView.setFocusableInTouchMode(true);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Subframe navigations are never intercepted.
                if (!request.isForMainFrame()) {
                    return false;
                }
                Uri uri = request.getUrl();
                // Anything under the server's base URL stays in the WebView. Every other
                // main-frame navigation returns true below, which cancels it in the WebView.
                if (server != null && uri.toString().startsWith(server.baseUrl())) {
                    return false;
                }
                String scheme = uri.getScheme();
                // Web links are handed to another app; any other scheme is only logged and
                // dropped.
                if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, uri));
                    } catch (RuntimeException e) {
                        toast(getString(R.string.cannot_open_link));
                    }
                } else {
                    Log.w("SolviTix", "blocked navigation to scheme " + scheme);
                }
                return true;
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                if (!request.isForMainFrame()) {
                    return;
                }
                int code = error.getErrorCode();
                // connection, host lookup and timeout failures on the loopback server:
                // restart the server once and retry the page load instead of showing
                // an error panel right away
                boolean transientLoopback = code == ERROR_CONNECT || code == ERROR_HOST_LOOKUP
                        || code == ERROR_TIMEOUT || code == ERROR_IO;
                boolean timedOut = code == ERROR_TIMEOUT;
                // The retry is a full load(), which calls ShellApp.ensureServer() again before
                // reloading.
                if (!loadRetried && (transientLoopback || timedOut)) {
                    loadRetried = true;
                    Log.w("SolviTix", "main frame load failed (" + code + "), restarting the server and retrying once");
                    // Removing first keeps two quick errors from queuing two reloads.
                    handler.removeCallbacks(loadRetry);
                    handler.postDelayed(loadRetry, LOAD_RETRY_DELAY_MS);
                    return;
                }
                showError(getString(R.string.load_error, String.valueOf(error.getDescription()),
                        String.valueOf(code)));
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                // HTTP status errors are never retried; only the main frame's status replaces the
                // page with the error panel.
                if (request.isForMainFrame()) {
                    showError(getString(R.string.load_error, String.valueOf(errorResponse.getReasonPhrase()),
                            String.valueOf(errorResponse.getStatusCode())));
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // onPageFinished can run more than once for one load. Only the first call may arm
                // the watchdog, so in-page navigations do not keep restarting it.
                boolean finishedBefore = pageFinished;
                pageFinished = true;
                // a page that finished loading in background is told it is not in the foreground
                if (!resumed) {
                    // A page that finished while paused would otherwise still think it is in the
                    // foreground, since onPause's signal may have reached an older document.
                    js("window.__solviTix && typeof window.__solviTix.setForeground === 'function'"
                            + " && window.__solviTix.setForeground(false)");
                }
                // the watchdog is only armed while resumed (see armWatchdog)
                if (!finishedBefore && !pageReady && errorPanel.getVisibility() != View.VISIBLE) {
                    armWatchdog();
                }
                // do not steal focus back while the diagnostic error panel is shown
                if (errorPanel.getVisibility() != View.VISIBLE) {
                    view.requestFocus(View.FOCUS_DOWN);
                }
            }

            @Override
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                // a dying renderer can leave an in-flight upload callback; cancel it
                fileChooser.cancel();
                // crashes and deaths while resumed count towards the loop guard; the
                // Activity is recreated only while resumed
                boolean crashed = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && detail.didCrash();
                long now = SystemClock.uptimeMillis();
                if (crashed || resumed) {
                    // Example: a death 20 s after the last one raises 2 to 3. A death 90 s after
                    // the last one restarts the count at 1.
                    rendererDeaths = now - lastRendererDeathAt < RENDERER_DEATH_WINDOW_MS
                            ? rendererDeaths + 1 : 1;
                    lastRendererDeathAt = now;
                }
                Log.w("SolviTix", "web renderer gone"
                        + " (crashed=" + crashed + ", resumed=" + resumed + ", count=" + rendererDeaths + ")");
                // Only a death while visible clears the route; a paused instance keeps lastRoute
                // for onSaveInstanceState.
                if (resumed) {
                    // do not let the replacement instance replay the route that was open
                    lastRoute = null;
                }
                // Pending watchdog and retry runs must not touch the WebView that is destroyed
                // below.
                handler.removeCallbacks(readyWatchdog);
                handler.removeCallbacks(loadRetry);
                root.removeView(view);
                view.destroy();
                // A null webView is what load(), js() and onResume check. A paused instance is
                // rebuilt when onResume sees it.
                webView = null;
                if (resumed) {
                    toast(getString(R.string.renderer_restarted));
                    recreate();
                }
                // Returning true reports the loss as handled, so the app process keeps running.
                return true;
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
                // WebFileChooser owns the callback until it answers or cancel() is called.
                return fileChooser.show(callback, params);
            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage cm) {
                // redact before logs or diagnostics
                if (cm.messageLevel() == ConsoleMessage.MessageLevel.ERROR) {
                    // Only error-level messages are kept, with source and line, and they are
                    // redacted before reaching the log or the error panel.
                    lastConsoleError = DiagnosticRedactor.redact(cm.message()
                            + " (" + cm.sourceId() + ":" + cm.lineNumber() + ")");
                    Log.w("SolviTix", "[console] " + lastConsoleError);
                    // fail fast on a broken bundle instead of waiting for the watchdog
                    if (!pageReady && cm.message().startsWith("Uncaught SyntaxError")) {
                        handler.removeCallbacks(readyWatchdog);
                        showLoadTimeout();
                    }
                }
                // Returning true keeps WebView's default console logging from repeating the
                // message.
                return true;
            }

            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                // A second custom view is refused at once through its own callback, so only one is
                // ever attached.
                if (customView != null) {
                    callback.onCustomViewHidden();
                    return;
                }
                customView = view;
                customViewCallback = callback;
                root.addView(view, new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                // The WebView is hidden rather than removed, so the page keeps running behind the
                // custom view.
                webView.setVisibility(View.GONE);
                // the custom view (e.g. fullscreen video) gets the keys directly
                view.setFocusable(true);
                view.requestFocus();
            }

            @Override
            public void onHideCustomView() {
                if (customView == null) {
                    return;
                }
                root.removeView(customView);
                customView = null;
                webView.setVisibility(View.VISIBLE);
                webView.requestFocus(View.FOCUS_DOWN);
                // The callback is notified after the WebView is visible again, then dropped so it
                // fires only once.
                if (customViewCallback != null) {
                    customViewCallback.onCustomViewHidden();
                }
                customViewCallback = null;
            }
        });

        // too many renderer deaths in a short window: show the error screen instead
        // of loading the page again
        if (rendererDeaths >= RENDERER_DEATH_LIMIT
                && SystemClock.uptimeMillis() - lastRendererDeathAt < RENDERER_DEATH_WINDOW_MS) {
            rendererDeaths = 0;
            server = ShellApp.currentServer();
            loadedLayoutWidth = prefs.layoutWidth();
            showError(getString(R.string.renderer_gone_loop));
            return;
        }

        load();
    }

    private boolean isDebugBuild() {
        // Debug builds always allow remote WebView debugging; release builds only when the
        // webDebug preference is on.
        return (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    private String versionName() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (RuntimeException | PackageManager.NameNotFoundException e) {
            // best-effort metadata only; never let it block the activity lifecycle
            return "0";
        }
    }

    /**
     * Any start or restart of the page goes through here: Retry, the automatic retry, settings
     * changes and width changes.
     */
    private void load() {
        // A Retry press on an instance without a WebView ends up here, and the rebuilt Activity
        // tries to create one again.
        if (webView == null) {
            // no WebView in this instance: rebuild the Activity
            recreate();
            return;
        }
        errorPanel.setVisibility(View.GONE);
        splash.setVisibility(View.VISIBLE);
        // Per-load flags are reset here, but loadRetried is not, so a retry-driven reload cannot
        // trigger another retry.
        pageReady = false;
        pageFinished = false;
        watchdogExtended = false;
        lastConsoleError = null;
        handler.removeCallbacks(readyWatchdog);
        handler.removeCallbacks(loadRetry);
        // keep the screen on while the page loads
        setKeepScreenOn(true);
        // Both widths are snapshotted now so onResume and onConfigurationChanged can detect later
        // changes.
        loadedLayoutWidth = prefs.layoutWidth();
        loadedScreenWidth = screenCssWidth(this);
        // always use the App-owned server, never a reference kept by an older Activity
        server = ((ShellApp) getApplication()).ensureServer();
        if (server == null) {
            showError(getString(R.string.server_error));
            return;
        }
        // do not load an origin that cannot be bridged; a page without the bridge
        // cannot report readiness and would spin the splash until the watchdog
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            showError(getString(R.string.webview_bridge_unavailable));
            return;
        }
        // Registers or re-registers the bridge for the current port before the page loads, so the
        // page's first ready message is not missed.
        bindBridge();
        // The toast names both the configured port and the one actually in use.
        if (ShellApp.onFallbackPort()) {
            toast(getString(R.string.port_fallback, prefs.serverPort(), server.port()));
        }
        server.setLayoutWidth(loadedLayoutWidth);
        server.setScreenWidth(loadedScreenWidth);
        // A restored route from another port or origin fails the prefix test and the base URL is
        // loaded instead.
        String target = (restoreUrl != null && restoreUrl.startsWith(server.baseUrl()))
                ? restoreUrl : server.baseUrl();
        restoreUrl = null;
        webView.setVisibility(View.VISIBLE);
        webView.loadUrl(target);
        webView.requestFocus(View.FOCUS_DOWN);
        // Silently skipped when paused; onResume arms it later.
        armWatchdog();
    }

    private void bindBridge() {
        // The origin depends only on the port, so the listener survives reloads on the same server
        // and is replaced when the port changes.
        String origin = "http://127.0.0.1:" + server.port();
        if (origin.equals(bridgeOrigin)) {
            return;
        }
        if (bridgeOrigin != null) {
            // Listeners are keyed by the name "SolviTix", so the old one is removed before a new
            // one is added under the same name.
            WebViewCompat.removeWebMessageListener(webView, "SolviTix");
        }
        final SolviTixBridge bridge = new SolviTixBridge(this);
        // the active origin is pinned; stale or off-origin messages are ignored
        WebViewCompat.addWebMessageListener(webView, "SolviTix", Collections.singleton(origin),
                (view, message, sourceOrigin, isMainFrame, replyProxy) -> {
                    // Messages are dropped unless they come from this instance's current WebView,
                    // from the main frame, from the origin that is still active, and as a string.
                    // Messages after a port change or after the WebView was replaced are ignored.
                    if (view == webView && server != null && isMainFrame
                            && origin.equals(bridgeOrigin)
                            && origin.equals(sourceOrigin.toString())
                            && message.getType() == WebMessageCompat.TYPE_STRING) {
                        bridge.receive(message.getData());
                    }
                });
        bridgeOrigin = origin;
    }

    /** Re-arms the ready watchdog for one grace period – only when the Activity is resumed.
     * A load finishing while the Activity is not resumed stays silent until onResume. */
    private void armWatchdog() {
        // Removing before posting keeps a single pending watchdog, and also cancels it when called
        // while paused.
        handler.removeCallbacks(readyWatchdog);
        if (!resumed) {
            return;
        }
        handler.postDelayed(readyWatchdog, READY_TIMEOUT_MS);
    }

    /** Keeps the screen on while the page loads; cleared once the page is ready or the
     * error screen replaces it. */
    void setKeepScreenOn(boolean on) {
        if (on) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * Reached from both the watchdog and the syntax-error path. The guard keeps the second caller
     * from rewriting an error already shown.
     */
    private void showLoadTimeout() {
        if (pageReady || errorPanel.getVisibility() == View.VISIBLE) {
            return;
        }
        String msg = getString(R.string.load_timeout);
        if (lastConsoleError != null) {
            msg += "\n" + lastConsoleError;
        }
        showError(msg);
    }

    /**
     * The splash is hidden before the panel is shown, and the diagnostics block is always appended
     * below the message.
     */
    private void showError(String message) {
        // a failed start must release the keep-screen-on flag
        setKeepScreenOn(false);
        splash.setVisibility(View.GONE);
        errorText.setText(message + "\n\n" + diagnostics());
        errorPanel.setVisibility(View.VISIBLE);
        View retry = errorPanel.findViewById(R.id.error_retry);
        // Focus goes to Retry so a remote can act on the panel without touching the WebView behind
        // it.
        retry.requestFocus();
    }

    /**
     * Example: 1920 px at density 2.0 gives 960, and 1280 px at density 1.5 gives 853.33, rounded
     * to 853. A zero or negative density gives 0.
     */
    static int screenCssWidth(Context context) {
        DisplayMetrics m = context.getResources().getDisplayMetrics();
        // guard against a zero or negative density
        if (m.density <= 0f) {
            return 0;
        }
        return Math.round(m.widthPixels / m.density);
    }

    static String screenInfo(Context context) {
        DisplayMetrics m = context.getResources().getDisplayMetrics();
        return m.widthPixels + "×" + m.heightPixels + " px, density " + m.density
                + " → " + screenCssWidth(context) + " px CSS";
    }

    /**
     * Builds the diagnostics block from the WebView engine, OS, port, screen and layout width. It
     * only reads state and can run with or without a WebView.
     */
    String diagnostics() {
        String chromeVersion = "?";
        String webViewPackage = "";
        try {
            // WebView lookups can throw when the WebView provider is unavailable;
            // diagnostics run on every error-screen path and must not crash it
            String ua = WebSettings.getDefaultUserAgent(this);
            // The engine version is the text after "Chrome/", which is 7 characters, up to the
            // next space or the end. For "… Chrome/X.Y Mobile" it yields "X.Y"; without the marker
            // it stays "?".
            int chrome = ua.indexOf("Chrome/");
            if (chrome >= 0) {
                int end = ua.indexOf(' ', chrome);
                chromeVersion = ua.substring(chrome + 7, end > 0 ? end : ua.length());
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                PackageInfo wv = WebView.getCurrentWebViewPackage();
                if (wv != null) {
                    webViewPackage = wv.packageName + " " + wv.versionName;
                }
            }
        } catch (RuntimeException e) {
            webViewPackage = "unavailable (" + e.getClass().getSimpleName() + ")";
        }
        // "-" when no server was obtained, such as after a failed ensureServer().
        String port = server == null ? "-" : String.valueOf(server.port());
        // once the server fell back from the configured port, the saved setting and
        // the effective endpoint diverge – the diagnostics show both
        if (server != null && ShellApp.onFallbackPort()) {
            port += " (temporary, saved data on " + prefs.serverPort() + ")";
        }
        return getString(R.string.diagnostics, chromeVersion, webViewPackage,
                Build.MODEL, Build.VERSION.RELEASE, port,
                screenInfo(this) + ", layout " + loadedLayoutWidth);
    }

    /**
     * Handles the remote keys before normal dispatch, so the page sees none of the consumed keys
     * as DOM key events.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int code = event.getKeyCode();
        int action = event.getAction();

        // While the error panel is up (and no custom view), every key goes to normal dispatch so
        // the panel buttons work. Focus is first pulled off the hidden WebView.
        if (customView == null && errorPanel.getVisibility() == View.VISIBLE) {
            // keep the focus on the error panel buttons instead of the WebView underneath
            View focus = getCurrentFocus();
            if (focus == null || focus == webView) {
                errorPanel.findViewById(R.id.error_retry).requestFocus();
            }
            return super.dispatchKeyEvent(event);
        }

        switch (code) {
            case KeyEvent.KEYCODE_BACK:
                if (action == KeyEvent.ACTION_DOWN) {
                    // The first key-down starts the timer and repeats test it. Example: held for
                    // 800 ms, the first repeat at or after 650 ms opens the settings, and the
                    // key-up then skips handleBack.
                    if (event.getRepeatCount() == 0) {
                        backDownAt = SystemClock.uptimeMillis();
                        backLongPressFired = false;
                    } else if (!backLongPressFired
                            && SystemClock.uptimeMillis() - backDownAt >= LONG_PRESS_MS) {
                        backLongPressFired = true;
                        openSettings();
                    }
                } else if (action == KeyEvent.ACTION_UP) {
                    // A cancelled key-up never counts as a short press.
                    if (!backLongPressFired && !event.isCanceled()) {
                        handleBack();
                    }
                    backLongPressFired = false;
                }
                // Every BACK event is consumed, so the system's default back never runs; leaving
                // the app goes through handleBack only.
                return true;

            case KeyEvent.KEYCODE_MENU:
            case KeyEvent.KEYCODE_BUTTON_Y:
            case KeyEvent.KEYCODE_TV_MEDIA_CONTEXT_MENU:
                // a long press opens the settings instead of the page's menu()
                if (action == KeyEvent.ACTION_DOWN) {
                    if (event.getRepeatCount() == 0) {
                        menuDownAt = SystemClock.uptimeMillis();
                        menuLongPressFired = false;
                    } else if (!menuLongPressFired
                            && SystemClock.uptimeMillis() - menuDownAt >= LONG_PRESS_MS) {
                        menuLongPressFired = true;
                        openSettings();
                    }
                } else if (action == KeyEvent.ACTION_UP) {
                    // A short press asks the page for its menu on key-up; a long press has already
                    // opened the settings instead.
                    if (!menuLongPressFired) {
                        js("window.__solviTix && window.__solviTix.menu()");
                    }
                    menuLongPressFired = false;
                }
                return true;

            // confirm keys: repeated key-downs are swallowed, everything else goes
            // through normal dispatch
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_NUMPAD_ENTER:
                // Only the first key-down of a held confirm key reaches the page, which avoids
                // repeated activations.
                if (action == KeyEvent.ACTION_DOWN && event.getRepeatCount() > 0) {
                    return true;
                }
                return super.dispatchKeyEvent(event);

            case KeyEvent.KEYCODE_MEDIA_PLAY:
                // Play, pause, play/pause and stop act once per press; their key-ups and repeats
                // are consumed without effect.
                if (action == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                    media("play");
                }
                return true;
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                if (action == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                    media("pause");
                }
                return true;
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_HEADSETHOOK:
                if (action == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                    media("playpause");
                }
                return true;
            case KeyEvent.KEYCODE_MEDIA_STOP:
                if (action == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                    media("stop");
                }
                return true;
            // seek keys fire on every key-down, including repeats while held
            case KeyEvent.KEYCODE_MEDIA_REWIND:
                // Held seek keys send a command on every repeat, so holding keeps seeking.
                if (action == KeyEvent.ACTION_DOWN) {
                    media("rewind");
                }
                return true;
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                if (action == KeyEvent.ACTION_DOWN) {
                    media("fastforward");
                }
                return true;
            default:
                return super.dispatchKeyEvent(event);
        }
    }

    /**
     * Back goes to the page's own back handler when there is one, with exitFullscreen or
     * history.back() as fallbacks. The script's result is discarded by js().
     */
    private void handleBack() {
        if (customView != null) {
            js("window.__solviTix ? window.__solviTix.back()"
                    + " : (document.fullscreenElement && document.exitFullscreen(), true)");
        } else if (pageReady && webView != null && webView.getVisibility() == View.VISIBLE) {
            js("window.__solviTix ? window.__solviTix.back()"
                    + " : (history.length > 1 ? (history.back(), true) : false)");
        } else {
            // no running shell (loading/diagnostic screen shown): BACK leaves the app
            finishAffinity();
        }
    }

    private void media(String command) {
        // The command is spliced into the script as a quoted literal; every caller passes a fixed
        // word.
        js("window.__solviTix && window.__solviTix.media('" + command + "')");
    }

    private void js(String script) {
        // After renderer death or a failed WebView creation there is no WebView, so every page
        // call becomes a no-op.
        if (webView == null) {
            return; // no WebView – nothing to drive
        }
        webView.evaluateJavascript(script, null);
    }

    // ── bridge callbacks (see SolviTixBridge) ─────────────────────────────────

    void onWebAppReady() {
        pageReady = true;
        loadRetried = false;
        setKeepScreenOn(false);
        handler.removeCallbacks(readyWatchdog);
        handler.removeCallbacks(loadRetry);
        // a late ready after a timeout/error dismisses that error screen
        splash.setVisibility(View.GONE);
        errorPanel.setVisibility(View.GONE);
        if (webView != null) {
            webView.requestFocus(View.FOCUS_DOWN);
        }
    }

    void openExternal(String url, String title) {
        // A blank URL gives a toast; otherwise the trimmed URL goes to ExternalPlayer with the
        // preferred player package.
        if (url == null || url.trim().isEmpty()) {
            toast(getString(R.string.no_stream_to_open));
            return;
        }
        ExternalPlayer.open(this, url.trim(), title, prefs.externalPlayerPackage());
    }

    /**
     * Asks the user whether to open a stream externally. Error offers depend on the
     * promptExternalOnError setting, and only one dialog is shown at a time.
     */
    void offerExternal(final String url, final String title, final boolean error) {
        if (url == null || url.isEmpty() || webView == null || isFinishing()) {
            return;
        }
        // offers for failed streams only when enabled in settings
        if (error && !prefs.promptExternalOnError()) {
            return;
        }
        if (externalDialog != null && externalDialog.isShowing()) {
            return;
        }
        // rate-limit repeated error offers for the same URL
        long now = SystemClock.uptimeMillis();
        // Example: an error offer for a URL at t=1000 ms, dismissed, then again at 4000 ms is
        // suppressed (3000 < 5000); at 7000 ms it is shown. Non-error offers are never throttled
        // but still update these fields.
        if (error && url.equals(lastOfferedUrl) && now - lastOfferedAt < 5000) {
            return;
        }
        lastOfferedUrl = url;
        lastOfferedAt = now;
        externalDialog = new AlertDialog.Builder(this)
                .setTitle(error ? R.string.external_prompt_title_error : R.string.external_prompt_title)
                .setMessage(getString(R.string.external_prompt_message,
                        title != null && !title.isEmpty() ? title : url))
                .setPositiveButton(R.string.external_prompt_open, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openExternal(url, title);
                    }
                })
                .setNegativeButton(R.string.external_prompt_cancel, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Clearing the field on dismiss lets the next offer open a dialog, and
                        // focus returns to the page.
                        externalDialog = null;
                        if (webView != null) {
                            webView.requestFocus(View.FOCUS_DOWN);
                        }
                    }
                })
                .show();
    }

    void showExitHint() {
        toast(getString(R.string.press_back_again));
    }

    void toast(String text) {
        // Null or empty text never produces a toast.
        if (text == null || text.isEmpty()) {
            return;
        }
        // application context avoids holding on to the Activity
        Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT).show();
    }

    void showKeyboard() {
        if (webView == null || isFinishing()) {
            return;
        }
        // Focus moves to the WebView before asking for the keyboard, so the input method attaches
        // to it.
        webView.requestFocus(View.FOCUS_DOWN);
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(webView, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * Opened by BACK/MENU long presses and the error panel. onResume picks up its effects
     * (dataCleared, layout width) afterwards.
     */
    void openSettings() {
        startActivity(new Intent(this, SettingsActivity.class));
    }

    // ── activity lifecycle ───────────────────────────────────────────────────

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        hideSystemUi();
        // A WebView lost while paused is rebuilt here, but never after the constructor failed,
        // which would recreate forever.
        if (webView == null) {
            // the WebView was lost (e.g. renderer gone): rebuild, unless it could
            // never be created at all
            if (!webViewUnavailable) {
                recreate();
            }
            return;
        }
        webView.onResume();
        js("window.__solviTix && typeof window.__solviTix.setForeground === 'function'"
                + " && window.__solviTix.setForeground(true)");
        // leave the focus on the error panel while it is shown
        if (errorPanel.getVisibility() != View.VISIBLE) {
            webView.requestFocus(View.FOCUS_DOWN);
        }
        // A load started while paused got no watchdog from armWatchdog; it gets its full grace
        // period now.
        if (!pageReady && errorPanel.getVisibility() != View.VISIBLE) {
            armWatchdog();
        }
        // data was cleared in the settings: drop the cache and reload
        if (SettingsActivity.dataCleared) {
            // The static flag is cleared before reloading so it triggers exactly one reload.
            SettingsActivity.dataCleared = false;
            if (webView != null) {
                webView.clearCache(true);
            }
            load();
            return;
        }
        // the layout width setting changed: reload with the new value
        if (server != null && prefs.layoutWidth() != loadedLayoutWidth) {
            load();
            return;
        }
        // on a fallback port, reload when the App now holds a different server
        if (server != null && ShellApp.onFallbackPort()) {
            ShellApp app = (ShellApp) getApplication();
            // While on a fallback port, ShellApp may now hold a different server; a different
            // instance means the page must reload against it.
            if (app.ensureServer() != server) {
                load();
            }
        }
    }

    @Override
    protected void onPause() {
        // Cleared first so no watchdog fires while the Activity is in the background.
        resumed = false;
        // a paused Activity must not leave the watchdog armed
        handler.removeCallbacks(readyWatchdog);
        if (webView != null) {
            // only a ready page's route is worth restoring
            lastRoute = pageReady ? webView.getUrl() : null;
            // tell the page it is in the background, or pause all media elements directly
            js("(function(){if(window.__solviTix && typeof window.__solviTix.setForeground === 'function')"
                    + "{window.__solviTix.setForeground(false);}"
                    + "else{document.querySelectorAll('video,audio').forEach(function(m){m.pause();});}})()");
            webView.onPause();
        }
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A live WebView's URL counts only when the page is ready. After renderer death the route
        // from onPause is used, which stays null when the death happened while resumed.
        String route = webView != null ? (pageReady ? webView.getUrl() : null) : lastRoute;
        if (route != null) {
            outState.putString(STATE_URL, route);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        hideSystemUi();
        // reload on the current route when the CSS screen width changed
        if (webView != null && server != null && errorPanel.getVisibility() != View.VISIBLE
                && screenCssWidth(this) != loadedScreenWidth) {
            restoreUrl = webView.getUrl();
            load();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results are offered to the file chooser first; anything it does not claim goes to the
        // default handling.
        if (!fileChooser.onActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        // The pending upload and queued runnables are dropped before the WebView is torn down, so
        // none of them reaches a destroyed view.
        fileChooser.cancel();
        handler.removeCallbacks(readyWatchdog);
        handler.removeCallbacks(loadRetry);
        if (webView != null) {
            webView.loadUrl("about:blank");
            root.removeView(webView);
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    private void hideSystemUi() {
        // Re-applied on resume and on configuration changes, since the system can show its bars
        // again in between.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }
}
