package com.ba.camera;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MenuItem;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.ui.component.UniComponentProp;

/**
 * The start: does the uni-app host's part for one CameraView, with Android run by Robolectric.
 * It shows the component in a phone-sized activity, sets {@code load}, answers the camera
 * permission, makes the page's JS calls (setListener first), presses the crop button of a crop
 * screen that opens, and destroys the activity at the end; it prints every JSON the JS side
 * receives and every toast. Its inputs are system properties:
 * <pre>
 * mvn -q test -Dtest=HostExample -Dload='{"isToast":true}' -Dpermission=allow \
 *     -Dcalls='takePicture {"path":"/tmp/photo.jpg"}; switchCamera; takePicture {"isCrop":true}'
 * </pre>
 * The tests drive the component through the same methods.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    private ActivityController<HostActivity> controller;
    HostActivity activity;
    CameraView camera;
    /** Every JSON the JS side received, in order. */
    final List<JSONObject> received = new ArrayList<>();
    /** What the user does on a crop screen that opens: by default, press its crop button. */
    Consumer<CropImageActivity> cropUser = HostExample::pressCropButton;
    /**
     * How many toasts have been printed so far; runQueuedWork prints only newer ones.
     */
    private int toastsShown;

    @Test
    public void run() throws Exception {
        open(System.getProperty("load", "{}"));
        // Any value other than "deny", including none, allows the camera.
        answerPermission(!"deny".equals(System.getProperty("permission")));
        // Calls are split on ';', so a ';' inside JSON arguments would split a call; each call is
        // split at its first space, so the JSON may hold spaces.
        for (String call : System.getProperty("calls", "").split(";")) {
            String[] parts = call.trim().split(" ", 2);
            // Skips empty entries, e.g. after a trailing ';' or when no calls are given.
            if (!parts[0].isEmpty()) {
                call(parts[0], parts.length > 1 ? parts[1] : null);
            }
        }
        close();
    }

    /** Shows the component and sets its load property. */
    void open(String load) throws Exception {
        // setup runs create, start and resume, so the lifecycle is RESUMED before the component is
        // shown.
        controller = Robolectric.buildActivity(HostActivity.class).setup();
        activity = controller.get();
        camera = new CameraView(new UniSDKInstance(activity), null, null);
        activity.show(camera);
        // setListener goes first so that later answers reach received.
        call("setListener", null);
        for (Method method : CameraView.class.getMethods()) {
            UniComponentProp prop = method.getAnnotation(UniComponentProp.class);
            // load is found by its prop name, not by its Java method name.
            if (prop != null && prop.name().equals("load")) {
                method.invoke(camera, JSON.parseObject(load));
            }
        }
        runQueuedWork();
    }

    /** Answers the camera permission request as the user does, and hands the answer on. */
    void answerPermission(boolean allowCamera) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // With no pending request there is nothing to answer.
        if (request != null) {
            int[] results = new int[request.requestedPermissions.length];
            Arrays.fill(results, allowCamera ? PERMISSION_GRANTED : PERMISSION_DENIED);
            if (allowCamera) {
                // Granted in the application too, so later permission checks pass, not only this
                // result.
                shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
            }
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        }
        runQueuedWork();
    }

    /** Makes a JS call of a @UniJSMethod, with its arguments as JSON or null. */
    void call(String name, String args) throws Exception {
        for (Method method : CameraView.class.getMethods()) {
            if (method.getName().equals(name) && method.isAnnotationPresent(UniJSMethod.class)) {
                UniJSCallback callback = jsFunction(name);
                // One-parameter methods take the callback alone; the others also get the
                // arguments, as a JSONObject or null.
                if (method.getParameterTypes().length == 1) {
                    method.invoke(camera, callback);
                } else {
                    method.invoke(camera, callback, args == null ? null : JSON.parseObject(args));
                }
                runQueuedWork();
                return;
            }
        }
        // An unknown or unannotated name is refused.
        throw new IllegalArgumentException("No JS method " + name);
    }

    /** The last JSON the JS side received. */
    JSONObject lastAnswer() {
        // Throws when nothing has been received yet.
        return received.get(received.size() - 1);
    }

    void close() {
        // Drives HostActivity's pause and destroy callbacks, which reach the component.
        controller.pause().stop().destroy();
    }

    /** Runs a second of the main thread's work, and a crop screen that it opened. */
    void runQueuedWork() {
        // Runs main-looper tasks, including those delayed by up to a second of fake time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        if (started != null) {
            CropImageActivity screen = Robolectric.buildActivity(CropImageActivity.class, started.intent).setup().get();
            // A screen that finished during setup gets no user action; its result is still handed
            // back.
            if (!screen.isFinishing()) {
                cropUser.accept(screen);
            }
            // Handed to the host as the crop screen's result for the recorded request code.
            shadowOf(activity).callOnActivityResult(started.requestCode, shadowOf(screen).getResultCode(),
                    shadowOf(screen).getResultIntent());
            // Lets the work posted by that result run.
            shadowOf(Looper.getMainLooper()).idle();
        }
        for (; toastsShown < ShadowToast.shownToastCount(); toastsShown++) {
            // Only the latest toast's text is readable, so several toasts from one run all print
            // that text.
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    static void pressCropButton(CropImageActivity screen) {
        // The crop button is the first item of the options menu.
        MenuItem button = shadowOf(screen).getOptionsMenu().getItem(0);
        System.out.println("crop screen: pressing " + button.getTitle());
        screen.onOptionsItemSelected(button);
    }

    private UniJSCallback jsFunction(final String name) {
        return new UniJSCallback() {
            @Override
            public void invoke(Object data) {
                // Both kinds of invoke are recorded alike.
                invokeAndKeepAlive(data);
            }

            @Override
            public void invokeAndKeepAlive(Object data) {
                // Every answer must be a JSONObject; anything else fails the cast.
                received.add((JSONObject) data);
                System.out.println(name + ": " + data);
            }
        };
    }
}
