// Stand-in for the image cropper library (not served here): the guideline option only, which
// changes nothing in CropImageActivity.
package com.theartofdev.edmodo.cropper;

public class CropImageView {
    public enum Guidelines {
        ON
    }
}
