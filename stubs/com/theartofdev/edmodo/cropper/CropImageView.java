// Stand-in for Android-Image-Cropper's CropImageView (the library is served by no registry): only
// its Guidelines enum, which the app passes to CropImage.activity(uri).setGuidelines(...).
package com.theartofdev.edmodo.cropper;

public final class CropImageView {
    private CropImageView() {
    }

    /** When the crop window's guidelines show. CropImageActivity here has no crop window. */
    public enum Guidelines {
        OFF,
        ON_TOUCH,
        ON
    }
}
