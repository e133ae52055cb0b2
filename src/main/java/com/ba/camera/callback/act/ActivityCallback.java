/*
 * Callback that receives an activity result as a request code and Intent.
 */
package com.ba.camera.callback.act;

import android.content.Intent;

/**
 * desc   : 主界面/相机界面ActivityResult接收
 */
public interface ActivityCallback {
    void onActivityResult(int requestCode, Intent data);
}
