// Stand-in for okhttputils' FileCallback (library not served): writes the body to destDir/fileName
// and reports the progress on the main thread.
package com.lzy.okhttputils.callback;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Response;

public abstract class FileCallback extends AbsCallback<File> {

    private final String destDir;
    private final String fileName;

    /**
     * Both names are used exactly as given, so a null destDir or fileName throws
     * NullPointerException when the File is built. The library instead falls back to a default
     * folder and to a name taken from the response.
     */
    public FileCallback(String destDir, String fileName) {
        this.destDir = destDir;
        this.fileName = fileName;
    }

    public void downloadProgress(long currentSize, long totalSize, float progress, long networkSpeed) {
    }

    @Override
    public File parseNetworkResponse(Response response) throws Exception {
        File dir = new File(destDir);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("can not create " + dir);
        }
        File file = new File(dir, fileName);
        Handler main = new Handler(Looper.getMainLooper());
        long total = response.body().contentLength();
        long current = 0;
        long start = SystemClock.elapsedRealtime();
        long lastReport = 0;
        byte[] buffer = new byte[8192];
        try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(file)) {
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                current += n;
                long now = SystemClock.elapsedRealtime();
                if (now - lastReport >= 100 || current == total) {
                    lastReport = now;
                    postProgress(main, current, total, Math.max(now - start, 1));
                }
            }
        }
        return file;
    }

    private void postProgress(Handler main, final long current, final long total, long elapsedMs) {
        final float progress = total > 0 ? (float) current / total : 0f;
        final long speed = current * 1000 / elapsedMs;
        main.post(new Runnable() {
            @Override
            public void run() {
                downloadProgress(current, total, progress, speed);
            }
        });
    }
}
