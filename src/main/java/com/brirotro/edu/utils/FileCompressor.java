package com.brirotro.edu.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Shrinks a picked image before it is uploaded.
 */
public class FileCompressor {

    /**
     * The longer side of a compressed image is at most this many pixels.
     */
    private static final int MAX_SIDE = 1280;

    /**
     * Writes a smaller JPEG copy of source into destinationFolder and returns its path. quality is
     * the JPEG quality 0-100, or -1 for the default of 80. On failure one of these codes is
     * returned instead: "0" the source is missing, "1" it is not an image, "2" the folder cannot
     * be created, "3" the copy cannot be written, "4" any other error.
     */
    public static String compressImage(File source, File destinationFolder, int quality) {
        try {
            if (source == null || !source.exists()) {
                return "0";
            }

            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(source.getAbsolutePath(), bounds);
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
                return "1";
            }

            if (!destinationFolder.isDirectory() && !destinationFolder.mkdirs()) {
                return "2";
            }

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            while ((Math.max(bounds.outWidth, bounds.outHeight) + options.inSampleSize - 1) / options.inSampleSize > MAX_SIDE) {
                options.inSampleSize *= 2;
            }
            Bitmap bitmap = BitmapFactory.decodeFile(source.getAbsolutePath(), options);
            if (bitmap == null) {
                return "1";
            }

            String name = source.getName();
            int dot = name.lastIndexOf('.');
            File target = new File(destinationFolder, (dot > 0 ? name.substring(0, dot) : name) + ".jpg");

            FileOutputStream out = new FileOutputStream(target);
            try {
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality == -1 ? 80 : quality, out);
            } finally {
                out.close();
                bitmap.recycle();
            }
            return target.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
            return "3";
        } catch (Exception e) {
            e.printStackTrace();
            return "4";
        }
    }
}
