/*
 * Starts the app from its manifest rather than by naming classes. It finds the launch intent for
 * the package, builds that activity through setup, and drains the main looper. It then prints the
 * Application class, the activity class, the WebView's last URL, and whether the bridge is
 * registered. It asserts nothing and only reports what happened.
 */
package com.example.be.bewebview;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in its host, Robolectric, as Android does: the Application named in the manifest
 * (Robolectric creates it), then the manifest's launcher activity. Prints what the WebView loaded.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // Resolves the activity declared with the MAIN and LAUNCHER filter; with none, this is
        // null and the next line throws.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup drives create, start, resume and visible, as a real launch would.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        WebView webView = (WebView) activity.findViewById(R.id.main_webview);
        String bridge = activity.getString(R.string.record);
        System.out.println("Application: " + app.getClass().getName());
        System.out.println("Launcher activity: " + activity.getClass().getName());
        System.out.println("WebView loaded: " + shadowOf(webView).getLastLoadedUrl());
        System.out.println("Bridge JsToJava registered as: " + bridge
                + (shadowOf(webView).getJavascriptInterface(bridge) != null ? "" : " (missing)"));
    }
}
