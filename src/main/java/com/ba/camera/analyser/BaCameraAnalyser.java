/*
 * Converts each CameraX analysis frame to a Bitmap and keeps only the latest, so takePhoto can
 * save a still taken from the frame stream. takePhoto either saves that frame whole or passes it
 * through cropToPreview, which center-crops it to the PreviewView's aspect ratio and then rescales
 * it. Until setPreviewView is called, no cropping happens.
 */
package com.ba.camera.analyser;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;
import androidx.camera.view.PreviewView;

import com.ba.camera.callback.OnCameraAnalyserCallback;
import com.ba.camera.utils.BitmapUtil;
import com.ba.camera.utils.BitmapUtils;

import java.io.File;

public class BaCameraAnalyser implements ImageAnalysis.Analyzer {

    private PreviewView mPreviewView;
    private Context context;
    private OnCameraAnalyserCallback onCameraAnalyserCallback;

    public void setOnCameraAnalyserCallback(OnCameraAnalyserCallback onCameraAnalyserCallback) {
        this.onCameraAnalyserCallback = onCameraAnalyserCallback;
    }

    public void setPreviewView(PreviewView previewView) {
        this.mPreviewView = previewView;
    }

    /**
     * 裁剪
     *
     * @param bitmap 原图
     * @return 裁剪后的图像
     */
    private Bitmap cropBitmap(Bitmap bitmap, int targetWidth, int targetHeight) {
        // Centered crop whose offsets are half the spare width and height, so cropping 1080x1920
        // to 1080x1440 starts at (0, 240). A target larger than the source gives negative offsets,
        // and createBitmap then throws.
        int w = bitmap.getWidth(); // 得到图片的宽，高
        int h = bitmap.getHeight();
        int retX = (w - targetWidth) / 2;
        int retY = (h - targetHeight) / 2;
        return Bitmap.createBitmap(bitmap, retX, retY, targetWidth, targetHeight, null,
                false);
    }



    /**
     * Latest converted frame, overwritten on every frame. It is set to null when conversion fails
     * or the API level is below Lollipop.
     */
    Bitmap bitmapFull = null;
    @SuppressLint("UnsafeOptInUsageError")
    @Override
    public void analyze(@NonNull ImageProxy image) {
        Bitmap bitmap = null;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                bitmap = BitmapUtils.getBitmap(image);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        bitmapFull = bitmap;
        // Closing releases the frame so CameraX can deliver the next one.
        image.close();
    }

    /**
     * Works on whatever frame analyze stored last. Returns false if no frame has arrived yet or if
     * saving throws.
     */
    public boolean takePhoto(String saveImgPath, boolean isFull, boolean isPreviewSize, float scaleRate) {
        Bitmap bitmap;
        //按预览界面大小
        if(isFull) bitmap = bitmapFull;
        else bitmap = cropToPreview(bitmapFull, isPreviewSize, scaleRate);

        if (bitmap == null) return false;
        try {
            File fileImg = new File(saveImgPath);
            BitmapUtil.saveBitmap(bitmap, fileImg);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return  false;
    }

    public Bitmap cropToPreview(Bitmap bitmap) { return cropToPreview(bitmap, true, 0); }

    public Bitmap cropToPreview(Bitmap bitmap, boolean isPreviewSize, float scaleRate) {
        //校正拍照时生成图片,防止截图与预览不一致
        if (bitmap != null && mPreviewView != null) {
            // A null bitmap or an unset preview passes through unchanged. The preview needs a
            // non-zero laid-out size for the ratios below.
            int previewHeight = mPreviewView.getHeight();
            int previewWidth = mPreviewView.getWidth();

            //预览区与照片比例不一致
            if ((float) bitmap.getHeight() / bitmap.getWidth() > (float) mPreviewView.getHeight() / mPreviewView.getWidth()) {
                // Frame is taller than the preview, so the width is kept and the height trimmed. A
                // 1080x1920 frame in a 1080x1440 preview gives newHeight 1440, trimming 240 px top
                // and bottom.
                int newHeight = bitmap.getWidth() * mPreviewView.getHeight() / mPreviewView.getWidth();
                bitmap = cropBitmap(bitmap, bitmap.getWidth(), newHeight);
            } else if ((float) bitmap.getHeight() / bitmap.getWidth() < (float) mPreviewView.getHeight() / mPreviewView.getWidth()) {
                // Frame is wider than the preview: 1920x1080 in a 1080x1440 preview gives newWidth
                // 1080*1080/1440 = 810. Equal ratios skip cropping.
                int newWidth = bitmap.getHeight() * mPreviewView.getWidth() / mPreviewView.getHeight();
                bitmap = cropBitmap(bitmap, newWidth, bitmap.getHeight());
            }

            // Preview size takes priority. Otherwise a scaleRate of 0.5 turns 1080x1440 into
            // 540x720, and a rate of 0 or less keeps the size.
            if (isPreviewSize) {
                //缩放，与预览区域大小一致
                bitmap = Bitmap.createScaledBitmap(bitmap, previewWidth, previewHeight, true);
            } else if(scaleRate > 0) {
                //按比例缩放
                bitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * scaleRate), (int) (bitmap.getHeight() * scaleRate), true);
            }
        }
        return bitmap;
    }
}
