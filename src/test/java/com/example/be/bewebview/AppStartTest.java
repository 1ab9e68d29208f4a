/*
 * Checks startup, connectivity changes, the back key and a few log lines against a Webview started
 * through AppHost. Online start must load Constants.MAIN_URL with the bridge in place, and offline
 * start must load the bundled login page and show the no-network snackbar. The tests call
 * WebViewClient callbacks and broadcasts directly, then drain the main looper or await, because
 * nothing runs them on its own.
 */
package com.example.be.bewebview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import com.example.be.util.Constants;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.ShadowLog;

/** App start, network change, back key, small logs. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /**
     * The page loaded whenever the network is reported as down.
     */
    private static final String LOGIN_PAGE = "file:///android_asset/B_login.html";

    /** Robolectric's WebView reports no progress; a real one reports 100 once the page has loaded. */
    @Implements(WebView.class)
    public static class LoadedWebView extends ShadowWebView {
        @Implementation
        protected int getProgress() {
            return 100;
        }
    }

    @Test
    @Config(shadows = LoadedWebView.class)
    public void startOnlineLoadsMainUrlWithBridgeAndHidesLoadingAfterPageFinished() {
        Webview activity = AppHost.start(true);

        assertEquals(Constants.MAIN_URL, AppHost.lastUrl(activity));
        assertNotNull(shadowOf(AppHost.webView(activity)).getJavascriptInterface(activity.getString(R.string.record)));
        // Startup must have logged device information under this tag.
        assertFalse(ShadowLog.getLogsForTag("umeng_device").isEmpty());

        View loading = activity.findViewById(R.id.avloadingIndicatorView);
        WebView webView = AppHost.webView(activity);
        // The WebView loads no page, so the client callbacks are invoked by hand. Starting hides
        // the WebView, and finishing shows it again.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, Constants.MAIN_URL, null);
        assertEquals(View.INVISIBLE, webView.getVisibility());
        shadowOf(webView).getWebViewClient().onPageFinished(webView, Constants.MAIN_URL);
        // The loading indicator is hidden after a delay, so the test polls rather than checking at
        // once.
        AppHost.await(() -> loading.getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, webView.getVisibility());
    }

    @Test
    public void startOfflineLoadsLoginPageAndShowsSnackbar() {
        Webview activity = AppHost.start(false);

        assertEquals(LOGIN_PAGE, AppHost.lastUrl(activity));
        assertTrue(AppHost.shows(activity, activity.getString(R.string.network_not_available)));
    }

    @Test
    public void connectivityBroadcastSwitchesBetweenLoginPageAndMainUrl() {
        Webview activity = AppHost.start(true);

        AppHost.setOnline(false);
        // The activity's receiver re-reads connectivity on this broadcast; draining the looper
        // delivers it.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LOGIN_PAGE, AppHost.lastUrl(activity));
        assertTrue(AppHost.shows(activity, activity.getString(R.string.network_not_available)));

        AppHost.setOnline(true);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Constants.MAIN_URL, AppHost.lastUrl(activity));
    }

    @Test
    public void backKeyWithHistoryGoesBackAndAsksToPressAgainForTwoSeconds() {
        Webview activity = AppHost.start(true);
        // With history present, back navigates the page instead of leaving the app.
        shadowOf(AppHost.webView(activity)).setCanGoBack(true);

        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));

        assertEquals(1, shadowOf(AppHost.webView(activity)).getGoBackInvocations());
        assertTrue(AppHost.shows(activity, activity.getString(R.string.quitAgain)));
        assertEquals(true, AppHost.getStatic("isExit"));
        // idleFor moves the paused clock 2 s forward, running the delayed reset of isExit.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(false, AppHost.getStatic("isExit"));
    }

    @Test
    public void smallLogsAreWritten() {
        Webview activity = AppHost.start(true);

        // The bridge's phototest and the activity's public test method each write one of the logs
        // checked below.
        AppHost.call(activity, "phototest");
        activity.test();

        assertFalse(ShadowLog.getLogsForTag("photo").isEmpty());
        assertFalse(ShadowLog.getLogsForTag("dir_externalStorage").isEmpty());
    }
}
