/*
 * Builds the settings screen. Every control writes to Prefs as soon as it changes, and there is no
 * save step. The player list comes from ExternalPlayer.installedPlayers, with an empty-tagged
 * system-chooser entry first. Reset clears WebView storage and cookies and then sets the static
 * dataCleared flag. The diagnostics text is computed once per onCreate from the WebView user agent
 * and package, the device, and the server that ShellApp reports.
 */
package org.solvitix.iptvnator.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import org.solvitix.iptvnator.Prefs;
import org.solvitix.iptvnator.R;
import org.solvitix.iptvnator.ShellApp;
import org.solvitix.iptvnator.server.SolviTixServer;

/** Native Settings screen: layout width, external player, web debugging, diagnostics, and reset. */
public class SettingsActivity extends Activity {
    /** Set after the web data has been reset successfully. */
    static boolean dataCleared;

    /**
     * Created in onCreate before any listener, and used by every listener to persist changes.
     */
    private Prefs prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = new Prefs(this);
        setContentView(R.layout.activity_settings);

        final RadioGroup widthGroup = findViewById(R.id.width_group);
        int savedWidth = prefs.layoutWidth();
        // Only 960 and 1600 have their own buttons. Any other saved width, such as 1024, shows
        // 1280 as checked, but nothing is saved until the user changes the choice.
        int checked = savedWidth == 960 ? R.id.width_960
                : savedWidth == 1600 ? R.id.width_1600 : R.id.width_1280;
        ((RadioButton) findViewById(checked)).setChecked(true);
        widthGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(RadioGroup group, int id) {
                // Any button id other than 960 or 1600 saves 1280.
                prefs.setLayoutWidth(id == R.id.width_960 ? 960
                        : id == R.id.width_1600 ? 1600 : 1280);
            }
        });

        CheckBox externalOnError = findViewById(R.id.prompt_external);
        externalOnError.setChecked(prefs.promptExternalOnError());
        externalOnError.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(CompoundButton button, boolean on) {
                prefs.setPromptExternalOnError(on);
            }
        });

        // Player picker: the system chooser, then every installed VIEW handler.
        final RadioGroup playerGroup = findViewById(R.id.player_group);
        RadioButton chooser = new RadioButton(this);
        chooser.setText(R.string.player_system_chooser);
        // An empty tag is stored as the package name. ExternalPlayer.open treats an empty package
        // as unpinned.
        chooser.setTag("");
        playerGroup.addView(chooser);
        String pinned = prefs.externalPlayerPackage();
        List<ExternalPlayer.Candidate> players = ExternalPlayer.installedPlayers(this);
        boolean pinnedInstalled = false;
        for (ExternalPlayer.Candidate player : players) {
            RadioButton button = new RadioButton(this);
            button.setText(player.label + "  (" + player.packageName + ")");
            button.setTag(player.packageName);
            playerGroup.addView(button);
            // A null pinned package never matches, so the chooser stays selected.
            if (player.packageName.equals(pinned)) {
                button.setChecked(true);
                pinnedInstalled = true;
            }
        }
        // A pinned player that is not installed shows the system chooser as selected.
        if (!pinnedInstalled) chooser.setChecked(true);
        // The hint appears only when no other app handles video.
        if (players.isEmpty()) findViewById(R.id.player_hint).setVisibility(View.VISIBLE);
        playerGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(RadioGroup group, int id) {
                // If the picked view cannot be found, null is saved as the package.
                View picked = group.findViewById(id);
                prefs.setExternalPlayerPackage(picked == null ? null : (String) picked.getTag());
            }
        });

        CheckBox webDebug = findViewById(R.id.web_debug);
        webDebug.setChecked(prefs.webDebug());
        webDebug.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(CompoundButton button, boolean enabled) {
                prefs.setWebDebug(enabled);
                try {
                    // The debugging switch is process-wide and applies to every WebView in the
                    // app.
                    WebView.setWebContentsDebuggingEnabled(enabled);
                } catch (RuntimeException unavailable) {
                    // The preference is saved even when the WebView rejects the change.
                }
            }
        });

        findViewById(R.id.reset_data).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                confirmReset();
            }
        });

        Button done = findViewById(R.id.done);
        done.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                finish();
            }
        });
        ((TextView) findViewById(R.id.diagnostics)).setText(diagnostics());
        // Focus starts on Done, so a remote's select key can close the screen immediately.
        done.requestFocus();
    }

    // --- reset -------------------------------------------------------------------------

    private void confirmReset() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.reset_title)
                .setMessage(R.string.reset_message)
                .setPositiveButton(R.string.reset_confirm, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        try {
                            // Clears storage and cookies, then flushes so the cookie removal is
                            // persisted.
                            WebStorage.getInstance().deleteAllData();
                            CookieManager.getInstance().removeAllCookies(null);
                            CookieManager.getInstance().flush();
                        } catch (RuntimeException unavailable) {
                            Toast.makeText(SettingsActivity.this, R.string.webview_unavailable,
                                    Toast.LENGTH_LONG).show();
                            // Returning here leaves dataCleared unset when the WebView calls
                            // threw.
                            return;
                        }
                        dataCleared = true;
                        Toast.makeText(SettingsActivity.this, R.string.reset_done,
                                Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton(R.string.external_prompt_cancel, null)
                .show();
    }

    // --- diagnostics -------------------------------------------------------------------

    /**
     * The snapshot for bug reports: WebView version and provider package, device, the
     * live loopback port and the effective layout width, followed by the User-Agent.
     */
    private String diagnostics() {
        String userAgent = "";
        String webViewVersion = "?";
        String provider;
        try {
            userAgent = WebSettings.getDefaultUserAgent(this);
            // The version is the text after "Chrome/" up to the next space, so "Chrome/1.2.3
            // Mobile" gives "1.2.3".
            int chrome = userAgent.indexOf("Chrome/");
            if (chrome >= 0) {
                int end = userAgent.indexOf(' ', chrome);
                // With no space after the version, the rest of the string is used.
                webViewVersion = userAgent.substring(chrome + "Chrome/".length(),
                        end > 0 ? end : userAgent.length());
            }
            String installed = "";
            // The WebView package is looked up only on API 26 and later. Earlier versions leave
            // the provider empty.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                PackageInfo webViewPackage = WebView.getCurrentWebViewPackage();
                if (webViewPackage != null) {
                    installed = webViewPackage.packageName + " " + webViewPackage.versionName;
                }
            }
            provider = installed;
        } catch (RuntimeException unavailable) {
            // If anything above throws, the user agent may stay "" and the version "?", and the
            // provider names the exception class.
            provider = "unavailable (" + unavailable.getClass().getSimpleName() + ")";
        }
        SolviTixServer server = ShellApp.currentServer();
        // Shows "-" when no server is running.
        String port = server == null ? "-" : String.valueOf(server.port());
        // On a fallback port, also shows the saved port where the stored data lives.
        if (server != null && ShellApp.onFallbackPort()) {
            port += " (temporary, saved data on " + prefs.serverPort() + ")";
        }
        // The format arguments follow the order of R.string.diagnostics. The user agent is
        // appended on its own line.
        return getString(R.string.diagnostics, webViewVersion, provider,
                Build.MODEL, Build.VERSION.RELEASE, port,
                MainActivity.screenInfo(this) + ", layout " + prefs.layoutWidth())
                + "\n" + userAgent;
    }
}
