package com.ba.camera.utils;

import android.app.Activity;

/**
 * Called by CameraManager when the camera starts, when the analyser is built and on every touch
 * of the preview. Nothing in the component says what it does, so it does nothing here.
 */
public class PCU {

    /**
     * The body is empty, so every call returns at once with no effect.
     */
    public static void abc(Activity activity) {
    }
}
