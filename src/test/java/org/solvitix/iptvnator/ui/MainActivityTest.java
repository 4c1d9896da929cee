/* MainActivity under Robolectric as a device would run it: start, page bridge, remote keys,
 * file upload, failure screens and lifecycle (J1, J8, J9, J12-J14). */
package org.solvitix.iptvnator.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ConsoleMessage;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.webkit.WebMessageCompat;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import org.solvitix.iptvnator.Http;
import org.solvitix.iptvnator.Prefs;
import org.solvitix.iptvnator.R;
import org.solvitix.iptvnator.ShadowFileChooserParams;
import org.solvitix.iptvnator.ShadowWebViewCompat;
import org.solvitix.iptvnator.ShadowWebViewFeature;
import org.solvitix.iptvnator.ShellApp;

/**
 * The shadows stand in for the WebView provider, so the feature check, message listeners and
 * file-chooser results work under Robolectric.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowWebViewFeature.class, ShadowWebViewCompat.class, ShadowFileChooserParams.class})
public class MainActivityTest {
    // Both are replaced on every start(), so the helpers below always act on the newest activity.
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void clearFlags() {
        // dataCleared is static and survives between tests. Resetting it keeps a resume from
        // reloading the page unless a test sets it.
        SettingsActivity.dataCleared = false;
    }

    private MainActivity start() {
        return start(null);
    }

    // With a saved Bundle, setup passes it through creation so the activity restores from it.
    private MainActivity start(Bundle saved) {
        controller = Robolectric.buildActivity(MainActivity.class);
        controller = saved == null ? controller.setup() : controller.setup(saved);
        activity = controller.get();
        return activity;
    }

    private WebView webView() {
        // The tests rely on the WebView being the first child of R.id.root.
        return (WebView) ((ViewGroup) activity.findViewById(R.id.root)).getChildAt(0);
    }

    private String base() {
        // The base URL ends in "/", as the load assertions show.
        return ShellApp.currentServer().baseUrl();
    }

    private void post(String message) {
        WebView view = webView();
        // The message is delivered as the page would send it: from the server's origin (the base
        // without its trailing slash), in the main frame, with no reply proxy. This needs the
        // activity to have registered the "SolviTix" listener.
        ShadowWebViewCompat.listener(view, "SolviTix").onPostMessage(view, new WebMessageCompat(message),
                Uri.parse(base().substring(0, base().length() - 1)), true, null);
    }

    private String lastJs() {
        return shadowOf(webView()).getLastEvaluatedJavascript();
    }

    private boolean visible(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private String errorText() {
        return ((TextView) activity.findViewById(R.id.error_text)).getText().toString();
    }

    private void key(int action, int code, int repeat) {
        // The repeat count is what tells the activity about key repeats, and the event times are
        // left at 0.
        activity.dispatchKeyEvent(new KeyEvent(0, 0, action, code, repeat));
    }

    private void idle(long ms) {
        // Advances the main looper's clock by ms and runs the delayed tasks that fall due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static void savePort(int port) {
        // The running server is stopped first so that the next start() binds the newly saved port.
        // commit() writes the preference synchronously.
        ShellApp.currentServer().stop();
        PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication())
                .edit().putInt("server_port", port).commit();
    }

    @Test
    public void startLoadsTheServersPageOnTheSavedPort() throws IOException {
        // The first start creates the application and its server, so savePort has a server to
        // stop.
        start();
        int port = Http.freePort();
        savePort(port);
        start();
        assertEquals("http://127.0.0.1:" + port + "/", shadowOf(webView()).getLastLoadedUrl());
        // The splash stays up until the page reports onReady.
        assertTrue(visible(R.id.splash));
        assertEquals(200, Http.get("http://127.0.0.1:" + port + "/api/health").status);
    }

    @Test
    public void takenPortFallsBackUntilTheSavedPortIsFree() throws IOException {
        start();
        int saved = Http.freePort();
        savePort(saved);
        try (ServerSocket holder = new ServerSocket(saved, 1, InetAddress.getByName("127.0.0.1"))) {
            start();
            int actual = ShellApp.currentServer().port();
            assertNotEquals(saved, actual);
            assertTrue(ShellApp.onFallbackPort());
            assertEquals("http://127.0.0.1:" + actual + "/", shadowOf(webView()).getLastLoadedUrl());
            assertEquals(activity.getString(R.string.port_fallback, saved, actual), ShadowToast.getTextOfLatestToast());
            // Diagnostics name both ports: the temporary one and the saved one that holds the
            // data.
            assertTrue(activity.diagnostics().contains(actual + " (temporary, saved data on " + saved + ")"));
        }
        // Try-with-resources has released the saved port by now, so a resume moves the server back
        // to it and reloads.
        controller.pause().resume();
        assertFalse(ShellApp.onFallbackPort());
        assertEquals("http://127.0.0.1:" + saved + "/", shadowOf(webView()).getLastLoadedUrl());
    }

    @Test
    public void bridgeActsOnPageMessages() {
        start();
        // Bridge messages are JSON arrays of a command name followed by its arguments.
        post("[\"onReady\"]");
        assertFalse(visible(R.id.splash));
        post("[\"toast\",\"Hello\"]");
        assertEquals("Hello", ShadowToast.getTextOfLatestToast());
        post("[\"setKeepScreenOn\",true]");
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        post("[\"openSettings\"]");
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The URL is trimmed before the view intent is built, and the title goes into EXTRA_TITLE.
        post("[\"openExternal\",\" http://a/s.m3u8 \",\"News\"]");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Uri.parse("http://a/s.m3u8"), view.getData());
        assertEquals("News", view.getStringExtra(Intent.EXTRA_TITLE));
        post("[\"showKeyboard\"]");
        assertTrue(shadowOf((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).isSoftInputVisible());
        post("[\"showExitHint\"]");
        assertEquals(activity.getString(R.string.press_back_again), ShadowToast.getTextOfLatestToast());
        post("[\"onUrlCopied\",\"http://a/s.m3u8\",\"News\"]");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The dialog is dismissed so that it does not linger for the rest of the test.
        dialog.dismiss();
        post("[\"exitApp\"]");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void bridgeDropsMalformedAndMistypedMessages() {
        start();
        post("[\"onReady\"]");
        post("[\"toast\",\"first\"]");
        // Rejected in turn: truncated JSON, an object instead of an array, a number where text is
        // expected, an unknown command, a non-string name, a message over 70000 characters and the
        // string "true" where a boolean is expected.
        for (String message : new String[] {"[\"toast\",", "{\"toast\":\"x\"}", "[\"toast\",1]", "[\"unknown\",\"x\"]",
                "[1,\"x\"]", "[\"toast\",\"" + "x".repeat(70000) + "\"]", "[\"setKeepScreenOn\",\"true\"]"}) {
            post(message);
        }
        // Only the valid "first" toast was shown.
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void playbackErrorsAreOfferedOnlyWhenEnabledAndThrottled() {
        start();
        // With the external-player preference off, a playback error shows no dialog.
        post("[\"onPlaybackError\",\"http://a/1\",\"News\"]");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        new Prefs(activity).setPromptExternalOnError(true);
        post("[\"onPlaybackError\",\"http://a/1\",\"News\"]");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.external_prompt_message, "News"),
                shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The accepted choice takes effect only once the looper runs, hence idle(0).
        idle(0);
        assertEquals(Uri.parse("http://a/1"), shadowOf(activity).getNextStartedActivity().getData());
        // Cleared so that the next null check sees only dialogs shown after this point.
        ShadowAlertDialog.reset();
        post("[\"onPlaybackError\",\"http://a/1\",\"News\"]");
        // The same error straight after an offer is throttled.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // After 5000 ms the throttle window is over and the offer returns.
        idle(5000);
        post("[\"onPlaybackError\",\"http://a/1\",\"News\"]");
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void remoteKeysDriveThePage() {
        start();
        // Before onReady, BACK finishes the activity instead of going to the page.
        key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0);
        assertTrue("BACK leaves while no page runs", activity.isFinishing());
        start();
        post("[\"onReady\"]");
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0);
        key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0);
        // After onReady, a short BACK press on key up calls the page's back hook, and the activity
        // stays.
        assertTrue(lastJs().startsWith("window.__solviTix ? window.__solviTix.back()"));
        assertFalse(activity.isFinishing());
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU, 0);
        key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU, 0);
        assertEquals("window.__solviTix && window.__solviTix.menu()", lastJs());
        // For both keys, a repeated key down after 700 ms counts as a long press and opens
        // settings.
        for (int code : new int[] {KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_MENU}) {
            key(KeyEvent.ACTION_DOWN, code, 0);
            idle(700);
            key(KeyEvent.ACTION_DOWN, code, 1);
            assertEquals(SettingsActivity.class.getName(),
                    shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
            String before = lastJs();
            key(KeyEvent.ACTION_UP, code, 0);
            // The key up that ends a long press is not passed to the page.
            assertEquals("a long press does not reach the page", before, lastJs());
        }
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, 0);
        assertEquals("window.__solviTix && window.__solviTix.media('playpause')", lastJs());
        // Media keys go to the page on key down, repeats included.
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD, 3);
        assertEquals("window.__solviTix && window.__solviTix.media('fastforward')", lastJs());
        // A repeated DPAD_CENTER key down is reported as handled.
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER, 2)));
    }

    private static WebChromeClient.FileChooserParams params(int mode) {
        // A stub that has only a mode and no accept types. createIntent returns null, so the
        // activity builds its own picker intent.
        return new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return mode; }
            @Override public String[] getAcceptTypes() { return new String[0]; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return null; }
        };
    }

    @Test
    public void fileChooserHandsPickedDocumentsToThePage() {
        start();
        WebChromeClient chrome = shadowOf(webView()).getWebChromeClient();
        // One slot per chooser request records whether the callback ran and what it received.
        Uri[][] answer = new Uri[2][];
        boolean[] answered = new boolean[2];
        chrome.onShowFileChooser(webView(), value -> { answered[0] = true; answer[0] = value; },
                params(WebChromeClient.FileChooserParams.MODE_OPEN));
        chrome.onShowFileChooser(webView(), value -> { answered[1] = true; answer[1] = value; },
                params(WebChromeClient.FileChooserParams.MODE_OPEN));
        // A second request while the first is pending gets null at once.
        assertTrue("a second request is answered at once", answered[1]);
        assertNull(answer[1]);
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        Uri doc = Uri.parse("content://docs/list.m3u");
        // The shadow turns this single-URI result into a one-element array for the first callback.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(doc));
        assertEquals(1, answer[0].length);
        assertEquals(doc, answer[0][0]);

        chrome.onShowFileChooser(webView(), value -> answer[1] = value, params(WebChromeClient.FileChooserParams.MODE_OPEN));
        picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Preset to a non-null value, so the null check below proves the callback ran with null.
        answer[1] = new Uri[0];
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///sdcard/x")));
        assertNull("only readable content URIs pass", answer[1]);
    }

    private static WebResourceRequest mainFrame(String url) {
        // A main-frame GET stub, since only main-frame failures reach the error handling here.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return null; }
        };
    }

    private static WebResourceError error(int code) {
        // The description "net::ERR_<code>" is what the panel shows, next to the code.
        return new WebResourceError() {
            @Override public int getErrorCode() { return code; }
            @Override public CharSequence getDescription() { return "net::ERR_" + code; }
        };
    }

    @Test
    public void loadFailureRetriesOnceThenShowsTheErrorPanel() {
        start();
        WebViewClient client = shadowOf(webView()).getWebViewClient();
        // The first main-frame failure shows no panel and schedules one retry.
        client.onReceivedError(webView(), mainFrame(base()), error(-6));
        assertFalse(visible(R.id.error_panel));
        // Within 1200 ms the retry reloads and the splash is back.
        idle(1200);
        assertTrue(visible(R.id.splash));
        client.onReceivedError(webView(), mainFrame(base()), error(-6));
        assertTrue(visible(R.id.error_panel));
        assertTrue(errorText().startsWith(activity.getString(R.string.load_error, "net::ERR_-6", "-6")));
        // The panel text also names the server port.
        assertTrue(errorText().contains("Port: " + ShellApp.currentServer().port()));
        activity.findViewById(R.id.error_retry).performClick();
        assertFalse(visible(R.id.error_panel));
        // A main-frame HTTP error uses its reason phrase and status code in the same message.
        client.onReceivedHttpError(webView(), mainFrame(base()),
                new WebResourceResponse("text/plain", "utf-8", 500, "Server Error", null, new ByteArrayInputStream(new byte[0])));
        assertTrue(errorText().startsWith(activity.getString(R.string.load_error, "Server Error", "500")));
        activity.findViewById(R.id.error_settings).performClick();
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void readyWatchdogWaitsOnceForALoadingPage() {
        start();
        // After 30 s without onReady the page is still loading, so it gets one more period.
        idle(30_000);
        assertFalse("still loading: one more grace period", visible(R.id.error_panel));
        idle(30_000);
        // After a second 30 s the timeout panel shows.
        assertTrue(visible(R.id.error_panel));
        assertTrue(errorText().startsWith(activity.getString(R.string.load_timeout)));
        post("[\"onReady\"]");
        assertFalse("a late ready dismisses the timeout", visible(R.id.error_panel));

        start();
        // Once the page has finished loading without getting ready, the first 30 s is enough to
        // fail.
        shadowOf(webView()).getWebViewClient().onPageFinished(webView(), base());
        idle(30_000);
        assertTrue("a finished page that never got ready fails at once", visible(R.id.error_panel));
    }

    @Test
    public void syntaxErrorFailsFastWithTheSecretsHidden() {
        start();
        // An error-level SyntaxError on the console opens the panel at once and shows its message
        // and source.
        shadowOf(webView()).getWebChromeClient().onConsoleMessage(new ConsoleMessage(
                "Uncaught SyntaxError: Unexpected token", "http://h/live/user1/pass1/1.ts?token=abc", 3,
                ConsoleMessage.MessageLevel.ERROR));
        assertTrue(visible(R.id.error_panel));
        String text = errorText();
        // The source URL is redacted, so the user, password and token never reach the screen.
        assertTrue(text, text.contains("Uncaught SyntaxError: Unexpected token (http://h/live/***/***/1.ts?token=***)"));
        assertFalse(text.contains("pass1"));
    }

    private static RenderProcessGoneDetail crash() {
        // A renderer exit that reports a crash.
        return new RenderProcessGoneDetail() {
            @Override public boolean didCrash() { return true; }
            @Override public int rendererPriorityAtExit() { return 0; }
        };
    }

    @Test
    public void rendererLossRecreatesUntilItLoops() {
        // The first three renderer losses are each handled (true), followed by a toast and a fresh
        // start.
        for (int death = 1; death <= 3; death++) {
            start();
            WebView lost = webView();
            assertTrue(shadowOf(lost).getWebViewClient().onRenderProcessGone(lost, crash()));
            assertEquals(activity.getString(R.string.renderer_restarted), ShadowToast.getTextOfLatestToast());
        }
        start();
        // After three losses in a row, the next start shows the loop panel instead of the page.
        // The count survives new activities.
        assertTrue(visible(R.id.error_panel));
        assertTrue(errorText().startsWith(activity.getString(R.string.renderer_gone_loop)));
        start();
        // Once the loop panel has been shown, the count starts over and the next start is normal.
        assertFalse("the guard resets its count", visible(R.id.error_panel));
    }

    @Test
    public void lifecycleTellsThePageAndReloadsOnChanges() throws IOException {
        start();
        post("[\"onReady\"]");
        controller.pause();
        // Pause and resume tell the page it has gone to the background or come back, and nothing
        // reloads while settings are unchanged.
        assertTrue(lastJs().contains("window.__solviTix.setForeground(false)"));
        controller.resume();
        assertTrue(lastJs().endsWith("window.__solviTix.setForeground(true)"));
        assertFalse("nothing changed: no reload", visible(R.id.splash));

        // A new layout width reloads the page on resume, and the served index now carries
        // width=960.
        new Prefs(activity).setLayoutWidth(960);
        controller.pause().resume();
        assertTrue(visible(R.id.splash));
        assertTrue(Http.get(base()).body.contains("width=960"));

        post("[\"onReady\"]");
        // Cleared data forces a reload on resume, and the flag is reset afterwards.
        SettingsActivity.dataCleared = true;
        controller.pause().resume();
        assertTrue(visible(R.id.splash));
        assertFalse(SettingsActivity.dataCleared);

        post("[\"onReady\"]");
        // A configuration change to a 960dp width changes the CSS screen width, so the page
        // reloads.
        org.robolectric.RuntimeEnvironment.setQualifiers("w960dp-h540dp");
        controller.configurationChange();
        assertTrue("a new CSS screen width reloads", visible(R.id.splash));

        post("[\"onReady\"]");
        webView().loadUrl(base() + "playlists/7");
        Bundle state = new Bundle();
        // The saved state carries the page's current URL, and the new activity loads /playlists/7
        // instead of the start page.
        controller.pause().saveInstanceState(state);
        start(state);
        assertEquals(base() + "playlists/7", shadowOf(webView()).getLastLoadedUrl());
    }
}
