// Stand-in for the GalleryFinal library (not served): the "gallery" hands back the newest pictures in the device's Pictures folder,
// the "camera" writes one plain placeholder photo; answers come on the main thread.
package cn.finalteam.galleryfinal;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import cn.finalteam.galleryfinal.model.PhotoInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class GalleryFinal {

    public interface OnHanlderResultCallback {
        void onHanlderSuccess(int reqeustCode, List<PhotoInfo> resultList);

        void onHanlderFailure(int requestCode, String errorMsg);
    }

    private static CoreConfig coreConfig;

    public static void init(CoreConfig config) {
        coreConfig = config;
    }

    public static void openGallerySingle(int requestCode, FunctionConfig config, OnHanlderResultCallback callback) {
        openGallery(requestCode, 1, config, callback);
    }

    public static void openGalleryMuti(int requestCode, FunctionConfig config, OnHanlderResultCallback callback) {
        openGallery(requestCode, config.mutiSelectMaxSize, config, callback);
    }

    public static void openCamera(int requestCode, FunctionConfig config, OnHanlderResultCallback callback) {
        File folder = coreConfig.takePhotoFolder;
        folder.mkdirs();
        File photo = new File(folder, "IMG_" + System.currentTimeMillis() + ".jpg");
        Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.GRAY);
        try (OutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            answer(requestCode, null, "Camera failed: " + e.getMessage(), callback);
            return;
        }
        List<PhotoInfo> result = new ArrayList<PhotoInfo>();
        result.add(new PhotoInfo(photo.getPath()));
        answer(requestCode, result, null, callback);
    }

    private static void openGallery(int requestCode, int maxSize, FunctionConfig config, OnHanlderResultCallback callback) {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        Set<String> selected = new HashSet<String>();
        if (config.selected != null) {
            for (PhotoInfo info : config.selected) {
                selected.add(info.getPhotoPath());
            }
        }
        List<File> pictures = new ArrayList<File>();
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                String name = file.getName().toLowerCase(Locale.US);
                boolean image = name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png");
                // Photos passed to setSelected are left out of the result; GalleryFinal instead
                // shows them already ticked in its grid.
                if (file.isFile() && image && !selected.contains(file.getPath())) {
                    pictures.add(file);
                }
            }
        }
        if (pictures.isEmpty()) {
            answer(requestCode, null, "No pictures in " + dir, callback);
            return;
        }
        Collections.sort(pictures, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(b.lastModified(), a.lastModified());
            }
        });
        List<PhotoInfo> result = new ArrayList<PhotoInfo>();
        for (int i = 0; i < pictures.size() && i < maxSize; i++) {
            result.add(new PhotoInfo(pictures.get(i).getPath()));
        }
        answer(requestCode, result, null, callback);
    }

    private static void answer(final int requestCode, final List<PhotoInfo> result, final String error,
                               final OnHanlderResultCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (result != null) {
                    callback.onHanlderSuccess(requestCode, result);
                } else {
                    callback.onHanlderFailure(requestCode, error);
                }
            }
        });
    }
}
