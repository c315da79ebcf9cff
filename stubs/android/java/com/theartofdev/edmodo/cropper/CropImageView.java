// Stand-in for the image cropper library (com.theartofdev.edmodo.cropper), written from the app's callers:
// only the option enums the app passes to CropImage.activity(...); the stand-in crop has no view.
package com.theartofdev.edmodo.cropper;

public final class CropImageView {
    private CropImageView() {
    }

    public enum Guidelines { ON_TOUCH }

    /** RESIZE_EXACT: the result is scaled to exactly the requested width and height. */
    public enum RequestSizeOptions { RESIZE_EXACT }
}
