/*
 * Starts the app under Robolectric, its host here, as a device would: the Application from the
 * manifest and MainActivity set up, whose server then serves on 127.0.0.1 for serve.seconds
 * (default 600). Left out of the default test run; README names the command.
 */
package org.solvitix.iptvnator;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import org.solvitix.iptvnator.ui.MainActivity;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowWebViewFeature.class, ShadowWebViewCompat.class, ShadowFileChooserParams.class})
public class StartApp {
    @Test
    public void serve() throws InterruptedException {
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        WebView page = (WebView) ((android.view.ViewGroup) app.get().findViewById(R.id.root)).getChildAt(0);
        System.out.println("App started: " + shadowOf(page).getLastLoadedUrl());
        System.out.flush();
        Thread.sleep(Long.getLong("serve.seconds", 600) * 1000);
        app.pause().stop().destroy();
    }
}
