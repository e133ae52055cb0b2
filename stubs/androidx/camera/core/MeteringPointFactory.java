// Stand-in for CameraX and the camera device behind it (CameraX is not served here): only the
// members the component calls, plus what a test reads of the device.
package androidx.camera.core;

/** Turns a position on a view of the given size into a MeteringPoint. */
public class MeteringPointFactory {

    private final float width;
    private final float height;

    public MeteringPointFactory(float width, float height) {
        this.width = width;
        this.height = height;
    }

    public MeteringPoint createPoint(float x, float y) {
        return new MeteringPoint(x / width, y / height);
    }
}
