// Stand-in for the image cropper library (com.theartofdev.edmodo.cropper), written from the app's callers:
// builds the request for CropImageActivity and reads its result.
// There is no crop UI, so guidelines and multi-touch change nothing.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * Packs the source Uri, the aspect ratio and the requested size into extras that CropImageActivity
 * reads, starts it under request code 203, and wraps the Uri it returns as the result.
 */
public final class CropImage {
    public static final int CROP_IMAGE_ACTIVITY_REQUEST_CODE = 203;
    static final String EXTRA_SOURCE = "crop_source";
    static final String EXTRA_ASPECT_X = "crop_aspect_x";
    static final String EXTRA_ASPECT_Y = "crop_aspect_y";
    static final String EXTRA_WIDTH = "crop_width";
    static final String EXTRA_HEIGHT = "crop_height";
    static final String EXTRA_RESULT = "crop_result";

    private CropImage() {
    }

    public static ActivityBuilder activity(Uri uri) {
        return new ActivityBuilder(uri);
    }

    /** The result CropImageActivity returned, or null when it returned none. */
    public static ActivityResult getActivityResult(Intent data) {
        return data == null ? null : new ActivityResult((Uri) data.getParcelableExtra(EXTRA_RESULT));
    }

    public static final class ActivityBuilder {
        private final Intent intent = new Intent();

        private ActivityBuilder(Uri source) {
            intent.putExtra(EXTRA_SOURCE, source);
        }

        public ActivityBuilder setGuidelines(CropImageView.Guidelines guidelines) {
            return this;
        }

        public ActivityBuilder setAspectRatio(int aspectRatioX, int aspectRatioY) {
            intent.putExtra(EXTRA_ASPECT_X, aspectRatioX).putExtra(EXTRA_ASPECT_Y, aspectRatioY);
            return this;
        }

        public ActivityBuilder setRequestedSize(int width, int height, CropImageView.RequestSizeOptions options) {
            intent.putExtra(EXTRA_WIDTH, width).putExtra(EXTRA_HEIGHT, height);
            return this;
        }

        public ActivityBuilder setMultiTouchEnabled(boolean enabled) {
            return this;
        }

        public void start(Activity activity) {
            activity.startActivityForResult(intent.setClass(activity, CropImageActivity.class),
                    CROP_IMAGE_ACTIVITY_REQUEST_CODE);
        }
    }

    public static final class ActivityResult {
        private final Uri uri;

        ActivityResult(Uri uri) {
            this.uri = uri;
        }

        public Uri getUri() {
            return uri;
        }
    }
}
