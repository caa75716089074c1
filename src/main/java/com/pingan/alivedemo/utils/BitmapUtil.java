/*
 * Converts camera preview frames and stored images into Bitmaps and back. getBitmap turns an NV21
 * frame into a JPEG-decoded Bitmap and rotates it with rotateBitmap according to the CV_ROTATE_*
 * codes. getSmallBitmap then crops an enlarged face box out of that rotated Bitmap, so its
 * width/height swap follows the same codes. Most of the remaining helpers read files, Base64
 * strings, byte arrays and EXIF orientation, and report read or decode failure by returning null
 * or 0.
 */
package com.pingan.alivedemo.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.YuvImage;
import android.media.ExifInterface;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class BitmapUtil {

    /**
     * These are the rotation codes understood by getBitmap and getSmallBitmap; getBitmap maps them
     * to 90, 180, 270 and 360 degrees.
     */
    public static final int CV_ROTATE_90_CLOCKWISE = 0;
    public static final int CV_ROTATE_180 = 1;
    public static final int CV_ROTATE_90_COUNTERCLOCKWISE = 2;
    public static final int CV_ROTATE_360 = 3;

    private static final String TAG = "ReBitmapUtil";

    /**
     * Encodes the NV21 frame to JPEG at the given quality (0 to 100) and decodes it back, so the
     * result carries JPEG loss. It returns null when encoding or decoding fails, and frame must
     * hold a full imageWidth by imageHeight NV21 image.
     */
    public static Bitmap getBitmap(int imageWidth, int imageHeight, byte[] frame, int ori, int quality) {
        Bitmap bitmap = null;
        try {
            YuvImage image = new YuvImage(frame, ImageFormat.NV21, imageWidth, imageHeight, null);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            image.compressToJpeg(new Rect(0, 0, imageWidth, imageHeight), quality, stream);

            bitmap = BitmapFactory.decodeByteArray(stream.toByteArray(), 0,
                    stream.size());

            stream.close();
        } catch (Exception ex) {
            Log.e(TAG, "getBitmap error.", ex);
        }

        // Any ori outside the four codes keeps 360, a full turn, so the bitmap still passes
        // through rotateBitmap.
        float rotation = 360;

        if (ori == CV_ROTATE_90_CLOCKWISE) {
            rotation = 90;
        } else if (ori == CV_ROTATE_90_COUNTERCLOCKWISE) {
            rotation = 270;
        } else if (ori == CV_ROTATE_180) {
            rotation = 180;
        } else if (ori == CV_ROTATE_360) {
            rotation = 360;
        }

        if( bitmap != null ){
            // rotateBitmap may recycle the decoded bitmap, which is why only its return value is
            // kept.
            bitmap = rotateBitmap(bitmap, rotation);
        }

        return bitmap;
    }

    /**
     * 通过byte数组获取小人脸图
     *
     * @param frame  the data of preview frame
     * @param left   top x point
     * @param top    top y point
     * @param right  bottom x point
     * @param bottom bottom y point
     * @param width  frame width
     * @param height frame height
     * @param ori    orientation
     * @param bitmap source bitmap
     * @return bitmap
     */

    public static Bitmap getSmallBitmap(byte[] frame,
                                        int left, int top, int right, int bottom, int width, int height, int ori,Bitmap bitmap) {

        int rawSourceWidth, rawSourceHeight;
        // For a 90 or 270 degree rotation, the rotated bitmap has the frame's width
        // and height swapped. The box coordinates are therefore taken in that rotated space.
        if (ori == CV_ROTATE_90_CLOCKWISE || ori == CV_ROTATE_90_COUNTERCLOCKWISE) {
            rawSourceWidth = height;
            rawSourceHeight = width;
        } else {
            rawSourceWidth = width;
            rawSourceHeight = height;
        }

        // Negative coordinates are rejected before the frame is checked. The frame is only tested
        // for being empty, and its pixels are never read.
        if (left < 0 || top < 0 || right < 0 || bottom < 0) {
            return null;
        }
        try {
            //按比例扩大人脸框，并限制在图像范围内
            RectF r = new RectF(left, top, right, bottom);
            if(frame.length == 0){
                return null;
            }
            // Worked example with box (100,100)-(200,200) in a 480x640 bitmap: l = 100 -
            // 100*0.45*0.5 = 77 and ri = 77 + 145 = 222, so w = 146; t = 100 - 45 = 55 and b = 55
            // + 167.5 = 222, so h = 168.
            float factor = 1.45f;
            int l = (int) r.left;
            int t = (int) r.top;
            int ri = (int) r.width() + l;
            int b = (int) r.height() + t;
            // Width grows by 45 percent, split evenly left and right. ri is measured from the new
            // l before l is clamped, so a box near the left edge loses width instead of shifting.
            l = (int) (l - r.width() * (factor - 1.0f) * 0.5);
            ri = (int) (l + r.width() * factor);
            if (l < 0) {
                l = 0;
            }
            if (ri > rawSourceWidth - 1) {
                ri = rawSourceWidth - 1;
            }

            int w = ri - l + 1;

            // Height grows unevenly: 45 percent of the box height is added above and 22.5 percent
            // below, giving 1.675 times the original height.
            t = (int) (t - r.height() * (factor - 1.0f));
            b = (int) (t + r.height() * (1.0 + (factor - 1.0f) * 1.5));

            if (t < 0) {
                t = 0;
            }
            if (b > rawSourceHeight - 1) {
                b = rawSourceHeight - 1;
            }
            int h = b - t + 1;
            // rawSourceWidth and rawSourceHeight must match the passed bitmap, and the box must
            // start inside it. createBitmap throws IllegalArgumentException for a non-positive
            // width or height, and only NullPointerException is caught below.
            bitmap = Bitmap.createBitmap(
                    bitmap, l, t, w, h);
            return bitmap;
        } catch (NullPointerException e) {
            // A null frame or a null bitmap ends here and yields null.
            Log.e(TAG, "getSmallBitmap error.", e);
        }
        return null;
    }

    /**
     * Rotates by alpha degrees into a new Bitmap. createBitmap with a matrix shifts the result so
     * that the whole rotated image fits.
     */
    public static Bitmap rotateBitmap(Bitmap origin, float alpha) {
        if (origin == null) {
            return null;
        }
        int width = origin.getWidth();
        int height = origin.getHeight();
        Matrix matrix = new Matrix();
        matrix.setRotate(alpha);

        // 围绕原地进行旋转
        Bitmap newBM = Bitmap
                .createBitmap(origin, 0, 0, width, height, matrix, false);
        // createBitmap can return the source object itself; origin is recycled only when a
        // distinct bitmap was made, and callers must not use origin afterwards.
        if (newBM.equals(origin)) {
            return newBM;
        }
        origin.recycle();
        return newBM;
    }

    /**
     * From KitKat on this is the allocated buffer size, which can exceed the pixel data of a
     * reused bitmap. Earlier versions use row bytes times height.
     */
    public static int getBitmapSize(Bitmap bitmap) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return bitmap.getAllocationByteCount();
        } else {
            return bitmap.getRowBytes() * bitmap.getHeight();
        }
    }

    /**
     * 从文件中读取数据并返回字节数组
     */
    public static byte[] file2byte(String filePath){
        // Returns null when the file cannot be opened or read. A missing file throws
        // FileNotFoundException, which is an IOException, so it lands in the same catch.
        byte[] buffer = null;
        FileInputStream fis = null;
        ByteArrayOutputStream bos;
        try {
            File file = new File(filePath);
            fis = new FileInputStream(file);
            bos = new ByteArrayOutputStream();
            // Copies in 1024-byte chunks until read returns -1, so a file of any length is read
            // whole.
            byte[] b = new byte[1024];
            int n;
            while ((n = fis.read(b)) != -1) {
                bos.write(b, 0, n);
            }
            fis.close();
            bos.close();
            buffer = bos.toByteArray();
        } catch (IOException e) {
            Log.e(TAG, "file2byte error.", e);
        }finally {
            // This is also reached after the explicit close above, and closing a FileInputStream a
            // second time has no effect.
            if(fis!=null){
                try {
                    fis.close();
                } catch (IOException e) {
                    Log.e(TAG, "file2byte error.", e);
                }
            }
        }

        return buffer;
    }

    //bitmap 转 byte[]
    public static byte[] bitmap2Bytes(Bitmap bm) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Quality 100 still goes through lossy JPEG and drops any alpha channel; bm must not be
        // null.
        bm.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        return baos.toByteArray();
    }

    /**
     * base64 字符串转 bitmap
     *
     * @param base64Img 图片的BASE64字符串
     * @return bitmap 图片
     */
    public static Bitmap base64Img2Bitmap(String base64Img) {
        // Malformed Base64 throws IllegalArgumentException, while valid Base64 that is not an
        // image yields null.
        byte[] b = Base64.decode(base64Img, Base64.NO_WRAP);
        return BitmapFactory.decodeByteArray(b, 0, b.length);
    }

    public static Bitmap bytes2Bitmap(byte[] b) {
        // Returns null when the bytes are not a decodable image; b must not be null.
        return BitmapFactory.decodeByteArray(b, 0, b.length);
    }

    /**
     * 读取图片属性：旋转的角度
     * @param path 图片绝对路径
     * @return degree 旋转的角度
     */
    public static int parseImageDegree(String path) {
        // Stays 0 for a normal orientation, for flipped or transposed EXIF values, and when the
        // file cannot be read.
        int degree = 0;
        try {
            ExifInterface exifInterface = new ExifInterface(path);
            int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION,ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    degree = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    degree = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    degree = 270;
                    break;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return degree;
    }

    /**
     * 根据文件路径返回文件的Bitmap对象
     */
    public static Bitmap getBitmapFromPath(String path){
        Bitmap bitmap = null;
        File file = new File(path);
        // A missing file returns null at once, and an unreadable or undecodable file also ends as
        // null.
        if(!file.exists()) {
            return null;
        }
        FileInputStream fis;
        try {
            fis = new FileInputStream(file.getAbsolutePath());
            bitmap = BitmapFactory.decodeStream(fis);
            fis.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }
}
