/*
 * Exercises CameraView the way the uni-app page would, through HostExample, which calls its JS
 * methods by reflection, answers the camera permission and runs queued main-thread work after each
 * step. Results are read from the last JSON the JS side received, from the camera bound in the
 * process-wide provider, and from the JPEG files written. assertPhoto and the two scene colours
 * are shared with CameraManagerTest, so any change to those checks affects both test classes.
 */
package com.ba.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.MeteringPoint;
import androidx.camera.lifecycle.ProcessCameraProvider;

import com.alibaba.fastjson.JSONObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;

import java.io.File;

/** The component's jobs, driven as the host example drives them. */
@RunWith(RobolectricTestRunner.class)
public class CameraViewTest {

    /**
     * Each lens paints its scene in its own colour, so a photo's colour tells which lens took it.
     */
    static final int FRONT_SCENE = 0xFFC62828;
    static final int BACK_SCENE = 0xFF2E7D32;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * JUnit creates a new instance for each test method, so every test starts with a fresh host.
     */
    private final HostExample host = new HostExample();

    private Camera boundCamera() throws Exception {
        // Null while nothing is bound, which several tests assert before the permission answer and
        // after close.
        return ProcessCameraProvider.getInstance(RuntimeEnvironment.getApplication()).get().getBoundCamera();
    }

    private String photoPath() {
        return new File(folder.getRoot(), "photo.jpg").getPath();
    }

    private JSONObject takePicture(String args) throws Exception {
        // call runs the queued work before it returns, so the callback's answer is already in the
        // list that is read next.
        host.call("takePicture", args);
        return host.lastAnswer();
    }

    /** The photo has the size, is upright (the scene's mark in its upper left corner) and shows the scene. */
    static void assertPhoto(String path, int width, int height, int scene) throws Exception {
        // The size is compared as one WxH string so that a failure shows both sides. The white
        // mark fills the scene's upper-left quarter, so white at (2,2) together with scene colour
        // at both right corners, 3 pixels in from the edges, rules out a turned or mirrored photo.
        Bitmap photo = BitmapFactory.decodeFile(path);
        assertEquals(width + "x" + height, photo.getWidth() + "x" + photo.getHeight());
        assertColor(Color.WHITE, photo.getPixel(2, 2));
        assertColor(scene, photo.getPixel(width - 3, height - 3));
        assertColor(scene, photo.getPixel(width - 3, 2));
    }

    private static void assertColor(int expected, int actual) {
        // Sums the absolute red, green and blue differences, and only a total under 60 passes.
        // Small JPEG and YUV rounding is tolerated, but a difference of 20 in every channel (60 in
        // total) fails.
        int diff = Math.abs(Color.red(expected) - Color.red(actual)) + Math.abs(Color.green(expected) - Color.green(actual))
                + Math.abs(Color.blue(expected) - Color.blue(actual));
        assertTrue(Integer.toHexString(actual) + " is not " + Integer.toHexString(expected), diff < 60);
    }

    @Test
    public void loadAndAllowStartsTheFrontCameraOnThePreview() throws Exception {
        host.open("{}");
        // Nothing is bound until the permission is answered; with an empty load, the front lens is
        // bound afterwards.
        assertNull(boundCamera());
        host.answerPermission(true);
        assertEquals(CameraSelector.LENS_FACING_FRONT, boundCamera().getCameraInfo().getLensFacing());
        // Once the camera starts, the host view's first child is expected to be an ImageView that
        // holds a drawable.
        assertNotNull(((ImageView) host.camera.getHostView().getChildAt(0)).getDrawable());
    }

    @Test
    public void denyReachesTheListenerAndToasts() throws Exception {
        host.open("{}");
        host.answerPermission(false);
        assertNull(boundCamera());
        // A denial reaches the listener as an error action and shows this exact toast.
        assertEquals("error", host.lastAnswer().getString("action"));
        assertEquals("初始化相机失败,相机权限被拒绝", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void takePictureWritesAnUprightCroppedPhotoAndAnswers() throws Exception {
        host.open("{\"isToast\":true,\"isShowBeep\":true,\"isShowVibrate\":true}");
        host.answerPermission(true);
        JSONObject answer = takePicture("{\"path\":\"" + photoPath() + "\"}");
        assertTrue(answer.getBooleanValue("ok"));
        assertEquals("success", answer.getString("msg"));
        assertEquals(photoPath(), answer.getJSONObject("data").getString("path"));
        // HIGH on a 1080x2340 screen is 1920x1080, upright 1080x1920, cropped to 806:1240
        assertPhoto(photoPath(), 1080, 1662, FRONT_SCENE);
        // The answered file has no orientation tag, so its pixels themselves must be upright.
        assertEquals(ExifInterface.ORIENTATION_UNDEFINED,
                new ExifInterface(photoPath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));
        // With isToast set, the toast text is the saved path.
        assertEquals(photoPath(), ShadowToast.getTextOfLatestToast());
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size());
        // Expects one tone and a 200 ms vibration, as BeepManager plays them when both flags are
        // set.
        assertEquals(200, shadowOf((Vibrator) host.activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());

        // Without a path, the photo goes to a file whose name starts with temp_ in the app's
        // external files folder.
        String defaultPath = takePicture("{}").getJSONObject("data").getString("path");
        assertTrue(defaultPath.startsWith(host.activity.getExternalFilesDir("") + "/temp_"));
        assertTrue(new File(defaultPath).isFile());
    }

    @Test
    public void beepAndVibrateStayOffWhenNotAsked() throws Exception {
        // Only isShowVibrate is given, as false; beep and toast are expected to default to off.
        host.open("{\"isShowVibrate\":false}");
        host.answerPermission(true);
        takePicture("{\"path\":\"" + photoPath() + "\"}");
        assertEquals(0, ShadowToneGenerator.getPlayedTones().size());
        assertEquals(0, shadowOf((Vibrator) host.activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void cropScreenWritesTheDraggedPartAndAnswersItsPath() throws Exception {
        host.open("{}");
        host.answerPermission(true);
        final String[] title = new String[1];
        // Acts as the user on the crop screen. It maps the corners (100,200) and (500,800), given
        // in image pixels, to view coordinates, drags the crop window between them, and keeps the
        // menu's first title before pressing crop.
        host.cropUser = screen -> {
            ImageView image = (ImageView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
            float[] corners = {100, 200, 500, 800};
            image.getImageMatrix().mapPoints(corners);
            drag(image, corners[0], corners[1], corners[2], corners[3]);
            title[0] = shadowOf(screen).getOptionsMenu().getItem(0).getTitle().toString();
            HostExample.pressCropButton(screen);
        };
        JSONObject answer = takePicture("{\"path\":\"" + photoPath() + "\",\"isCrop\":true}");
        assertEquals("确定", title[0]);
        assertTrue(answer.getBooleanValue("ok"));
        assertEquals(photoPath(), answer.getJSONObject("data").getString("path"));
        Bitmap cropped = BitmapFactory.decodeFile(photoPath());
        // (500-100) x (800-200) gives the expected 400x600 crop.
        assertEquals("400x600", cropped.getWidth() + "x" + cropped.getHeight());
    }

    @Test
    public void switchCameraTakesTheOtherLensButATabletStaysOnTheBack() throws Exception {
        host.open("{}");
        host.answerPermission(true);
        // switchCamera takes only the callback, so no arguments are passed.
        host.call("switchCamera", null);
        assertEquals(CameraSelector.LENS_FACING_BACK, boundCamera().getCameraInfo().getLensFacing());
        takePicture("{\"path\":\"" + photoPath() + "\"}");
        // The back lens yields the same 1080x1662 size, in its own scene colour.
        assertPhoto(photoPath(), 1080, 1662, BACK_SCENE);

        HostExample tablet = new HostExample();
        // This is a second host in the same test. boundCamera reads the process-wide provider, so
        // the checks below see the tablet's binding, which starts on the back lens and stays
        // there.
        tablet.open("{\"isTablet\":true}");
        tablet.answerPermission(true);
        assertEquals(CameraSelector.LENS_FACING_BACK, boundCamera().getCameraInfo().getLensFacing());
        tablet.call("switchCamera", null);
        assertEquals(CameraSelector.LENS_FACING_BACK, boundCamera().getCameraInfo().getLensFacing());
    }

    @Test
    public void setCameraFacingBindsTheAskedLens() throws Exception {
        host.open("{}");
        host.answerPermission(true);
        host.call("setCameraFacing", "{\"useFrontCamera\":false}");
        assertTrue(host.lastAnswer().getBooleanValue("ok"));
        assertEquals(CameraSelector.LENS_FACING_BACK, boundCamera().getCameraInfo().getLensFacing());
        host.call("setCameraFacing", "{\"useFrontCamera\":true}");
        assertEquals(CameraSelector.LENS_FACING_FRONT, boundCamera().getCameraInfo().getLensFacing());
    }

    @Test
    public void setCaptureQualitySizesTheNextPhoto() throws Exception {
        host.open("{}");
        host.answerPermission(true);
        host.call("setCaptureQuality", "{\"quality\":\"LOW\"}");
        assertTrue(host.lastAnswer().getBooleanValue("ok"));
        takePicture("{\"path\":\"" + photoPath() + "\"}");
        // LOW is 640x480, upright 480x640, cropped to 806:1240
        assertPhoto(photoPath(), 416, 640, FRONT_SCENE);
    }

    @Test
    public void autoZoomScalesThePreviewOnTheFrontLensAndZoomsTheBackLens() throws Exception {
        host.open("{}");
        host.answerPermission(true);
        // On the front lens, TONGUE mode scales the host view to 2.5 while the camera zoom stays
        // at 1. After switching to the back lens, the camera zoom itself becomes 2.5.
        host.call("setAutoZoom", "{\"enabled\":true,\"mode\":\"TONGUE\"}");
        assertEquals(2.5f, host.camera.getHostView().getScaleX(), 0.01f);
        assertEquals(1f, boundCamera().getCameraInfo().getZoomState().getValue().getZoomRatio(), 0.01f);

        host.call("switchCamera", null);
        assertEquals(2.5f, boundCamera().getCameraInfo().getZoomState().getValue().getZoomRatio(), 0.01f);

        // Turning auto zoom off resets both the camera zoom and the view scale to 1.
        host.call("setAutoZoom", "{\"enabled\":false}");
        assertEquals(1f, boundCamera().getCameraInfo().getZoomState().getValue().getZoomRatio(), 0.01f);
        assertEquals(1f, host.camera.getHostView().getScaleX(), 0.01f);
    }

    @Test
    public void pinchZoomsWhenZoomIsOnAndATapFocusesThere() throws Exception {
        HostExample noZoom = new HostExample();
        // With zoom off, a pinch leaves the ratio at 1, yet a tap still sets a focus point.
        noZoom.open("{\"zoom\":false,\"isTablet\":true}");
        noZoom.answerPermission(true);
        pinch(noZoom.camera.getHostView());
        assertEquals(1f, boundCamera().getCameraInfo().getZoomState().getValue().getZoomRatio(), 0.01f);
        // A drag with equal ends is a tap. It goes to the host view's parent, and the metering
        // point is expected at the tap position divided by the view's size, for example x = 270 /
        // width.
        drag((View) noZoom.camera.getHostView().getParent(), 270, 600, 270, 600);
        assertEquals(270f / noZoom.camera.getHostView().getWidth(),
                boundCamera().getCameraControl().getFocusMeteringAction().getMeteringPointsAf().get(0).getX(), 0.001f);

        host.open("{\"isTablet\":true}");
        host.answerPermission(true);
        View preview = host.camera.getHostView();
        pinch(preview);
        float zoomed = boundCamera().getCameraInfo().getZoomState().getValue().getZoomRatio();
        // The pinch spreads the fingers from 600 to 1000 pixels apart; the test requires only a
        // ratio above 1.2, not an exact value.
        assertTrue("zoom " + zoomed, zoomed > 1.2f);

        drag((View) preview.getParent(), 270, 600, 270, 600);
        MeteringPoint point = boundCamera().getCameraControl().getFocusMeteringAction().getMeteringPointsAf().get(0);
        assertEquals(270f / preview.getWidth(), point.getX(), 0.001f);
        assertEquals(600f / preview.getHeight(), point.getY(), 0.001f);
    }

    @Test
    public void destroyingTheActivityReleasesTheCamera() throws Exception {
        host.open("{}");
        host.answerPermission(true);
        // close pauses, stops and destroys the activity, and that must unbind the camera.
        host.close();
        assertNull(boundCamera());
    }

    @Test
    public void badArgumentsAnswerWithTheirMessages() throws Exception {
        host.open("{}");
        host.answerPermission(true);
        host.call("setCaptureQuality", "{}");
        assertEquals("Missing quality parameter", host.lastAnswer().getString("msg"));
        host.call("setCaptureQuality", "{\"quality\":\"ULTRA\"}");
        assertEquals("Invalid quality parameter. Use HIGH, MEDIUM, or LOW", host.lastAnswer().getString("msg"));
        host.call("setCameraFacing", "{}");
        assertEquals("Missing useFrontCamera parameter", host.lastAnswer().getString("msg"));
        // A null scaleW makes the capture fail with the plain message error.
        JSONObject answer = takePicture("{\"scaleW\":null}");
        assertFalse(answer.getBooleanValue("ok"));
        assertEquals("error", answer.getString("msg"));
    }

    @Test
    public void aFailedCropAnswersNotOk() throws Exception {
        host.open("{}");
        host.answerPermission(true);
        host.cropUser = screen -> {
            // the output's folder is gone, so the crop can't be written
            assertTrue(new File(photoPath()).delete() && folder.getRoot().delete());
            HostExample.pressCropButton(screen);
        };
        JSONObject answer = takePicture("{\"path\":\"" + photoPath() + "\",\"isCrop\":true}");
        assertFalse(answer.getBooleanValue("ok"));
        assertTrue(answer.getString("msg"), answer.getString("msg").contains(photoPath()));
    }

    @Test
    public void aCaptureBeforeTheCameraIsBoundAnswersAndTheNextOneWorks() throws Exception {
        host.open("{}");
        // Before the permission answer nothing is bound, so this capture answers not ok, and it
        // must not block the next capture.
        JSONObject answer = takePicture("{\"path\":\"" + photoPath() + "\"}");
        assertFalse(answer.getBooleanValue("ok"));
        host.answerPermission(true);
        assertTrue(takePicture("{\"path\":\"" + photoPath() + "\"}").getBooleanValue("ok"));
    }

    /** Two fingers that spread apart from 600 to 1000 pixels. */
    private static void pinch(View view) {
        // Every pointer sits at y = 600. The fingers start at x 240 and 840, and each moves 50
        // pixels outward per step for four steps, ending at 40 and 1040.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(touch(now, MotionEvent.ACTION_DOWN, 240));
        // The index shifted into the action names the second finger, index 1, as the one going
        // down; the same is done later for the one going up.
        view.dispatchTouchEvent(touch(now, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 240, 840));
        for (int step = 1; step <= 4; step++) {
            view.dispatchTouchEvent(touch(now + step * 10, MotionEvent.ACTION_MOVE, 240 - 50 * step, 840 + 50 * step));
        }
        view.dispatchTouchEvent(touch(now + 50, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 40, 1040));
        view.dispatchTouchEvent(touch(now + 50, MotionEvent.ACTION_UP, 40));
    }

    private static MotionEvent touch(long time, int action, float... xs) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xs.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i];
            coords[i].y = 600;
        }
        return MotionEvent.obtain(time, time, action, xs.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /**
     * Sends down, one move and up at the same instant; with equal ends this is a tap.
     */
    private static void drag(View view, float fromX, float fromY, float toX, float toY) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, toX, toY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, toX, toY, 0));
    }
}
