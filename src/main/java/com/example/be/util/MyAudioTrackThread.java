/*
 * Streams a byte array to a streaming AudioTrack one minimum-size chunk at a time, stopping early
 * on interrupt or a failed write. Setup or state errors are logged and reported to the page
 * through the WebView. The track is released in finally on every path, including the early return.
 */
package com.example.be.util;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.util.Log;
import android.webkit.WebView;

import java.nio.ByteBuffer;

/**
 * 播放 16kHz 单声道 16 位 PCM 录音，线程被中断时停止
 */
public class MyAudioTrackThread implements Runnable {
    private static final int SAMPLE_RATE = 16000;

    private final byte[] data;
    private final WebView webView;

    //handler 由 Activity 传入，目前未使用（可能为 null）
    public MyAudioTrackThread(byte[] data, Handler handler, WebView webView) {
        this.data = data;
        this.webView = webView;
    }

    @Override
    public void run() {
        AudioTrack track = null;
        try {
            // At 16 kHz with 2-byte samples one second is 32000 bytes, and each loop pass sends at
            // most bufSize of them.
            int bufSize = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
            track = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, bufSize, AudioTrack.MODE_STREAM);
            if (track.getState() != AudioTrack.STATE_INITIALIZED) {
                playError();
                return;
            }
            track.play();
            ByteBuffer buffer = ByteBuffer.allocateDirect(bufSize);
            int offset = 0;
            // The interrupt flag is checked only between chunks, so a blocking write finishes its
            // chunk first.
            while (offset < data.length && !Thread.currentThread().isInterrupted()) {
                // For example, with bufSize 1280 and 3000 bytes of data, the chunks are 1280, 1280
                // and 440.
                int len = Math.min(bufSize, data.length - offset);
                buffer.clear();
                buffer.put(data, offset, len);
                // clear, put and flip leave position 0 and limit len, which is what
                // write(ByteBuffer, ...) reads.
                buffer.flip();
                int written = track.write(buffer, len, AudioTrack.WRITE_BLOCKING);
                // Negative error codes or a zero write end playback instead of looping forever on
                // the same offset.
                if (written <= 0) {
                    break;
                }
                offset += written;
            }
            track.stop();
        } catch (IllegalArgumentException | IllegalStateException e) {
            Log.e("MyAudioTrackThread", "AudioTrack failed", e);
            playError();
        } finally {
            if (track != null) {
                track.release();
            }
        }
    }

    private void playError() {
        // loadUrl is posted because WebView calls must run on the WebView's own thread, not this
        // worker.
        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl("javascript:SE.playError(AudioTrackError)");
            }
        });
    }
}
