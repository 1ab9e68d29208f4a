// Stand-in for the iFlytek cloud speech-evaluation service (not served): records locally;
// the score it gives is its own (share of loud samples), not the cloud service's.
package com.iflytek.cloud;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class SpeechEvaluator {
    private static final int SAMPLE_RATE = 16000;
    /** a 16-bit sample louder than this counts as speech */
    private static final int LOUD = 1000;
    private static SpeechEvaluator evaluator;

    private final Map<String, String> params = new HashMap<String, String>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Session session;

    /**
     * The InitListener is dropped and never called here; iFlytek reports readiness through its
     * onInit.
     */
    public static SpeechEvaluator createEvaluator(Context context, InitListener listener) {
        evaluator = new SpeechEvaluator();
        return evaluator;
    }

    public static SpeechEvaluator getEvaluator() {
        return evaluator;
    }

    public boolean setParameter(String key, String value) {
        params.put(key, value);
        return true;
    }

    /** Records from the microphone into ise_audio_path for speech_timeout ms (or until stopped), then scores it. */
    public void startEvaluating(String text, String params, EvaluatorListener listener) {
        stopEvaluating();
        String timeout = this.params.get("speech_timeout");
        long ms = timeout == null ? 5000 : Long.parseLong(timeout.replace("'", "").trim());
        // Recording length is fixed by speech_timeout, 5000 ms when unset: 600 ms gives 600 ×
        // 16000 / 1000 × 2 = 19200 bytes of 16-bit mono. Only stopEvaluating ends it early, not
        // the end of speech.
        session = new Session(text, this.params.get("ise_audio_path"), ms * SAMPLE_RATE / 1000 * 2, listener);
        new Thread(session).start();
    }

    public void stopEvaluating() {
        if (session != null) {
            session.stopped = true;
        }
    }

    private class Session implements Runnable {
        final String text;
        final String path;
        final long maxBytes;
        final EvaluatorListener listener;
        volatile boolean stopped;

        Session(String text, String path, long maxBytes, EvaluatorListener listener) {
            this.text = text;
            this.path = path;
            this.maxBytes = maxBytes;
            this.listener = listener;
        }

        @Override
        public void run() {
            long samples = 0;
            long loud = 0;
            AudioRecord record = null;
            OutputStream out = null;
            try {
                int bufSize = Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_16BIT), 640);
                record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_16BIT, bufSize);
                if (record.getState() != AudioRecord.STATE_INITIALIZED) {
                    throw new IllegalStateException("microphone not available");
                }
                File file = new File(path);
                file.getParentFile().mkdirs();
                out = new FileOutputStream(file);
                record.startRecording();
                mainHandler.post(() -> listener.onBeginOfSpeech());
                byte[] buf = new byte[bufSize & ~1];
                long bytes = 0;
                while (!stopped && bytes < maxBytes) {
                    int n = record.read(buf, 0, (int) Math.min(buf.length, maxBytes - bytes));
                    if (n <= 0) {
                        break;
                    }
                    out.write(buf, 0, n);
                    bytes += n;
                    int max = 0;
                    for (int i = 0; i + 1 < n; i += 2) {
                        int s = Math.abs((short) ((buf[i] & 0xff) | (buf[i + 1] << 8)));
                        if (s > LOUD) {
                            loud++;
                        }
                        max = Math.max(max, s);
                    }
                    samples += n / 2;
                    final int volume = max * 30 / 32768;
                    final byte[] chunk = Arrays.copyOf(buf, n);
                    mainHandler.post(() -> listener.onVolumeChanged(volume, chunk));
                }
                record.stop();
                mainHandler.post(() -> listener.onEndOfSpeech());
            } catch (IOException | IllegalStateException | IllegalArgumentException e) {
                final SpeechError error = new SpeechError(String.valueOf(e.getMessage()));
                mainHandler.post(() -> listener.onError(error));
                return;
            } finally {
                if (record != null) {
                    record.release();
                }
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException ignored) {
                    }
                }
            }
            if (loud == 0) {
                mainHandler.post(() -> listener.onError(new SpeechError("no speech detected")));
                return;
            }
            // The score is 5 × the share of loud samples, to one decimal: 4800 loud of 9600 gives
            // round(25.0) / 10 = 2.5.
            float score = Math.round(50f * loud / samples) / 10f;
            final EvaluatorResult result = new EvaluatorResult("<?xml version=\"1.0\" ?><xml_result>"
                    + "<read_sentence lan=\"en\" type=\"study\"><rec_paper><read_chapter content=\"" + escape(text)
                    + "\" total_score=\"" + score + "\"></read_chapter></rec_paper></read_sentence></xml_result>");
            mainHandler.post(() -> listener.onResult(result, true));
        }
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
