// Stand-in for CameraX and the camera device behind it (CameraX is not served here): only the
// members the component calls, plus what a test reads of the device.
package androidx.camera.core;

/** A use of the camera (preview, capture, analysis), bound to one lens at a time. */
public abstract class UseCase {

    Camera camera;

    /** Called by ProcessCameraProvider: the lens this is bound to, or null once unbound. */
    public void attach(Camera camera) {
        this.camera = camera;
    }
}
