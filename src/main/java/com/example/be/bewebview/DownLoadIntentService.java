/*
 * Downloads files named in incoming intents on the service's worker thread and reports zip results
 * back to Webview.mainHandler. The fileType extra chooses the branch: img, css and js files are
 * saved to filePath under filename and only logged. Zip archives are saved under the storage root
 * plus bookname and unpacked into a folder named after the archive id. Each destination is first
 * checked with isWithin so names cannot leave their base directory. Zip outcomes reach the handler
 * as Messages: what 1 means ready, 2 means error with a message, 3 means progress.
 */
package com.example.be.bewebview;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.Nullable;
import android.util.Log;

import com.example.be.util.Constants;
import com.example.be.util.Validate;
import com.lzy.okhttputils.OkHttpUtils;
import com.lzy.okhttputils.callback.FileCallback;

import java.io.File;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

public class DownLoadIntentService extends IntentService {

    /**
     * The name given to IntentService labels its worker thread, and intents are handled one at a
     * time in arrival order.
     */
    public DownLoadIntentService() {
        super("DownLoadIntentService");
        Log.d("IntentService", "SUCCESS");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Message message;
        Bundle bundle;

        // The fileType extra must be present; values other than img, css, js or zip get no reply
        // at all.
        String type = intent.getStringExtra("fileType");
        if (type.equals("img") || type.equals("css") || type.equals("js")) {
            String fileName = intent.getStringExtra("filename");
            String url = intent.getStringExtra("url");
            String filePath = intent.getStringExtra("filePath");
            Log.d("filePath", filePath);
            // When filename is given, the resolved file must lie inside filePath; a name such as
            // ../x resolves outside it, so the request is dropped after a log line.
            if (fileName != null && !isWithin(new File(filePath), new File(filePath, fileName))) {
                Log.d("ErrorImg", "invalid file name");
                return;
            }
            // The callbacks in this branch only log and never notify Webview.mainHandler.
            OkHttpUtils.get(url).tag(this)
                    .execute(new FileCallback(filePath, fileName) {
                        @Override
                        public void onResponse(boolean isFromCache, File file, Request request, @Nullable Response response) {
                            Log.d("filename", "" + fileName);
                            Log.d("fileExist", "" + file.exists());
                        }

                        @Override
                        public void downloadProgress(long currentSize, long totalSize, float progress, long networkSpeed) {
                            Log.d("IMG_IntentSerprogress", "" + progress);
                        }

                        @Override
                        public void onError(boolean isFromCache, Call call, @Nullable Response response, @Nullable Exception e) {
                            Log.d("ErrorImg", "okhttpError");
                            if (response != null) {
                                Log.d("ErrorResponse1", response.message());
                                Log.d("ErrorResponse2", response.toString());
                            }
                            if (e != null) {
                                e.printStackTrace();
                            }
                        }
                    });
        } else if (type.equals("zip")) {
            String bookname = intent.getStringExtra("bookname");
            String url = intent.getStringExtra("url");
            Log.d("urlStr", url);
            String id = intent.getStringExtra("id");
            Log.d("idStr", id);
            String finalType = intent.getStringExtra("type");

            // No separator is added, so bookname "b1" yields .../webviewtestb1, which fails the
            // first isWithin check below, while "/b1" passes.
            final String des = Constants.STORAGE_URL_START + bookname;
            // idName drops the last four characters of id, e.g. "ch01.zip" becomes "ch01", the
            // folder the archive is unpacked into.
            final String idName = id.substring(0, id.length() - 4);
            Log.d("url", url);
            Log.d("des", des);
            File desDir = new File(des);
            // All three must hold: the book directory lies inside the storage root, and both the
            // unpack folder and the saved archive lie inside the book directory.
            if (!isWithin(new File(Constants.STORAGE_URL_START), desDir)
                    || !isWithin(desDir, new File(desDir, idName))
                    || !isWithin(desDir, new File(desDir, id))) {
                Log.d("ErrorZip", "invalid path");
                return;
            }
            File file = new File(des + "/" + idName);
            // An existing unpack folder counts as already downloaded, so the handler gets what 1
            // with the type extra at once and no request is made.
            if (file.exists()) {
                Log.d("filePath", des + "/" + idName);
                message = new Message();
                message.what = 1;
                bundle = new Bundle();
                bundle.putString("type", finalType);
                message.setData(bundle);
                Webview.mainHandler.sendMessage(message);

            } else {
                OkHttpUtils.get(url).tag(this).execute(new FileCallback(des, id) {
                    @Override
                    public void onResponse(boolean isFromCache, File file, Request request, @Nullable Response response) {
                        try {
                            // The archive saved as des/id is unpacked beside it into des/idName;
                            // success sends what 1 with type, and an IOException sends what 2 with
                            // its message.
                            Validate.unzipFiles(file, des + "/" + idName);
                            Message message = new Message();
                            message.what = 1;
                            Bundle bundle = new Bundle();
                            bundle.putString("type", finalType);
                            message.setData(bundle);
                            Webview.mainHandler.sendMessage(message);
                        } catch (IOException e) {
                            e.printStackTrace();
                            Message message = new Message();
                            message.what = 2;
                            Bundle bundle = new Bundle();
                            bundle.putString("message", e.getMessage());
                            message.setData(bundle);
                            Webview.mainHandler.sendMessage(message);
                        }

                    }

                    @Override
                    public void downloadProgress(long currentSize, long totalSize, float progress, long networkSpeed) {
                        // progress is scaled by 100 before sending, so 0.25 arrives under what 3
                        // as the string "25.0".
                        Log.d("IntentServiceprogress", "" + progress * 100);
                        Message message = new Message();
                        message.what = 3;
                        Bundle bundle = new Bundle();
                        bundle.putString("progress", "" + 100 * progress);
                        message.setData(bundle);
                        Webview.mainHandler.sendMessage(message);
                    }

                    @Override
                    public void onError(boolean isFromCache, Call call, @Nullable Response response, @Nullable Exception e) {
                        if (e != null) {
                            e.printStackTrace();
                        }
                        Message message = new Message();
                        message.what = 2;
                        Bundle bundle = new Bundle();
                        // The error text prefers the exception message and otherwise falls back to
                        // the status code, e.g. "HTTP 404".
                        bundle.putString("message", e != null ? e.getMessage() : "HTTP " + response.code());
                        message.setData(bundle);
                        Webview.mainHandler.sendMessage(message);
                    }
                });
            }
        }
    }

    /**
     * Compares canonical paths, so .. segments and symbolic links are resolved first. The appended
     * separator keeps /a/bc from counting as inside /a/b, and failing to resolve either path
     * returns false.
     */
    private static boolean isWithin(File base, File target) {
        try {
            String basePath = base.getCanonicalPath();
            String targetPath = target.getCanonicalPath();
            return targetPath.equals(basePath) || targetPath.startsWith(basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
