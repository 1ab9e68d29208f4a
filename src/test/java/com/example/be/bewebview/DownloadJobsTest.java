/*
 * Covers what the app serves from and downloads to Constants.STORAGE_URL_START.
 * shouldInterceptRequest is called directly, as the WebView would call it. Files missing from
 * storage start DownLoadIntentService, whose intent the test takes from the shadow application,
 * points at a MockWebServer and runs synchronously. Zip downloads go through the downLoadZip
 * bridge method, and their results reach the page as DM.success or DM.error URLs. JUnit makes a
 * fresh instance per test, so each test gets its own server, started in setUp and shut down in
 * tearDown.
 */
package com.example.be.bewebview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.example.be.util.Constants;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class DownloadJobsTest {

    private final MockWebServer server = new MockWebServer();

    @Before
    public void setUp() throws IOException {
        server.start();
    }

    @After
    public void tearDown() throws IOException {
        server.shutdown();
    }

    /**
     * A null response means the WebView fetches the URL itself.
     */
    private static WebResourceResponse intercept(Webview a, String url) {
        WebView webView = AppHost.webView(a);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        return client.shouldInterceptRequest(webView, url);
    }

    private static File write(String path, String text) throws IOException {
        File file = new File(path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) != -1; ) out.write(buf, 0, n);
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static Intent nextService() {
        // Returns null when no service start is pending, which the tests use to prove none began.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }

    private static void runService(Intent i) {
        // onHandleIntent runs on the test thread, so the download ends before this returns;
        // results posted to the main looper still need await.
        Robolectric.buildIntentService(DownLoadIntentService.class, i).create().get().onHandleIntent(i);
    }

    @Test
    public void bookResourcesAreServedFromStorageButNotOutsideIt() throws IOException {
        Webview a = AppHost.start(true);
        // A URL path such as /resource/be/book1/unit1/words.json maps to the same path under
        // storage, whatever the host.
        write(Constants.STORAGE_URL_START + "/resource/be/book1/unit1/words.json", "{\"a\":1}");
        // This file sits one level above the storage root, so its real existence shows the refusal
        // below is not just a missing file.
        write(Constants.STORAGE_URL_START + "/../secret.json", "{}");

        // The MIME type follows the extension: .json gives application/json.
        WebResourceResponse r = intercept(a, "http://ws.example/resource/be/book1/unit1/words.json");
        assertEquals("application/json", r.getMimeType());
        assertEquals("{\"a\":1}", read(r.getData()));
        // Three ".." steps would climb out of storage, so nothing is served even though the target
        // exists.
        assertNull(intercept(a, "http://ws.example/resource/be/../../../secret.json"));
    }

    @Test
    public void pageFilesComeFromTheCacheElseTheServiceDownloadsThem() throws Exception {
        Webview a = AppHost.start(true);
        write(Constants.STORAGE_URL_START + "/css/cached.css", "body{}");
        WebResourceResponse r = intercept(a, "http://big.ws.example/css/cached.css");
        assertEquals("text/css", r.getMimeType());
        assertEquals("body{}", read(r.getData()));
        // A cached file is served directly and starts no download.
        assertNull(nextService());

        // An uncached page file is left to the network, while a service is started to fetch it
        // into storage.
        assertNull(intercept(a, "http://big.ws.example/css/new.css"));
        Intent i = nextService();
        assertEquals("css", i.getStringExtra("fileType"));
        assertEquals("new.css", i.getStringExtra("filename"));
        final File target = new File(i.getStringExtra("filePath"), "new.css");
        // The service writes to filePath/filename, which must land at storage/css/new.css.
        assertEquals(new File(Constants.STORAGE_URL_START + "/css/new.css").getCanonicalPath(), target.getCanonicalPath());

        server.enqueue(new MockResponse().setBody("p{color:red}"));
        // The url extra is redirected to the mock server because the host in the page URL does not
        // exist.
        i.putExtra("url", server.url("/css/new.css").toString());
        runService(i);
        // The service logs under fileExist when the file is in place, so the test waits for that
        // before reading it.
        AppHost.await(() -> !ShadowLog.getLogsForTag("fileExist").isEmpty());
        assertEquals("/css/new.css", server.takeRequest().getPath());
        assertEquals("p{color:red}", read(Files.newInputStream(target.toPath())));

        // a file name climbing out of its folder is refused before any request
        i.putExtra("filename", "../evil.css");
        runService(i);
        // The count stays at the one earlier request, and nothing is written one level up.
        assertEquals(1, server.getRequestCount());
        assertFalse(new File(Constants.STORAGE_URL_START + "/evil.css").exists());
    }

    @Test
    public void bookZipIsDownloadedAndUnzippedOnceAndErrorsReachThePage() throws Exception {
        Webview a = AppHost.start(true);
        // A one-entry zip is built in memory and served as the response body.
        Buffer zip = new Buffer();
        try (ZipOutputStream out = new ZipOutputStream(zip.outputStream())) {
            out.putNextEntry(new ZipEntry("page.json"));
            out.write("{\"p\":1}".getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
        }
        server.enqueue(new MockResponse().setBody(zip));
        String url = server.url("/resource/be/book1/unit1.zip").toString();

        // The arguments are book, zip name, URL and a token; the token comes back in
        // DM.success(2).
        AppHost.call(a, "downLoadZip", "book1", "unit1.zip", url, "2");
        runService(nextService());
        AppHost.await(() -> "javascript:DM.success(2)".equals(AppHost.lastUrl(a)));
        List<ShadowLog.LogItem> progress = ShadowLog.getLogsForTag("handlerProgress");
        // The last progress log reports 100 once the download completes.
        assertEquals("100", progress.get(progress.size() - 1).msg);
        // unit1.zip unpacks into a folder named unit1 under resource/be/book1.
        File unpacked = new File(Constants.STORAGE_URL_START + "/resource/be/book1/unit1/page.json");
        assertEquals("{\"p\":1}", read(Files.newInputStream(unpacked.toPath())));

        // already unpacked: success at once, no second request
        AppHost.call(a, "downLoadZip", "book1", "unit1.zip", url, "3");
        runService(nextService());
        AppHost.await(() -> "javascript:DM.success(3)".equals(AppHost.lastUrl(a)));
        // Still one request, so the unpacked folder was reused rather than downloaded again.
        assertEquals(1, server.getRequestCount());

        server.enqueue(new MockResponse().setResponseCode(404));
        AppHost.call(a, "downLoadZip", "book1", "unit2.zip", server.url("/resource/be/book1/unit2.zip").toString(), "2");
        runService(nextService());
        // A 404 answer reaches the page as DM.error with the status in its message.
        AppHost.await(() -> AppHost.lastUrl(a).startsWith("javascript:DM.error('"));
        assertTrue(AppHost.lastUrl(a).contains("404"));
    }

    // the zip download without storage permission, then once it is granted
    @Test
    public void bookZipWaitsForTheStoragePermission() {
        // An empty array grants no permissions, so storage writes are not allowed.
        Webview a = AppHost.start(true, new String[0]);
        String url = server.url("/resource/be/book1/unit1.zip").toString();
        AppHost.call(a, "downLoadZip", "book1", "unit1.zip", url, "2");
        assertEquals("javascript:DM.error('can not storage data')", AppHost.lastUrl(a));
        assertNull(nextService());

        // Request code 1 with storage granted lets the next downLoadZip call proceed.
        a.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        AppHost.call(a, "downLoadZip", "book1", "unit1.zip", url, "2");
        Intent i = nextService();
        assertNotNull(i);
        assertEquals("zip", i.getStringExtra("fileType"));
        // The zip job carries the page's URL unchanged.
        assertEquals(url, i.getStringExtra("url"));
    }
}
