// Stand-in for the image picker library (com.esafirm.imagepicker), written from the app's callers: hands on to
// the system's image picker (ACTION_GET_CONTENT, image/*) under the caller's request code, and turns the
// returned Uris into Images with readable file paths (content is copied into the app's cache dir).
// The system picker decides whether a camera is offered, so showCamera and imageDirectory change nothing.
package com.esafirm.imagepicker.features;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.esafirm.imagepicker.model.Image;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class ImagePicker {
    private static final String TAG = "ImagePicker";
    private static Context appContext;
    private final Activity activity;
    private boolean multiple;
    private boolean log;

    private ImagePicker(Activity activity) {
        this.activity = activity;
    }

    public static ImagePicker create(Activity activity) {
        appContext = activity.getApplicationContext();
        return new ImagePicker(activity);
    }

    public ImagePicker single() {
        multiple = false;
        return this;
    }

    public ImagePicker limit(int count) {
        multiple = count > 1;
        return this;
    }

    public ImagePicker showCamera(boolean show) {
        return this;
    }

    public ImagePicker imageDirectory(String directory) {
        return this;
    }

    public ImagePicker enableLog(boolean enable) {
        log = enable;
        return this;
    }

    public void start(int requestCode) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT)
                .setType("image/*")
                .addCategory(Intent.CATEGORY_OPENABLE)
                .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multiple);
        if (log) {
            Log.d(TAG, "start: system image picker, request code " + requestCode);
        }
        activity.startActivityForResult(intent, requestCode);
    }

    /** The picked images, or null when there is no result or the picker was never created. */
    public static List<Image> getImages(Intent data) {
        if (data == null || appContext == null) {
            return null;
        }
        List<Uri> uris = new ArrayList<>();
        ClipData clip = data.getClipData();
        if (clip != null) {
            for (int i = 0; i < clip.getItemCount(); i++) {
                uris.add(clip.getItemAt(i).getUri());
            }
        } else if (data.getData() != null) {
            uris.add(data.getData());
        }
        ArrayList<Image> images = new ArrayList<>();
        for (Uri uri : uris) {
            String path = toFilePath(uri);
            if (path != null) {
                images.add(new Image(path));
            }
        }
        return images;
    }

    private static String toFilePath(Uri uri) {
        if (uri == null) {
            return null;
        }
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        try (InputStream in = appContext.getContentResolver().openInputStream(uri)) {
            if (in == null) {
                throw new FileNotFoundException(uri.toString());
            }
            File file = File.createTempFile("picked", ".img", appContext.getCacheDir());
            try (OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
            }
            return file.getAbsolutePath();
        } catch (IOException | SecurityException e) {
            Log.e(TAG, "could not read picked image " + uri, e);
            return null;
        }
    }
}
