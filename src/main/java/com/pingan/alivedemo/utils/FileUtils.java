package com.pingan.alivedemo.utils;

import android.graphics.Bitmap;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class FileUtils {
    private static final String TAG = "FileUtils";

    /**
     * Writes the bitmap as a JPEG to dirPath/fileName, making the folder when needed.
     */
    public static void saveBitmap(Bitmap bitmap, String dirPath, String fileName) {
        try (OutputStream out = open(dirPath, fileName)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (IOException e) {
            Log.e(TAG, "saveBitmap error.", e);
        }
    }

    /**
     * Writes the text, in UTF-8, to dirPath/fileName, making the folder when needed.
     */
    public static void writeTxtToFile(String text, String dirPath, String fileName) {
        try (OutputStream out = open(dirPath, fileName)) {
            out.write(text.getBytes("UTF-8"));
        } catch (IOException e) {
            Log.e(TAG, "writeTxtToFile error.", e);
        }
    }

    private static OutputStream open(String dirPath, String fileName) throws IOException {
        File dir = new File(dirPath);
        dir.mkdirs();
        return new FileOutputStream(new File(dir, fileName));
    }
}
