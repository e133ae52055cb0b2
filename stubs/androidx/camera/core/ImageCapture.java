// Stand-in for CameraX and the camera device behind it (CameraX is not served here): only the
// members the component calls, plus what a test reads of the device.
package androidx.camera.core;

import android.net.Uri;
import android.util.Rational;
import android.util.Size;
import android.view.Surface;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Executor;

/**
 * Takes a photo of the bound lens's scene at the target resolution, cropped to the crop aspect
 * ratio as seen upright, and writes it as a phone camera does: pixels in sensor orientation, EXIF
 * orientation telling how to turn them upright.
 */
public class ImageCapture extends UseCase {

    public static final int ERROR_FILE_IO = 1;
    public static final int ERROR_INVALID_CAMERA = 4;

    private int targetRotation;
    private final Size targetResolution;
    private Rational cropAspectRatio;

    ImageCapture(int targetRotation, Size targetResolution) {
        this.targetRotation = targetRotation;
        this.targetResolution = targetResolution;
    }

    public void setTargetRotation(int rotation) {
        targetRotation = rotation;
    }

    public void setCropAspectRatio(Rational aspectRatio) {
        cropAspectRatio = aspectRatio;
    }

    public void takePicture(OutputFileOptions outputFileOptions, Executor executor, OnImageSavedCallback callback) {
        File file = outputFileOptions.file;
        if (camera == null) {
            executor.execute(() -> callback.onError(
                    new ImageCaptureException(ERROR_INVALID_CAMERA, "Not bound to a valid Camera", null)));
            return;
        }
        try {
            camera.capture(file, targetResolution, cropAspectRatio, targetRotation);
            executor.execute(() -> callback.onImageSaved(new OutputFileResults(Uri.fromFile(file))));
        } catch (IOException e) {
            executor.execute(() -> callback.onError(
                    new ImageCaptureException(ERROR_FILE_IO, "Cannot save capture result to " + file, e)));
        }
    }

    public interface OnImageSavedCallback {
        void onImageSaved(OutputFileResults outputFileResults);

        void onError(ImageCaptureException exception);
    }

    public static class OutputFileOptions {
        final File file;

        OutputFileOptions(File file) {
            this.file = file;
        }

        public static class Builder {
            private final File file;

            public Builder(File file) {
                this.file = file;
            }

            public OutputFileOptions build() {
                return new OutputFileOptions(file);
            }
        }
    }

    public static class OutputFileResults {
        private final Uri savedUri;

        OutputFileResults(Uri savedUri) {
            this.savedUri = savedUri;
        }

        public Uri getSavedUri() {
            return savedUri;
        }
    }

    public static class Builder {
        /**
         * This stub defaults to ROTATION_0; CameraX defaults to the default display's rotation
         * when the use case is built.
         */
        private int targetRotation = Surface.ROTATION_0;
        private Size targetResolution = new Size(1280, 720);

        public Builder setTargetRotation(int rotation) {
            targetRotation = rotation;
            return this;
        }

        public Builder setTargetResolution(Size resolution) {
            targetResolution = resolution;
            return this;
        }

        public ImageCapture build() {
            return new ImageCapture(targetRotation, targetResolution);
        }
    }
}
