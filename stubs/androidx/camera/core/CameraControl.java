// Stand-in for CameraX and the camera device behind it (CameraX is not served here): only the
// members the component calls, plus what a test reads of the device.
package androidx.camera.core;

import androidx.lifecycle.MutableLiveData;

/** Zoom, focus and torch of a lens; it keeps the last torch value and focus action given. */
public class CameraControl {

    private final MutableLiveData<ZoomState> zoomState;
    private boolean torchOn;
    private FocusMeteringAction focusMeteringAction;

    CameraControl(MutableLiveData<ZoomState> zoomState) {
        this.zoomState = zoomState;
    }

    /** A ratio outside the lens's range is refused and the zoom stays as it was. */
    public void setZoomRatio(float ratio) {
        ZoomState state = zoomState.getValue();
        if (ratio >= state.getMinZoomRatio() && ratio <= state.getMaxZoomRatio()) {
            zoomState.setValue(new ZoomState(ratio, state.getMinZoomRatio(), state.getMaxZoomRatio()));
        }
    }

    public void startFocusAndMetering(FocusMeteringAction action) {
        focusMeteringAction = action;
    }

    /**
     * Returns nothing in this stub; in CameraX, torch, zoom and focus each return a
     * ListenableFuture.
     */
    public void enableTorch(boolean torch) {
        torchOn = torch;
    }

    public boolean isTorchOn() {
        return torchOn;
    }

    public FocusMeteringAction getFocusMeteringAction() {
        return focusMeteringAction;
    }
}
