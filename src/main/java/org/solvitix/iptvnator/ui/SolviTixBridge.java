/*
 * Decodes messages from the web page as JSON arrays whose first element names a call. It checks
 * each argument's type, then calls the matching MainActivity method. Anything oversized,
 * malformed, mistyped or unknown is dropped silently.
 */
package org.solvitix.iptvnator.ui;

import android.util.Log;

import java.util.List;

import org.solvitix.iptvnator.backend.Json;

/**
 * Dispatches messages from the web frontend. Each message is a JSON array: a method
 * name followed by its arguments. Every argument is checked in shape and size before
 * it touches the app; unknown methods are ignored, never echoed back.
 */
final class SolviTixBridge {

    private final MainActivity activity;

    SolviTixBridge(MainActivity activity) {
        this.activity = activity;
    }

    void receive(String payload) {
        // Payloads longer than 65536 characters are dropped before parsing.
        if (payload == null || payload.length() > 64 * 1024) return;
        Object decoded;
        try {
            decoded = Json.parse(payload);
        } catch (Json.JsonException | NumberFormatException malformed) {
            return;
        }
        if (!(decoded instanceof List)) return;
        List<?> call = (List<?>) decoded;
        String method = stringAt(call, 0);
        // A missing or non-string first element ends the call.
        if (method == null) return;
        switch (method) {
            case "onReady":
                Log.i("SolviTix", "web app ready");
                activity.onWebAppReady();
                return;
            case "toast": {
                String message = stringAt(call, 1);
                if (message != null) activity.toast(message);
                return;
            }
            case "openSettings":
                activity.openSettings();
                return;
            case "setKeepScreenOn":
                // Only a JSON boolean is accepted. The string "true" or a missing value does
                // nothing.
                if (call.size() > 1 && call.get(1) instanceof Boolean) {
                    activity.setKeepScreenOn((Boolean) call.get(1));
                }
                return;
            case "onUrlCopied": {
                String url = stringAt(call, 1);
                String label = stringAt(call, 2);
                // Copied URLs and playback errors share offerExternal. The third argument tells
                // the two apart.
                if (url != null && label != null) activity.offerExternal(url, label, false);
                return;
            }
            case "onPlaybackError": {
                String url = stringAt(call, 1);
                String reason = stringAt(call, 2);
                if (url != null && reason != null) activity.offerExternal(url, reason, true);
                return;
            }
            case "openExternal": {
                String url = stringAt(call, 1);
                String title = stringAt(call, 2);
                if (url != null && title != null) activity.openExternal(url, title);
                return;
            }
            case "showKeyboard":
                activity.showKeyboard();
                return;
            case "showExitHint":
                activity.showExitHint();
                return;
            case "exitApp":
                // Finishes every activity in this task, not just MainActivity.
                activity.finishAffinity();
                return;
            default:
                return; // unknown methods are ignored, never echoed
        }
    }

    private static String stringAt(List<?> call, int index) {
        // Returns null for an out-of-range index or a non-string value, so a call with missing
        // arguments is skipped.
        if (index >= call.size()) return null;
        Object value = call.get(index);
        return value instanceof String ? (String) value : null;
    }
}
