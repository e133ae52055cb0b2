// Stand-in for the uni-app runtime (not served anywhere): only what CameraView and its host use.
package io.dcloud.feature.uniapp;

import android.content.Context;

/** The page instance a component belongs to; its Context is the host activity. */
public class UniSDKInstance {

    private final Context context;

    public UniSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
