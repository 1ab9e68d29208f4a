/*
 * Tests photo upload from solveInput through the action sheet to gallery or camera, with one
 * multipart POST per photo. Uploads run in parallel, so the MockWebServer dispatcher parks each
 * request on a queue keyed by its multipart index field until the test supplies an answer. The
 * test can then check each page callback in turn. field and assertUpload read multipart fields
 * from recorded bodies with regular expressions.
 */
package com.example.be.bewebview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Environment;

import com.example.be.util.Validate;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** solveInput → action sheet → gallery or camera → one upload per photo. */
@RunWith(RobolectricTestRunner.class)
public class PhotoUploadTest {

    private MockWebServer server;
    private String url;
    /** The server's answer per upload index, held back until the test gives it (uploads run in parallel). */
    private final Map<String, BlockingQueue<MockResponse>> answers = new ConcurrentHashMap<>();

    @Before
    public void setUp() throws IOException {
        server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
                // Blocks the server thread up to 10 s; with no answer given, the upload gets a
                // 500.
                MockResponse answer = answers(field(request, "index")).poll(10, TimeUnit.SECONDS);
                return answer != null ? answer : new MockResponse().setResponseCode(500);
            }
        });
        server.start();
        url = server.url("/upload").toString();
    }

    @After
    public void tearDown() throws IOException {
        server.shutdown();
    }

    @Test
    public void galleryUploadsThePicturesNewestFirstAndReportsEachSuccess() throws Exception {
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        picture(pictures, "a.jpg", 1000000L);
        // b.png has the newer time (2000000 ms against 1000000 ms), so it goes first.
        picture(pictures, "b.png", 2000000L);
        final Webview a = AppHost.start(true);

        // The arguments are upload URL, question, first index and user id; clickOnItem(0) chooses
        // the gallery and clickOnItem(1) the camera.
        AppHost.call(a, "solveInput", url, "q1", "3", "u7");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // Both requests arrive before any answer because each waits in the dispatcher.
        AppHost.await(() -> server.getRequestCount() == 2);
        Map<String, RecordedRequest> byIndex = new ConcurrentHashMap<>();
        for (int i = 0; i < 2; i++) {
            RecordedRequest request = server.takeRequest();
            byIndex.put(field(request, "index"), request);
        }
        // Indexes count up from the 3 given to solveInput: newest picture 3, next 4.
        assertUpload(byIndex.get("3"), "b.png");
        assertUpload(byIndex.get("4"), "a.jpg");

        // Answers are given one at a time, so each success callback is the last URL before the
        // next answer.
        answer("3", "{\"Status\":\"Success\",\"Img\":\"img3.png\",\"Index\":\"3\",\"Que\":\"q1\"}");
        AppHost.await(() -> "javascript:NativeEmodou.imgup('img3.png','q1',3,0)".equals(AppHost.lastUrl(a)));
        answer("4", "{\"Status\":\"Success\",\"Img\":\"img4.jpg\",\"Index\":\"4\",\"Que\":\"q1\"}");
        AppHost.await(() -> "javascript:NativeEmodou.imgup('img4.jpg','q1',4,1)".equals(AppHost.lastUrl(a)));
    }

    @Test
    public void cameraUploadsTheNewPhotoAndReportsAFailedAnswer() throws Exception {
        final Webview a = AppHost.start(true);

        AppHost.call(a, "solveInput", url, "q1", "3", "u7");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        AppHost.await(() -> server.getRequestCount() == 1);
        // The camera path writes exactly one new file into this external storage folder.
        File[] taken = new File(Environment.getExternalStorageDirectory(), "webviewtest/galleryPicture").listFiles();
        assertEquals(1, taken.length);
        RecordedRequest request = server.takeRequest();
        assertEquals("3", field(request, "index"));
        assertUpload(request, taken[0].getName());

        answer("3", "{\"Status\":\"Fail\",\"Message\":\"too big\"}");
        // A Fail status reaches the page as imgUpError with the server's Message text.
        AppHost.await(() -> "javascript:TEST.imgUpError(3,\"too big\")".equals(AppHost.lastUrl(a)));

        // no server at all: the network error reaches the page too
        MockWebServer gone = new MockWebServer();
        gone.start();
        String goneUrl = gone.url("/upload").toString();
        // Starting and then stopping a server yields a URL where nothing listens, so the upload
        // fails to connect.
        gone.shutdown();
        AppHost.call(a, "solveInput", goneUrl, "q1", "5", "u7");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        AppHost.await(() -> AppHost.lastUrl(a).startsWith("javascript:TEST.imgUpError(5,\""));
    }

    @Test
    public void emptyFieldIsRefusedAndClosingTheSheetCancels() {
        final Webview a = AppHost.start(true);

        AppHost.call(a, "solveInput", url, "q1", "3", "");
        // An empty user id is refused at once, before any dialog opens.
        assertEquals("javascript:TEST.imgUpError(3,\"" + a.getString(R.string.empty_data) + "\")", AppHost.lastUrl(a));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        AppHost.call(a, "solveInput", url, "q1", "3", "u7");
        // The negative button closes the sheet, which reports cancel to the page without any
        // request.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppHost.await(() -> "javascript:NativeEmodou.cancel()".equals(AppHost.lastUrl(a)));
        assertEquals(0, server.getRequestCount());
    }

    private static void picture(File dir, String name, long modified) throws IOException {
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[] {1, 2, 3});
        }
        // The modification time is what orders the gallery's uploads.
        file.setLastModified(modified);
    }

    private static void assertUpload(RecordedRequest request, String fileName) {
        assertEquals("POST", request.getMethod());
        assertEquals("q1", field(request, "que"));
        assertEquals("u7", field(request, "userid"));
        // The expected ticket is the MD5 of user id, the request's own time field and
        // "ws.example".
        assertEquals(Validate.getMD5("u7" + field(request, "time") + "ws.example"), field(request, "ticket"));
        // clone lets the body be read again by later field lookups.
        Matcher file = Pattern.compile("name=\"file\"; filename=\"([^\"]*)\"").matcher(request.getBody().clone().readUtf8());
        assertEquals(fileName, file.find() ? file.group(1) : null);
    }

    /** The value of a plain multipart field. */
    private static String field(RecordedRequest request, String name) {
        // Skips the header lines after name="x" to the blank line, then takes the value up to CR.
        // For example, name="index", CRLF, CRLF, 3, CRLF gives "3".
        Matcher m = Pattern.compile("name=\"" + name + "\"\r\n(?:[^\r\n]+\r\n)*\r\n([^\r]*)\r\n")
                .matcher(request.getBody().clone().readUtf8());
        return m.find() ? m.group(1) : null;
    }

    private BlockingQueue<MockResponse> answers(String index) {
        return answers.computeIfAbsent(index, k -> new LinkedBlockingQueue<MockResponse>());
    }

    private void answer(String index, String json) {
        answers(index).add(new MockResponse().setBody(json));
    }
}
