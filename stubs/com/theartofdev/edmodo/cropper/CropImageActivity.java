// Stand-in for the image cropper library's crop screen (not served here): it shows no crop window
// to drag, but crops the source image to the window that the request's options give and returns
// the result at once.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class CropImageActivity extends Activity {
    private static final int PICK_IMAGE_REQUEST_CODE = 200;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri source = getIntent().getParcelableExtra(CropImage.EXTRA_SOURCE);
        if (source == null) {
            Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
            startActivityForResult(Intent.createChooser(pick, "Select Image"), PICK_IMAGE_REQUEST_CODE);
        } else {
            crop(source);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && data != null && data.getData() != null) {
            crop(data.getData());
        } else {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    private void crop(Uri source) {
        try (InputStream in = getContentResolver().openInputStream(source)) {
            Bitmap image = BitmapFactory.decodeStream(in);
            Rect window = cropWindow(image.getWidth(), image.getHeight());
            Bitmap cropped = Bitmap.createBitmap(image, window.left, window.top, window.width(), window.height());
            File output = new File(getCacheDir(), "cropped_" + System.currentTimeMillis() + ".png");
            try (FileOutputStream out = new FileOutputStream(output)) {
                cropped.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            setResult(RESULT_OK, new Intent().setData(Uri.fromFile(output)));
        } catch (IOException e) {
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    /**
     * The largest centred rectangle of the requested aspect ratio (the whole image when none was
     * asked for), less the padding ratio on each side.
     */
    private Rect cropWindow(int width, int height) {
        int aspectX = getIntent().getIntExtra(CropImage.EXTRA_ASPECT_X, width);
        int aspectY = getIntent().getIntExtra(CropImage.EXTRA_ASPECT_Y, height);
        float padding = getIntent().getFloatExtra(CropImage.EXTRA_PADDING_RATIO, 0f);
        float windowWidth = Math.min(width, (float) height * aspectX / aspectY);
        float windowHeight = windowWidth * aspectY / aspectX;
        float left = (width - windowWidth) / 2 + windowWidth * padding;
        float top = (height - windowHeight) / 2 + windowHeight * padding;
        return new Rect(Math.round(left), Math.round(top),
                Math.round(left + windowWidth * (1 - 2 * padding)),
                Math.round(top + windowHeight * (1 - 2 * padding)));
    }
}
