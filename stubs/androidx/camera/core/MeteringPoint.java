// Stand-in for CameraX and the camera device behind it (CameraX is not served here): only the
// members the component calls, plus what a test reads of the device.
package androidx.camera.core;

/** A point of the camera's view, as fractions (0 to 1) of the preview's width and height. */
public class MeteringPoint {

    private final float x;
    private final float y;

    MeteringPoint(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }
}
