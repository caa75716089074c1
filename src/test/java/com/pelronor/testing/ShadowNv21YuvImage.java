/*
 * Gives YuvImage.compressToJpeg a working body under Robolectric. It converts the NV21 pixels
 * inside rect to ARGB with BT.601 coefficients, then compresses them with Bitmap's JPEG encoder at
 * the given quality. The output has the rect's size.
 */
package com.pelronor.testing;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.YuvImage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.OutputStream;

/**
 * The device's JPEG encoder for NV21 frames, which Robolectric's native graphics lack: the frame
 * becomes RGB by BT.601 and is compressed as a Bitmap.
 */
@Implements(YuvImage.class)
public class ShadowNv21YuvImage {
    @RealObject
    private YuvImage realImage;

    @Implementation
    protected boolean compressToJpeg(Rect rect, int quality, OutputStream stream) {
        byte[] data = realImage.getYuvData();
        int width = realImage.getWidth();
        // In NV21 the interleaved chroma plane starts right after the width*height luma bytes.
        int chroma = width * realImage.getHeight();
        int[] pixels = new int[rect.width() * rect.height()];
        for (int y = 0; y < rect.height(); y++) {
            for (int x = 0; x < rect.width(); x++) {
                int px = rect.left + x;
                int py = rect.top + y;
                int luma = data[py * width + px] & 0xFF;
                // One V,U byte pair covers a 2x2 block: chroma row py/2, and px rounded down to an
                // even column. For example, px=5, py=3 gives chroma + width + 4, with V at uv and
                // U at uv+1.
                int uv = chroma + (py / 2) * width + (px & ~1);
                int v = (data[uv] & 0xFF) - 128;
                int u = (data[uv + 1] & 0xFF) - 128;
                pixels[y * rect.width() + x] = 0xFF000000 | clamp(luma + 1.402 * v) << 16
                        | clamp(luma - 0.344 * u - 0.714 * v) << 8 | clamp(luma + 1.772 * u);
            }
        }
        return Bitmap.createBitmap(pixels, rect.width(), rect.height(), Bitmap.Config.ARGB_8888)
                .compress(Bitmap.CompressFormat.JPEG, quality, stream);
    }

    private static int clamp(double value) {
        // Clamps to 0..255, and the cast truncates the fraction, so 254.9 becomes 254.
        return (int) Math.max(0, Math.min(255, value));
    }
}
