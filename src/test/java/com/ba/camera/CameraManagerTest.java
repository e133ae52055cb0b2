/*
 * Drives CameraManager from plain Java on a HostActivity whose content is a PreviewView, and
 * checks the bound camera's state rather than the manager's own view of it. One test walks the
 * calls in order: it starts on the back lens, turns the torch on and off, zooms past both limits,
 * takes a full photo and a preview-cropped photo from analysis frames, crops the saved file later,
 * and makes a landscape capture. Each step depends on the lens and config that the step before it
 * left behind.
 */
package com.ba.camera;

import static com.ba.camera.CameraViewTest.BACK_SCENE;
import static com.ba.camera.CameraViewTest.FRONT_SCENE;
import static com.ba.camera.CameraViewTest.assertPhoto;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.ExifInterface;
import android.os.Looper;
import android.view.Surface;

import androidx.camera.core.CameraControl;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;

import com.ba.camera.model.BaCameraConfig;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.time.Duration;

/** CameraManager used straight from Java, on the host's activity. */
@RunWith(RobolectricTestRunner.class)
public class CameraManagerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void javaCallerDrivesLightZoomPhotosAndCaptures() throws Exception {
        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        PreviewView preview = new PreviewView(activity);
        activity.setContentView(preview);
        CameraManager manager = CameraManager.getInstance(activity, preview);
        manager.setScanConfig(new BaCameraConfig.Builder().isFacingFront(false).builder());
        manager.startCamera();
        // Binding finishes on the main looper; without idling, the provider would not yet report a
        // bound camera.
        shadowOf(Looper.getMainLooper()).idle();
        CameraControl control = ProcessCameraProvider.getInstance(activity).get().getBoundCamera().getCameraControl();

        manager.openLight();
        assertTrue(control.isTorchOn());
        manager.closeLight();
        assertFalse(control.isTorchOn());

        // Ratios outside the lens's range are expected to end at its limits: 10 gives 4 and 0.5
        // gives 1.
        manager.zoomTo(10f);
        assertEquals(4f, zoomRatio(activity), 0.01f);
        manager.zoomTo(0.5f);
        assertEquals(1f, zoomRatio(activity), 0.01f);

        // the analysis frame: 640x480 in sensor orientation, upright 480x640
        String full = new File(folder.getRoot(), "full.jpg").getPath();
        // true keeps the whole upright analysis frame; false, further down, crops it to the
        // preview's pixel size.
        assertTrue(manager.takePhoto(full, true));
        assertPhoto(full, 480, 640, BACK_SCENE);

        // as CameraView does it: the lens first, then a new config, which builds a new analyser
        manager.setCameraFacing(true);
        manager.setScanConfig(new BaCameraConfig.Builder().builder());
        shadowOf(Looper.getMainLooper()).idle();
        String cropped = new File(folder.getRoot(), "cropped.jpg").getPath();
        assertTrue(manager.takePhoto(cropped, false));
        assertPhoto(cropped, preview.getWidth(), preview.getHeight(), FRONT_SCENE);

        // the preview is taller than 480x640: the full height stays, the sides are cut
        assertTrue(manager.cropToPreview(full, false));
        // This overwrites the full photo in place. For a 1080x2340 preview the expected width
        // would be 640*1080/2340 = 295.
        assertPhoto(full, 640 * preview.getWidth() / preview.getHeight(), 640, BACK_SCENE);

        // turned to landscape, the capture is taken upright in landscape
        manager.setTargetRotation(Surface.ROTATION_90);
        String picture = new File(folder.getRoot(), "picture.jpg").getPath();
        // A one-element array lets the anonymous callback hand its result back to the test.
        final ImageCapture.OutputFileResults[] saved = new ImageCapture.OutputFileResults[1];
        manager.takePicture(picture, new ImageCapture.OnImageSavedCallback() {
            @Override
            public void onImageSaved(ImageCapture.OutputFileResults outputFileResults) {
                saved[0] = outputFileResults;
            }

            @Override
            public void onError(ImageCaptureException exception) {
                // Any capture error fails the test from inside the looper run below.
                throw new AssertionError(exception);
            }
        });
        // The save callback runs only when the looper advances; if it never runs, the null check
        // fails.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertNotNull(saved[0]);
        // A normal orientation tag means the pixels were stored upright, here 1920x1080 for
        // landscape.
        assertEquals(ExifInterface.ORIENTATION_NORMAL,
                new ExifInterface(picture).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));
        assertPhoto(picture, 1920, 1080, FRONT_SCENE);
    }

    private static float zoomRatio(HostActivity activity) throws Exception {
        return ProcessCameraProvider.getInstance(activity).get().getBoundCamera()
                .getCameraInfo().getZoomState().getValue().getZoomRatio();
    }
}
