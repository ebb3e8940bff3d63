/*
 * Decodes an image file at a reduced size in two passes and can keep a JPEG copy of the result.
 * saveAsJpeg also works on its own for writing any bitmap.
 */
package com.velraria.quicksearch;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

class BitmapHelper {

    /**
     * Decodes src shrunk by the largest power of two that keeps it at least width x height, and
     * writes it as JPEG to dst unless dst is null. Returns null, writing nothing, when src is
     * missing or can't be decoded.
     */
    Bitmap decodeSampled(String src, String dst, int width, int height) {
        if (!new File(src).isFile()) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the size into outWidth and outHeight and allocates no pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(src, options);

        int sampleSize = 1;
        // Doubles while half the current sample still meets both targets. For 4000x3000 toward
        // 1000x750 it goes 1, 2, 4 and stops because 4000/8 is below 1000, so it decodes about
        // 1000x750.
        while (options.outWidth / (sampleSize * 2) >= width
                && options.outHeight / (sampleSize * 2) >= height) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        Bitmap bitmap = BitmapFactory.decodeFile(src, options);

        if (dst != null && bitmap != null) {
            saveAsJpeg(dst, bitmap);
        }
        return bitmap;
    }

    /**
     * A null bitmap writes nothing; a write failure is only logged.
     */
    void saveAsJpeg(String path, Bitmap bitmap) {
        if (bitmap == null) {
            return;
        }
        try (FileOutputStream out = new FileOutputStream(path)) {
            // Quality is 90 of 100. The try block closes the stream even when compress fails.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
