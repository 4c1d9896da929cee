/*
 * Connects a WebView file-upload request to the system document picker and hands the picked URIs
 * back to the page's callback. show stores the callback and launches the picker. The activity must
 * pass its results to onActivityResult, which checks the selection and delivers it exactly once.
 * cancel answers a waiting callback with null. At most one request is open at a time.
 */
package org.solvitix.iptvnator.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Process;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.widget.Toast;

import org.solvitix.iptvnator.R;

final class WebFileChooser {
    private static final int REQUEST_CODE = 1201;

    private final Activity activity;
    private ValueCallback<Uri[]> pending;
    private boolean multiple;

    WebFileChooser(Activity activity) {
        this.activity = activity;
    }

    boolean show(ValueCallback<Uri[]> callback, WebChromeClient.FileChooserParams params) {
        // A second request while one is open is answered with null at once, so the earlier
        // callback keeps its slot.
        if (pending != null) {
            callback.onReceiveValue(null);
            return true;
        }
        pending = callback;
        multiple = params.getMode() == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE;
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*")
                .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multiple);
        try {
            activity.startActivityForResult(intent, REQUEST_CODE);
        } catch (ActivityNotFoundException | SecurityException e) {
            // Clears the stored callback so a failed launch does not block later requests.
            cancel();
            Toast.makeText(activity, R.string.file_picker_unavailable, Toast.LENGTH_LONG).show();
        }
        // Always true, because every path either keeps the callback or answers it.
        return true;
    }

    boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns false so the activity can pass other request codes elsewhere.
        if (requestCode != REQUEST_CODE) return false;
        // A result arriving after cancel is consumed, but there is nothing left to deliver.
        if (pending == null) return true;

        Uri[] results = WebChromeClient.FileChooserParams.parseResult(resultCode, data);
        if (results != null) {
            // Reject the whole selection unless every entry is a readable content URI.
            boolean valid = true;
            for (Uri uri : results) {
                if (uri == null || !ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())
                        || activity.checkUriPermission(uri, Process.myPid(), Process.myUid(),
                                Intent.FLAG_GRANT_READ_URI_PERMISSION) != PackageManager.PERMISSION_GRANTED) {
                    valid = false;
                    break;
                }
            }
            if (!valid) results = null;
            else if (!multiple && results.length > 1) results = new Uri[] {results[0]};
        }
        // Clears the slot before invoking, so a callback that calls show again starts fresh.
        ValueCallback<Uri[]> callback = pending;
        pending = null;
        callback.onReceiveValue(results);
        return true;
    }

    void cancel() {
        ValueCallback<Uri[]> callback = pending;
        pending = null;
        if (callback != null) callback.onReceiveValue(null);
    }
}
