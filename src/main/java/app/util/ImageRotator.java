/*
 * Loads a picked image from the content URI in an Intent, reads its orientation column from the
 * media store, and returns a copy rotated by that many degrees. If the image is not square and its
 * shorter side is over 200 pixels, the copy is also scaled so that side is 200. loadRotatedBitmap
 * does the query and the decoding, rotateBitmap picks the target size, and createRotationMatrix
 * combines rotation and scale into one matrix that Bitmap.createBitmap applies.
 */
package app.util;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.provider.MediaStore;

import java.io.IOException;
import java.io.InputStream;

public class ImageRotator {
    public Context context;

    public ImageRotator(Context context) {
        // Stores the application context instead of the one passed in.
        this.context = context.getApplicationContext();
    }

    public Bitmap loadRotatedBitmap(Intent data) throws IOException {
        String[] projection = {MediaStore.Images.ImageColumns.ORIENTATION};
        Cursor cursor = context.getContentResolver().query(data.getData(), projection, null, null, null);
        int rotate;
        try {
            cursor.moveToFirst();
            String orientation = cursor.getString(0);
            // A null orientation means 0 degrees; a non-numeric value makes Integer.valueOf throw
            // NumberFormatException.
            rotate = orientation != null ? Integer.valueOf(orientation) : 0;
        } finally {
            cursor.close();
        }

        InputStream input = context.getContentResolver().openInputStream(data.getData());
        Bitmap bitmap = BitmapFactory.decodeStream(input);

        // The stream is closed right after decoding, before any rotation work.
        if (input != null) input.close();

        return rotateBitmap(bitmap, rotate);
    }

    public Bitmap rotateBitmap(Bitmap bitmap, int rotation) {
        int srcWidth = bitmap.getWidth();
        int srcHeight = bitmap.getHeight();

        // For example, 800x400 gives a target of 400x200 and 300x900 gives 200x600, while square
        // images or a shorter side of 200 or less keep their original size.
        if (srcWidth > srcHeight && srcHeight > 200) {
            srcWidth = srcWidth * 200 / srcHeight;
            srcHeight = 200;
        } else if (srcWidth < srcHeight && srcWidth > 200) {
            srcHeight = srcHeight * 200 / srcWidth;
            srcWidth = 200;
        }

        Matrix matrix = createRotationMatrix(rotation, bitmap.getWidth(),
                bitmap.getHeight(), srcWidth, srcHeight);

        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                bitmap.getHeight(), matrix, true);
    }

    public final Matrix createRotationMatrix(int rotation, int srcWidth,
                                        int srcHeight, int desiredWidth, int desiredHeight) {

        // Takes the larger ratio so both target sides are reached; for example, 800x400 to 400x200
        // gives max(0.5, 0.5) = 0.5, and integer rounding in rotateBitmap can make the two ratios
        // differ slightly.
        float scale = Math.max((float) desiredWidth / srcWidth,
                (float) desiredHeight / srcHeight);

        Matrix matrix = new Matrix();
        matrix.postRotate(rotation);
        matrix.postScale(scale, scale);

        return matrix;
    }
}
