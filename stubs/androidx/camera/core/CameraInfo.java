// Stand-in for CameraX and the camera device behind it (CameraX is not served here): only the
// members the component calls, plus what a test reads of the device.
package androidx.camera.core;

import androidx.lifecycle.LiveData;

/** What a lens reports of itself. */
public class CameraInfo {

    private final int lensFacing;
    private final LiveData<ZoomState> zoomState;

    CameraInfo(int lensFacing, LiveData<ZoomState> zoomState) {
        this.lensFacing = lensFacing;
        this.zoomState = zoomState;
    }

    public int getLensFacing() {
        return lensFacing;
    }

    public LiveData<ZoomState> getZoomState() {
        return zoomState;
    }
}
