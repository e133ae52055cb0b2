/*
 * Acts as the host activity for one component. It keeps a lifecycle registry in step with its own
 * callbacks so that lifecycle-bound work follows it, shows the component's host view, and forwards
 * resume, pause, destroy, activity results and permission answers to the component.
 */
package com.ba.camera;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

import io.dcloud.feature.uniapp.ui.component.UniComponent;

/**
 * The uni-app host's activity: a LifecycleOwner that shows one component's host view and hands
 * the component its activity events.
 */
public class HostActivity extends Activity implements LifecycleOwner {

    private final LifecycleRegistry lifecycle = new LifecycleRegistry(this);
    private UniComponent<?> component;

    @Override
    public Lifecycle getLifecycle() {
        return lifecycle;
    }

    void show(UniComponent<?> component) {
        // The component is kept so that later callbacks can reach it. Activity results and
        // permission answers must arrive only after this call, because those two forwards have no
        // null check.
        this.component = component;
        setContentView(component.getHostView());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        lifecycle.setCurrentState(Lifecycle.State.CREATED);
    }

    @Override
    protected void onResume() {
        super.onResume();
        lifecycle.setCurrentState(Lifecycle.State.RESUMED);
        if (component != null) {
            component.onActivityResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pausing moves the registry back to STARTED, as a real activity's lifecycle does on
        // pause.
        lifecycle.setCurrentState(Lifecycle.State.STARTED);
        if (component != null) {
            component.onActivityPause();
        }
    }

    @Override
    protected void onDestroy() {
        // The component hears of the destroy before the registry reaches DESTROYED.
        if (component != null) {
            component.onActivityDestroy();
        }
        lifecycle.setCurrentState(Lifecycle.State.DESTROYED);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        component.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        component.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
