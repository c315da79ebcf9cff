// Stand-in for the image cropper library (com.theartofdev.edmodo.cropper), written from the app's callers:
// with no UI, it decodes the source image, crops the centred largest rectangle of the requested aspect ratio,
// scales it to the requested size, writes a JPEG to the cache dir and returns its file Uri; RESULT_CANCELED
// with no data when the source can't be read.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CropImageActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent request = getIntent();
        Uri source = request.getParcelableExtra(CropImage.EXTRA_SOURCE);
        int aspectX = request.getIntExtra(CropImage.EXTRA_ASPECT_X, 0);
        int aspectY = request.getIntExtra(CropImage.EXTRA_ASPECT_Y, 0);
        int width = request.getIntExtra(CropImage.EXTRA_WIDTH, 0);
        int height = request.getIntExtra(CropImage.EXTRA_HEIGHT, 0);
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            decode(source, options);
            int[] crop = cropSize(options.outWidth, options.outHeight, aspectX, aspectY);
            // decode at the smallest power-of-two sample that still covers the requested size
            options.inJustDecodeBounds = false;
            options.inSampleSize = 1;
            while (width > 0 && height > 0
                    && crop[0] / (options.inSampleSize * 2) >= width && crop[1] / (options.inSampleSize * 2) >= height) {
                options.inSampleSize *= 2;
            }
            Bitmap bitmap = decode(source, options);
            if (bitmap == null) {
                throw new IOException("cannot decode " + source);
            }
            crop = cropSize(bitmap.getWidth(), bitmap.getHeight(), aspectX, aspectY);
            Bitmap result = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - crop[0]) / 2,
                    (bitmap.getHeight() - crop[1]) / 2, crop[0], crop[1]);
            if (width > 0 && height > 0) {
                result = Bitmap.createScaledBitmap(result, width, height, true);
            }
            File file = File.createTempFile("cropped", ".jpg", getCacheDir());
            try (OutputStream out = new FileOutputStream(file)) {
                result.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            setResult(RESULT_OK, new Intent().putExtra(CropImage.EXTRA_RESULT, Uri.fromFile(file)));
        } catch (IOException | RuntimeException e) {
            Log.e("CropImageActivity", "crop failed for " + source, e);
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    private Bitmap decode(Uri source, BitmapFactory.Options options) throws IOException {
        try (InputStream in = getContentResolver().openInputStream(source)) {
            if (in == null) {
                throw new FileNotFoundException(String.valueOf(source));
            }
            return BitmapFactory.decodeStream(in, null, options);
        }
    }

    /** Width and height of the largest rectangle of aspectX:aspectY inside width x height (all of it without a ratio). */
    private static int[] cropSize(int width, int height, int aspectX, int aspectY) {
        if (aspectX <= 0 || aspectY <= 0) {
            return new int[]{width, height};
        }
        if ((long) width * aspectY > (long) height * aspectX) {
            return new int[]{(int) Math.max(1, (long) height * aspectX / aspectY), height};
        }
        return new int[]{width, (int) Math.max(1, (long) width * aspectY / aspectX)};
    }
}
