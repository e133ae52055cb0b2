/*
 * Single-method callback that hands a Bitmap to its listener on success.
 */
package com.ba.camera.callback;

import android.graphics.Bitmap;

public interface OnCameraAnalyserCallback {

    void onSuccess(Bitmap bitmap);

}
