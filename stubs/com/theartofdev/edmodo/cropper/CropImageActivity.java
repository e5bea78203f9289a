// Stand-in for Android-Image-Cropper's CropImageActivity (the library is served by no registry):
// with no crop window, it keeps the whole picture. It reads the source uri through the
// ContentResolver, decodes it, writes it in the requested format
// (PNG unless told otherwise) to a new file in getCacheDir(), and returns that file's uri with
// RESULT_OK, or RESULT_CANCELED when the picture can't be read or written. Guidelines and rotation
// have no window to act on.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Shows no crop window and writes the whole picture, unlike the library's activity, where the user
 * crops.
 */
public class CropImageActivity extends Activity {
    private static final String TAG = "CropImageActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri output = null;
        try {
            output = writePicture((Uri) getIntent().getParcelableExtra(CropImage.EXTRA_SOURCE),
                    getIntent().getStringExtra(CropImage.EXTRA_FORMAT));
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "Cannot write the picture", e);
        }
        if (output != null) {
            setResult(RESULT_OK, new Intent().putExtra(CropImage.EXTRA_RESULT, output));
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    private Uri writePicture(Uri source, String formatName) throws IOException {
        if (source == null) {
            return null;
        }
        Bitmap bitmap;
        try (InputStream in = getContentResolver().openInputStream(source)) {
            bitmap = BitmapFactory.decodeStream(in);
        }
        if (bitmap == null) {
            return null;
        }
        // Defaults to PNG here, unlike the library, whose default output format is JPEG.
        Bitmap.CompressFormat format = formatName != null
                ? Bitmap.CompressFormat.valueOf(formatName) : Bitmap.CompressFormat.PNG;
        String suffix = format == Bitmap.CompressFormat.PNG ? ".png"
                : format == Bitmap.CompressFormat.JPEG ? ".jpg" : ".webp";
        File file = File.createTempFile("cropped", suffix, getCacheDir());
        boolean written;
        try (OutputStream out = new FileOutputStream(file)) {
            written = bitmap.compress(format, 90, out);
        } finally {
            bitmap.recycle();
        }
        if (!written) {
            file.delete();
            return null;
        }
        return Uri.fromFile(file);
    }
}
