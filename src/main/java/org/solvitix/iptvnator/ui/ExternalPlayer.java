/*
 * Builds VIEW intents that hand a media URL to another app. It lists the installed apps that would
 * accept such an intent, so settings can offer a player choice. It then launches the intent: first
 * pinned to the chosen package, then unpinned, and finally it shows a toast when nothing accepts
 * it.
 */
package org.solvitix.iptvnator.ui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.solvitix.iptvnator.R;
import org.solvitix.iptvnator.backend.DiagnosticRedactor;

/** Launches a media URL in another installed application via {@code VIEW} intents. */
public final class ExternalPlayer {

    /** Titles longer than this are truncated. */
    private static final int MAX_TITLE_LENGTH = 256;

    private ExternalPlayer() {}

    /** A VIEW intent for a video URL. The title rides both as the standard
     *  {@code EXTRA_TITLE} and as a plain {@code title} extra. */
    private static Intent viewIntent(String url, String title) {
        // Titles longer than 256 characters are cut to their first 256. A null title passes
        // through unchanged.
        if (title != null && title.length() > MAX_TITLE_LENGTH) {
            title = title.substring(0, MAX_TITLE_LENGTH);
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(url), "video/*");
        intent.putExtra(Intent.EXTRA_TITLE, title);
        intent.putExtra("title", title);
        // NEW_TASK lets the intent start from a Context that is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /**
     * The installed applications, other than this one, that handle a video URL, one
     * entry per package. They are found by resolving a probe http URL.
     */
    public static List<Candidate> installedPlayers(Context context) {
        List<Candidate> players = new ArrayList<Candidate>();
        PackageManager packages = context.getPackageManager();
        // The probe intent has the same shape as a real launch, and startActivity adds the default
        // category, so the listed apps are those that would receive it.
        List<ResolveInfo> matches = packages.queryIntentActivities(
                viewIntent("http://example.com/stream.m3u8", "probe"), PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo match : matches) {
            // Entries without activity info cannot name a package, so they are skipped.
            if (match.activityInfo == null) continue;
            String packageName = match.activityInfo.packageName;
            if (packageName.equals(context.getPackageName())) continue; // never ourselves
            // Linear duplicate check. The first entry for a package keeps its label.
            boolean duplicate = false;
            for (Candidate existing : players) {
                if (existing.packageName.equals(packageName)) {
                    duplicate = true;
                    break;
                }
            }
            if (duplicate) continue;
            CharSequence label = match.loadLabel(packages);
            // Falls back to the package name when the app has no label.
            players.add(new Candidate(packageName, label == null ? packageName : label.toString()));
        }
        return players;
    }

    /**
     * Fires a {@code VIEW} intent. A pinned package that cannot be launched falls back
     * to an unpinned intent; when nothing can be launched a toast is shown.
     *
     * @param packageName chosen target package; blank or null lets the system pick
     * @return whether something was launched
     */
    public static boolean open(Context context, String url, String title, String packageName) {
        // A null title becomes an empty string, so both title extras are present.
        if (title == null) title = "";
        Intent intent = viewIntent(url, title);
        if (packageName != null && !packageName.isEmpty()) {
            intent.setPackage(packageName);
        }
        try {
            context.startActivity(intent);
            return true;
        } catch (RuntimeException missing) {
            Log.w("SolviTix", "external player launch failed: " + DiagnosticRedactor.redact(missing.toString()));
        }
        // The retry happens only when a package was pinned. An unpinned failure goes straight to
        // the toast.
        if (packageName != null && !packageName.isEmpty()) {
            intent.setPackage(null);
            try {
                context.startActivity(intent);
                return true;
            } catch (RuntimeException alsoMissing) { /* no handler at all */ }
        }
        Toast.makeText(context, R.string.no_external_player, Toast.LENGTH_LONG).show();
        return false;
    }

    /** One installed application able to open a media URL. */
    public static final class Candidate {
        public final String packageName;
        public final String label;

        Candidate(String packageName, String label) {
            this.packageName = packageName;
            this.label = label;
        }
    }
}
