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
            BitmapFactory.Options localOptions = new BitmapFactory.Options();
            // This first pass reads only the dimensions, without allocating pixels.
            localOptions.inJustDecodeBounds = true;
            FileInputStream localFileInputStream = new FileInputStream(f);
            BitmapFactory.decodeStream(localFileInputStream, null, localOptions);
            localFileInputStream.close();

            int i = localOptions.outWidth;
            int j = localOptions.outHeight;
            int scale = 1;

            while (true) {
                // This halves the size until either side would fall below 200, giving a
                // power-of-two inSampleSize. For example, 1600x1200 gives a scale of 4 and a
                // decode of about 400x300.
                if (((i / 2 < 200) || (j / 2 < 200))) {
                    localOptions = new BitmapFactory.Options();
                    //Decode with inSampleSize
                    localOptions.inSampleSize = scale;
                    localFileInputStream = new FileInputStream(f);
                    try {
                        return BitmapFactory.decodeStream(localFileInputStream, null, localOptions);
                    } finally {
                        localFileInputStream.close();
                    }
                }
                scale *= 2;
                j /= 2;
                i /= 2;
            }
        } catch (FileNotFoundException e) {

        } catch (IOException e) {
            e.printStackTrace();
        }
        // A missing file or a read error returns null, as does a stream BitmapFactory cannot
        // decode.
        return null;
    }
}
