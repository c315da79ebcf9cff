// Stand-in for the image picker library (com.esafirm.imagepicker), written from the app's callers:
// a picked image, as a readable file path.
package com.esafirm.imagepicker.model;

public class Image {
    private final String path;

    public Image(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
