/*
 * Writes a bitmap to a file as JPEG at quality 100 and leaves any IOException to the caller.
 */
package com.ba.camera.utils;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * desc   : 图片保存
 */
public class BitmapUtil {

    /**
     * 把图片以JPEG格式保存到文件，失败时抛出异常，由调用者处理。
     *
     * @param bitmap 图片
     * @param file   保存的文件
     */
    public static void saveBitmap(Bitmap bitmap, File file) throws IOException {
        FileOutputStream outputStream = new FileOutputStream(file);
        try {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
            outputStream.flush();
        } finally {
            // Runs even when compressing or flushing throws, so the stream is closed on every
            // path.
            outputStream.close();
        }
    }
}
