/* The settings screen and the external-player hand-off (J10, J11). */
package org.solvitix.iptvnator.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import org.solvitix.iptvnator.Prefs;
import org.solvitix.iptvnator.R;
import org.solvitix.iptvnator.ShadowFileChooserParams;
import org.solvitix.iptvnator.ShadowWebViewCompat;
import org.solvitix.iptvnator.ShadowWebViewFeature;
import org.solvitix.iptvnator.ShellApp;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowWebViewFeature.class, ShadowWebViewCompat.class, ShadowFileChooserParams.class})
public class SettingsActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Makes an app called "Player" in package pkg handle the VIEW intent for url. */
    private void installPlayer(String pkg, String url) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = pkg;
        info.activityInfo.name = pkg + ".Play";
        info.nonLocalizedLabel = "Player";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(url), "video/*"), info);
    }

    @Test
    public void settingsSaveEachChoice() {
        installPlayer("org.example.player", "http://example.com/stream.m3u8");
        ((ShellApp) app).ensureServer();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Prefs prefs = new Prefs(app);
        settings.findViewById(R.id.width_960).performClick();
        assertEquals(960, prefs.layoutWidth());
        settings.findViewById(R.id.prompt_external).performClick();
        assertTrue(prefs.promptExternalOnError());
        settings.findViewById(R.id.web_debug).performClick();
        assertTrue(prefs.webDebug());
        RadioGroup players = settings.findViewById(R.id.player_group);
        assertEquals(2, players.getChildCount());
        assertEquals(View.GONE, settings.findViewById(R.id.player_hint).getVisibility());
        players.findViewWithTag("org.example.player").performClick();
        assertEquals("org.example.player", prefs.externalPlayerPackage());
        players.findViewWithTag("").performClick();
        assertEquals("", prefs.externalPlayerPackage());
        String diagnostics = ((TextView) settings.findViewById(R.id.diagnostics)).getText().toString();
        assertTrue(diagnostics.contains("Port: " + ShellApp.currentServer().port()));
        assertTrue(diagnostics.contains("layout 1280"));

        settings.findViewById(R.id.reset_data).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(SettingsActivity.dataCleared);
        assertEquals(app.getString(R.string.reset_done), ShadowToast.getTextOfLatestToast());
        SettingsActivity.dataCleared = false;
        settings.findViewById(R.id.done).performClick();
        assertTrue(settings.isFinishing());
    }

    @Test
    public void settingsShowTheHintWithoutPlayers() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals(View.VISIBLE, settings.findViewById(R.id.player_hint).getVisibility());
        assertEquals(1, ((RadioGroup) settings.findViewById(R.id.player_group)).getChildCount());
    }

    @Test
    public void externalPlayerFallsBackFromAMissingPinnedPlayer() {
        shadowOf(app).checkActivities(true);
        assertFalse(ExternalPlayer.open(app, "http://a/1.ts", "One", "org.example.gone"));
        assertEquals(app.getString(R.string.no_external_player), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());

        installPlayer("org.example.player", "http://a/1.ts");
        assertTrue(ExternalPlayer.open(app, "http://a/1.ts", "x".repeat(300), "org.example.gone"));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertNull("the retry is unpinned", started.getPackage());
        assertEquals(Uri.parse("http://a/1.ts"), started.getData());
        assertEquals(256, started.getStringExtra("title").length());

        List<ExternalPlayer.Candidate> players = ExternalPlayer.installedPlayers(app);
        assertTrue(players.isEmpty());
        installPlayer("org.example.player", "http://example.com/stream.m3u8");
        installPlayer(app.getPackageName(), "http://example.com/stream.m3u8");
        players = ExternalPlayer.installedPlayers(app);
        assertEquals(1, players.size());
        assertEquals("Player", players.get(0).label);
    }
}
