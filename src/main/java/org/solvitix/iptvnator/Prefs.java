/*
 * The app's settings, kept in the default SharedPreferences: the page's layout width, the
 * external-player choices, web debugging and the loopback port the server listens on.
 */
package org.solvitix.iptvnator;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public final class Prefs {
    /** The loopback port used until another one is saved. */
    public static final int DEFAULT_SERVER_PORT = 8765;

    private final SharedPreferences prefs;

    public Prefs(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    /** CSS width the page is laid out for; the settings offer 960, 1280 and 1600. */
    public int layoutWidth() {
        return prefs.getInt("layout_width", 1280);
    }

    public void setLayoutWidth(int width) {
        prefs.edit().putInt("layout_width", width).apply();
    }

    public boolean promptExternalOnError() {
        return prefs.getBoolean("prompt_external_on_error", false);
    }

    public void setPromptExternalOnError(boolean prompt) {
        prefs.edit().putBoolean("prompt_external_on_error", prompt).apply();
    }

    /** The pinned player's package; null or empty lets the system choose. */
    public String externalPlayerPackage() {
        return prefs.getString("external_player_package", null);
    }

    public void setExternalPlayerPackage(String packageName) {
        prefs.edit().putString("external_player_package", packageName).apply();
    }

    public boolean webDebug() {
        return prefs.getBoolean("web_debug", false);
    }

    public void setWebDebug(boolean enabled) {
        prefs.edit().putBoolean("web_debug", enabled).apply();
    }

    /** The saved loopback port; the page's own data (its origin) lives on this port. */
    public int serverPort() {
        return prefs.getInt("server_port", DEFAULT_SERVER_PORT);
    }
}
