/*
 * Converts a YUV_420_888 frame into an ARGB bitmap one pixel at a time, clamping each channel to
 * 0..255. It then turns the bitmap by the frame's rotation so that it stands upright.
 */
package com.ba.camera.utils;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import androidx.camera.core.ImageProxy;

import java.nio.ByteBuffer;

/**
 * desc   : 分析帧转图片
 */
public class BitmapUtils {

    /**
     * 把 YUV_420_888 格式的分析帧转成图片，并按帧的旋转角度转正。
     *
     * @param image 分析帧
     * @return 转正后的图片
     */
    public static Bitmap getBitmap(ImageProxy image) {
        int width = image.getWidth();
        int height = image.getHeight();
        ImageProxy.PlaneProxy[] planes = image.getPlanes();
        int[] argb = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int lum = sample(planes[0], x, y);
                // Each chroma plane covers 2x2 pixel blocks, so pixel (5,3) reads chroma sample
                // (2,1). Chroma values are centred on 128 before the full-range conversion.
                int u = sample(planes[1], x / 2, y / 2) - 128;
                int v = sample(planes[2], x / 2, y / 2) - 128;
                int r = clamp(lum + 1.402f * v);
                int g = clamp(lum - 0.344f * u - 0.714f * v);
                int b = clamp(lum + 1.772f * u);
                argb[y * width + x] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
        int rotationDegrees = image.getImageInfo().getRotationDegrees();
        if (rotationDegrees == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(rotationDegrees);
        // Turning a 640x480 bitmap by 90 degrees gives 480x640, with filtering on. A frame with
        // rotation 0 skips this copy.
        return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
    }

    private static int sample(ImageProxy.PlaneProxy plane, int x, int y) {
        ByteBuffer buffer = plane.getBuffer();
        // The row and pixel strides place the sample, so interleaved chroma planes also work. The
        // absolute get leaves the buffer position unchanged.
        return buffer.get(y * plane.getRowStride() + x * plane.getPixelStride()) & 0xff;
    }

    private static int clamp(float value) {
        return Math.max(0, Math.min(255, Math.round(value)));
    }
}
