/*
 * Loads a bitmap from a file downsampled to limit memory use. It first reads only the image
 * dimensions. It then picks a power-of-two sample size and decodes the pixels at that reduced
 * size. It returns null if the file is missing or reading fails.
 */
package com.uni.passageiro.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class ImageHelper {

    public Bitmap decodeFile(File f) throws OutOfMemoryError {
        try {

            //Decode image size
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Bounds-only decoding fills outWidth and outHeight without allocating pixel memory.
            options.inJustDecodeBounds = true;
            FileInputStream inputStream = new FileInputStream(f);
            BitmapFactory.decodeStream(inputStream, null, options);
            inputStream.close();

            int width = options.outWidth;
            int height = options.outHeight;
            int scale = 1;

            while (true) {
                // The loop stops once halving again would drop either side below 200. For example,
                // 1600x1200 halves to 800x600 and then 400x300; the next halving would give a
                // height of 150, so the image is decoded at scale 4.
                if (((width / 2 < 200) || (height / 2 < 200))) {
                    options = new BitmapFactory.Options();
                    //Decode with inSampleSize
                    options.inSampleSize = scale;
                    inputStream = new FileInputStream(f);
                    try {
                        return BitmapFactory.decodeStream(inputStream, null, options);
                    } finally {
                        // The finally block closes the stream even when decoding throws.
                        inputStream.close();
                    }
                }
                scale *= 2;
                height /= 2;
                width /= 2;
            }
        } catch (FileNotFoundException e) {

        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
}
