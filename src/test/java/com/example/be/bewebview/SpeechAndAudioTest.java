/*
 * Runs the app's speech-evaluation, PCM-playback and MP3-player bridge methods under Robolectric
 * and checks the javascript: URLs they load back into the page. Each test starts the host with
 * AppHost.start(true) and invokes a bridge method through AppHost.call. It then waits with
 * AppHost.await until the expected callback URL appears. Microphone input comes from a static
 * ShadowAudioRecord source installed by speak(), and MP3 durations are registered with
 * ShadowMediaPlayer against a file under Constants.STORAGE_URL_START whose path ends like URL's.
 * tearDown clears the audio source so one test's input never leaks into the next.
 */
package com.example.be.bewebview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.example.be.util.Constants;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Speech evaluation, playing the recording, MP3 playback. */
@RunWith(RobolectricTestRunner.class)
public class SpeechAndAudioTest {
    private static final String URL = "http://ws.example/resource/be/a.mp3";

    @After
    public void tearDown() {
        ShadowAudioRecord.clearSource();
    }

    /** A local copy of URL whose MediaPlayer reports the given duration. */
    private static void mp3(int durationMs) throws IOException {
        // Building the path from STORAGE_URL_START plus URL's own path gives the local file that
        // matches URL, so every test that calls mp3() reuses one file.
        File file = new File(Constants.STORAGE_URL_START + "/resource/be/a.mp3");
        // The folder must exist first, or createNewFile throws IOException.
        file.getParentFile().mkdirs();
        file.createNewFile();
        // The duration is keyed to the local file path, not to URL, and the second argument is a
        // preparation delay of 0 ms, so prepare finishes at once. An empty file is enough because
        // the shadow, not the file, supplies the duration.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()),
                new ShadowMediaPlayer.MediaInfo(durationMs, 0));
    }

    /**
     * pcm("") resolves to the recording folder itself, which the playPcm test uses to create it.
     */
    private static File pcm(String name) {
        return new File(Constants.STORAGE_URL_START + Constants.STORAGE_URL_PCMRECORD, name);
    }

    /** Microphone input in real time (32 bytes a millisecond): every other sample loud, i.e. half speech. */
    private static void speak() {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                // Writes little-endian 16-bit samples: byte offsets 0, 4, 8 and so on start a
                // sample of 10000, and the samples in between are 0. The i + 1 < size guard leaves
                // a trailing odd byte untouched.
                for (int i = 0; i + 1 < size; i += 2) {
                    short s = (short) (i % 4 == 0 ? 10000 : 0);
                    data[offset + i] = (byte) s;
                    data[offset + i + 1] = (byte) (s >> 8);
                }
                try {
                    // 16000 samples/s × 2 bytes is 32 bytes per ms, so a 640-byte read sleeps 20
                    // ms. Recording therefore lasts about as long as real time, which gives stop()
                    // time to land in the second test.
                    Thread.sleep(size / 32);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag that sleep cleared, so the recording thread can
                    // still see it.
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
    }

    private static void awaitSe(final Webview a) {
        // Matches any SE. callback, success or error alike.
        AppHost.await(() -> AppHost.lastUrl(a).startsWith("javascript:SE."));
    }

    @Test
    public void recordAndEvaluate_recordsForTheTimeoutOrUntilStop_andReportsTheScore() throws IOException {
        Webview a = AppHost.start(true);
        speak();
        mp3(500);   // records 1.2 × 500 ms = 600 ms of 16 kHz 16-bit mono
        AppHost.call(a, "recordAndEvaluate", "s1", "hello%20world", URL);
        awaitSe(a);
        // Half the samples are loud, and that share gives this fixed score and record name.
        assertEquals("javascript:SE.success({\"is_rejected\":\"1\",\"total_score\":50,\"record\":\"s1.pcm\"})",
                AppHost.lastUrl(a));
        // 600 ms × 32 bytes = 19200 bytes, which shows recording ran for exactly the derived
        // timeout.
        assertEquals(600 * 32, pcm("s1.pcm").length());

        // 60 s gives a 72 s timeout, far longer than the test waits, so only stop can end this
        // run.
        mp3(60000);
        // Clearing the last URL keeps awaitSe from matching the first run's SE.success.
        AppHost.webView(a).loadUrl("about:blank");
        AppHost.call(a, "recordAndEvaluate", "s2", "hello", URL);
        // Waits until bytes reach the file, so that stop arrives while recording is running.
        AppHost.await(() -> pcm("s2.pcm").length() > 0);
        AppHost.call(a, "stop");
        awaitSe(a);
        assertTrue(AppHost.lastUrl(a).contains("\"record\":\"s2.pcm\""));
        // 72000 × 32 bytes is the full timeout, so a shorter file proves stop cut the recording
        // short.
        assertTrue(pcm("s2.pcm").length() < 72000 * 32);
    }

    @Test
    public void recordAndEvaluate_errors() throws IOException {
        Webview a = AppHost.start(true);
        mp3(300);
        // silence (Robolectric's default microphone input)
        AppHost.call(a, "recordAndEvaluate", "q1", "hello", URL);
        awaitSe(a);
        assertEquals("javascript:SE.error(\"no speech detected\")", AppHost.lastUrl(a));

        AppHost.webView(a).loadUrl("about:blank");
        // There is no await, so the error must already be reported by the time AppHost.call
        // returns.
        AppHost.call(a, "recordAndEvaluate", "", "hello", URL);
        assertEquals("javascript:SE.error(\"id : sentence : hello\")", AppHost.lastUrl(a));

        AppHost.setOnline(false);
        // Keeps the last URL from before the call, to check that going offline loads no SE
        // callback.
        String before = AppHost.lastUrl(a);
        AppHost.call(a, "recordAndEvaluate", "q2", "hello", URL);
        assertTrue(AppHost.shows(a, a.getString(R.string.network_not_available)));
        assertEquals(before, AppHost.lastUrl(a));
        // Offline, the call shows the message and never starts a recording file.
        assertFalse(pcm("q2.pcm").exists());
    }

    @Test
    public void playPcm_writesTheRecordingToTheAudioTrack_orReportsFileNotFound() throws IOException {
        Webview a = AppHost.start(true);
        byte[] data = new byte[20000];
        for (int i = 0; i < data.length; i++) {
            // Bytes count 0 to 255 over and over, so a dropped or reordered chunk changes the
            // array.
            data[i] = (byte) i;
        }
        pcm("").mkdirs();
        try (FileOutputStream out = new FileOutputStream(pcm("p1.pcm"))) {
            out.write(data);
        }
        final ByteArrayOutputStream played = new ByteArrayOutputStream();
        // The listener runs on the playback thread, so both the write and the await read lock
        // played.
        ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, bytes, format) -> {
            synchronized (played) {
                played.write(bytes, 0, bytes.length);
            }
        };
        ShadowAudioTrack.addAudioDataListener(listener);
        try {
            AppHost.call(a, "playPcm", "p1.pcm");
            AppHost.await(() -> {
                synchronized (played) {
                    // Waits until at least every byte has arrived, and assertArrayEquals then also
                    // rejects any extra bytes.
                    return played.size() >= data.length;
                }
            });
            assertArrayEquals(data, played.toByteArray());
        } finally {
            // The listener list is static, so it must be removed even if an assertion fails.
            ShadowAudioTrack.removeAudioDataListener(listener);
        }

        // Both a name that does not exist and one that climbs out of the folder with ../ must give
        // the same playError.
        for (String missing : new String[] {"missing.pcm", "../x"}) {
            AppHost.webView(a).loadUrl("about:blank");
            AppHost.call(a, "playPcm", missing);
            assertEquals("javascript:SE.playError(FileNotFound)", AppHost.lastUrl(a));
        }
    }

    @Test
    public void mp3Play_fromPercent_reportsProgressPauseAndEnd() throws IOException {
        Webview a = AppHost.start(true);
        mp3(10000);
        // 50 percent of 10000 ms starts playback at 5 s.
        AppHost.call(a, "mp3Play", URL, 50, "m1");
        // the first update races the asynchronous seek; the next ones count from 50 % (5 s)
        AppHost.await(() -> AppHost.lastUrl(a).endsWith(",m1)"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // Idling the main looper 1000 ms moves the position from 5 s to 6 s.
        assertEquals("javascript:Native.progressUpdate(6,m1)", AppHost.lastUrl(a));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        // 5000 ms more passes the 10 s end, which produces playerEnd for m1.
        AppHost.await(() -> AppHost.lastUrl(a).equals("javascript:Native.playerEnd('m1')"));

        AppHost.call(a, "mp3Play", URL, 50, "m2");
        AppHost.await(() -> AppHost.lastUrl(a).endsWith(",m2)"));
        AppHost.call(a, "mp3Pause");
        // Pausing right after starting at 5 s reports 5.
        assertEquals("javascript:Native.playerPause(5)", AppHost.lastUrl(a));
        AppHost.call(a, "mp3Release");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        // After release, 2 s of idling produces no further progress URL.
        assertEquals("javascript:Native.playerPause(5)", AppHost.lastUrl(a));

        // a source that can't be prepared is not started (a device throws IllegalStateException)
        String gone = "http://ws.example/resource/be/gone.mp3";
        // setDataSource on this URL throws IOException.
        ShadowMediaPlayer.addException(DataSource.toDataSource(gone), new IOException("not found"));
        ShadowMediaPlayer.setCreateListener((player, shadow) ->
                shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
        AppHost.call(a, "mp3Play", gone, 0, "m3");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // The URL is unchanged after 1 s, so the failed source gave neither progress nor end.
        assertEquals("javascript:Native.playerPause(5)", AppHost.lastUrl(a));
    }
}
