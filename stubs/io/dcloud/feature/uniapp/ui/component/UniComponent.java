// Stand-in for the uni-app runtime (not served anywhere): only what CameraView and its host use.
package io.dcloud.feature.uniapp.ui.component;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import androidx.annotation.NonNull;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;

/**
 * A native component on a uni-app page. The host creates it, gets its host view to show on the
 * page and hands on the activity's events; the hooks do nothing unless a component overrides them.
 */
public abstract class UniComponent<T extends View> {

    private final UniSDKInstance instance;
    private T hostView;

    public UniComponent(UniSDKInstance instance, AbsVContainer parent, AbsComponentData basicComponentData) {
        // This stub ignores the parent and component data; the uni-app runtime keeps both.
        this.instance = instance;
    }

    protected abstract T initComponentHostView(@NonNull Context context);

    /** The view that shows the component, made on the first call. */
    public T getHostView() {
        if (hostView == null) {
            hostView = initComponentHostView(instance.getContext());
        }
        return hostView;
    }

    public void onActivityPause() {
    }

    public void onActivityResume() {
    }

    public void onActivityDestroy() {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }
}
