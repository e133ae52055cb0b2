// Stand-in for CameraX and the camera device behind it (CameraX is not served here): only the
// members the component calls, plus what a test reads of the device.
package androidx.camera.core;

import android.graphics.Bitmap;

/** Shows the bound lens's scene upright on its surface provider; nothing while unbound. */
public class Preview extends UseCase {

    private SurfaceProvider surfaceProvider;

    public void setSurfaceProvider(SurfaceProvider surfaceProvider) {
        this.surfaceProvider = surfaceProvider;
        show();
    }

    @Override
    public void attach(Camera camera) {
        super.attach(camera);
        show();
    }

    private void show() {
        if (surfaceProvider != null) {
            surfaceProvider.onSurfaceRequested(camera == null ? null : camera.scene(480, 640));
        }
    }

    public interface SurfaceProvider {
        /** The frame to show, or null when the preview is unbound. */
        void onSurfaceRequested(Bitmap frame);
    }

    public static class Builder {
        public Preview build() {
            return new Preview();
        }
    }
}
