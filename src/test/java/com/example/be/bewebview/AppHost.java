/*
 * Test helper that starts the Webview activity the way Android does and lets tests drive it the
 * way a page would. start resets Webview's statics, fakes the network state and permissions, runs
 * the full activity lifecycle, then drains the main looper so work posted during startup has run.
 * call invokes the JavaScript bridge object by reflection, and await polls in real time for work
 * finished on background threads. Tests then read the WebView's last URL, the view tree, or
 * statics through getStatic and setStatic.
 */
package com.example.be.bewebview;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Starts the app in Robolectric as Android does and calls its bridge as a page would. */
final class AppHost {

    private AppHost() {
    }

    static Webview start(boolean online) {
        // Grants storage and recording by default; passing an empty array starts the app with no
        // permissions.
        return start(online, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
    }

    static Webview start(boolean online, String... grantedPermissions) {
        // Static fields outlive a single activity, so each start clears them and mActivity before
        // the new activity is built.
        setStatic("isExit", false);
        setStatic("permit_openSd", false);
        setStatic("permit_recordAudio", false);
        Webview.mActivity = null;
        setOnline(online);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(grantedPermissions);
        Webview activity = Robolectric.buildActivity(Webview.class).setup().get();
        // Runs what onCreate and onResume posted, so the first loadUrl is already visible to
        // lastUrl.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    static void setOnline(boolean online) {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Wi-Fi, subtype 0, available; the connected or disconnected state is what
        // Validate.isNetworkConnected reads through isConnected.
        NetworkInfo info = ShadowNetworkInfo.newInstance(
                online ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true,
                online ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        shadowOf(manager).setActiveNetworkInfo(info);
    }

    static WebView webView(Webview activity) {
        return (WebView) activity.findViewById(R.id.main_webview);
    }

    static String lastUrl(Webview activity) {
        return shadowOf(webView(activity)).getLastLoadedUrl();
    }

    /** Calls the JsToJava method by name, as a page does, then runs what it posted to the main thread. */
    static Object call(Webview activity, String method, Object... args) {
        // The bridge object is the one registered under the name held in the record string
        // resource.
        Object bridge = shadowOf(webView(activity)).getJavascriptInterface(activity.getString(R.string.record));
        for (Method m : bridge.getClass().getMethods()) {
            // Matches on name and argument count only, so the first overload of that arity wins; a
            // type mismatch surfaces as IllegalArgumentException from invoke.
            if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
                try {
                    // Lets the call through even when the bridge's class is not public.
                    m.setAccessible(true);
                    Object result = m.invoke(bridge, args);
                    // Bridge methods post their UI work, so the looper is drained before the
                    // result is returned.
                    shadowOf(Looper.getMainLooper()).idle();
                    return result;
                } catch (InvocationTargetException e) {
                    // Unwraps the reflection wrapper so the test sees the bridge's own exception.
                    throw new RuntimeException(e.getCause());
                } catch (IllegalAccessException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        throw new IllegalArgumentException("no bridge method " + method);
    }

    /** Runs the main looper until done holds; fails after 10 s. */
    static void await(BooleanSupplier done) {
        // The deadline is wall-clock, and the 10 ms sleep lets service and upload threads progress
        // while each round drains what they posted.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // fail throws AssertionError, so a condition that never holds fails the test after 10 s.
        fail("timed out");
    }

    /** Whether a view in the activity's window shows the given text (the snackbar's, say). */
    static boolean shows(Webview activity, String text) {
        return shows(activity.getWindow().getDecorView(), text);
    }

    /**
     * Depth-first search; contentEquals compares any CharSequence, so styled text also matches.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (shows(group.getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    static Object getStatic(String name) {
        try {
            Field field = Webview.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    static void setStatic(String name, Object value) {
        try {
            Field field = Webview.class.getDeclaredField(name);
            field.setAccessible(true);
            // A Boolean passed for a boolean field is unboxed by Field.set.
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }
}
