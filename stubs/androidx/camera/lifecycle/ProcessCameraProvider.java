// Stand-in for CameraX and the camera device behind it (CameraX is not served here): only the
// members the component calls, plus what a test reads of the device.
package androidx.camera.lifecycle;

import android.content.Context;

import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.UseCase;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * The device of one app: a back lens (sensor turned 90 degrees, zoom 1x to 4x, a green scene) and
 * a front lens (sensor turned 270 degrees, zoom fixed at 1x, a red scene).
 */
public class ProcessCameraProvider {

    private static final Map<Context, ProcessCameraProvider> PROVIDERS = new WeakHashMap<>();

    private final Camera backCamera = new Camera(CameraSelector.LENS_FACING_BACK, 90, 4f, 0xFF2E7D32);
    private final Camera frontCamera = new Camera(CameraSelector.LENS_FACING_FRONT, 270, 1f, 0xFFC62828);
    private final List<UseCase> boundUseCases = new ArrayList<>();
    private Camera boundCamera;

    public static synchronized ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
        Context app = context.getApplicationContext();
        ProcessCameraProvider provider = PROVIDERS.get(app);
        if (provider == null) {
            provider = new ProcessCameraProvider();
            PROVIDERS.put(app, provider);
        }
        return Futures.immediateFuture(provider);
    }

    /**
     * The lifecycle owner is ignored here: use cases stay bound until unbindAll, unlike CameraX,
     * which stops them with the lifecycle.
     */
    public Camera bindToLifecycle(LifecycleOwner lifecycleOwner, CameraSelector cameraSelector, UseCase... useCases) {
        boundCamera = cameraSelector.getLensFacing() == CameraSelector.LENS_FACING_FRONT ? frontCamera : backCamera;
        for (UseCase useCase : useCases) {
            if (useCase != null) {
                useCase.attach(boundCamera);
                boundUseCases.add(useCase);
            }
        }
        return boundCamera;
    }

    public void unbindAll() {
        for (UseCase useCase : boundUseCases) {
            useCase.attach(null);
        }
        boundUseCases.clear();
        boundCamera = null;
    }

    /** The lens that use cases are bound to, or null when none is. */
    public Camera getBoundCamera() {
        return boundCamera;
    }
}
