// Stand-in for CameraX and the camera device behind it (CameraX is not served here): only the
// members the component calls, plus what a test reads of the device.
package androidx.camera.core;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.util.Rational;
import android.util.Size;
import android.view.Surface;

import androidx.lifecycle.MutableLiveData;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * One lens of the device. It sees a plain scene of its own colour with a white mark in the
 * scene's upper left corner; its sensor is turned by sensorRotationDegrees.
 */
public class Camera {

    private static final int[] EXIF_ORIENTATIONS = {ExifInterface.ORIENTATION_NORMAL,
            ExifInterface.ORIENTATION_ROTATE_90, ExifInterface.ORIENTATION_ROTATE_180,
            ExifInterface.ORIENTATION_ROTATE_270};

    private final int lensFacing;
    private final int sensorRotationDegrees;
    private final int sceneColor;
    private final CameraControl cameraControl;
    private final CameraInfo cameraInfo;

    /**
     * In CameraX, Camera is an interface obtained by binding use cases. This stub is a class built
     * directly from a lens, a sensor rotation, a zoom limit and a scene colour; its zoom starts at
     * 1, and its control and info share one zoom state.
     */
    public Camera(int lensFacing, int sensorRotationDegrees, float maxZoomRatio, int sceneColor) {
        this.lensFacing = lensFacing;
        this.sensorRotationDegrees = sensorRotationDegrees;
        this.sceneColor = sceneColor;
        MutableLiveData<ZoomState> zoomState = new MutableLiveData<>(new ZoomState(1f, 1f, maxZoomRatio));
        cameraControl = new CameraControl(zoomState);
        cameraInfo = new CameraInfo(lensFacing, zoomState);
    }

    public CameraControl getCameraControl() {
        return cameraControl;
    }

    public CameraInfo getCameraInfo() {
        return cameraInfo;
    }

    /** The scene as seen upright, at the given size. */
    Bitmap scene(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(sceneColor);
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        canvas.drawRect(0, 0, width / 4f, height / 4f, paint);
        return bitmap;
    }

    /** How far the sensor's image must turn clockwise to stand upright at a Surface rotation. */
    private int relativeRotation(int targetRotation) {
        int degrees = targetRotation * 90;
        if (lensFacing == CameraSelector.LENS_FACING_FRONT) {
            return (sensorRotationDegrees + degrees) % 360;
        }
        return (sensorRotationDegrees - degrees + 360) % 360;
    }

    /** The upright scene of the given size, turned back to the sensor's orientation. */
    private Bitmap sensorImage(int uprightWidth, int uprightHeight, int rotation) {
        Matrix matrix = new Matrix();
        matrix.postRotate(360 - rotation);
        Bitmap upright = scene(uprightWidth, uprightHeight);
        return Bitmap.createBitmap(upright, 0, 0, uprightWidth, uprightHeight, matrix, true);
    }

    /**
     * CameraX's Camera has no capture method. Here it writes a drawn scene in sensor orientation,
     * cut to the crop ratio, and sets the EXIF orientation tag from the turn.
     */
    void capture(File file, Size resolution, Rational cropAspectRatio, int targetRotation) throws IOException {
        int rotation = relativeRotation(targetRotation);
        int longSide = Math.max(resolution.getWidth(), resolution.getHeight());
        int shortSide = Math.min(resolution.getWidth(), resolution.getHeight());
        boolean turned = rotation % 180 != 0;
        int width = turned ? shortSide : longSide;
        int height = turned ? longSide : shortSide;
        if (cropAspectRatio != null) {
            float ratio = cropAspectRatio.floatValue();
            if (width > height * ratio) {
                width = Math.round(height * ratio);
            } else {
                height = Math.round(width / ratio);
            }
        }
        FileOutputStream out = new FileOutputStream(file);
        try {
            sensorImage(width, height, rotation).compress(Bitmap.CompressFormat.JPEG, 95, out);
        } finally {
            out.close();
        }
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(EXIF_ORIENTATIONS[rotation / 90]));
        exif.saveAttributes();
    }

    /** A 640x480 YUV_420_888 frame of the scene in sensor orientation. */
    ImageProxy analysisFrame() {
        // This is not a CameraX member either: frames come from the drawn scene, always at
        // 640x480, rather than from a sensor.
        int rotation = relativeRotation(Surface.ROTATION_0);
        boolean turned = rotation % 180 != 0;
        int width = 640;
        int height = 480;
        Bitmap sensor = sensorImage(turned ? height : width, turned ? width : height, rotation);
        int[] argb = new int[width * height];
        sensor.getPixels(argb, 0, width, 0, 0, width, height);
        byte[] y = new byte[width * height];
        byte[] u = new byte[width * height / 4];
        byte[] v = new byte[width * height / 4];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int pixel = argb[row * width + col];
                int r = Color.red(pixel);
                int g = Color.green(pixel);
                int b = Color.blue(pixel);
                y[row * width + col] = (byte) Math.round(0.299f * r + 0.587f * g + 0.114f * b);
                if (row % 2 == 0 && col % 2 == 0) {
                    int chroma = (row / 2) * (width / 2) + col / 2;
                    u[chroma] = (byte) Math.round(128 - 0.169f * r - 0.331f * g + 0.5f * b);
                    v[chroma] = (byte) Math.round(128 + 0.5f * r - 0.419f * g - 0.081f * b);
                }
            }
        }
        ImageProxy.PlaneProxy[] planes = {new ImageProxy.PlaneProxy(y, width),
                new ImageProxy.PlaneProxy(u, width / 2), new ImageProxy.PlaneProxy(v, width / 2)};
        return new ImageProxy(width, height, planes, rotation);
    }
}
