// Stand-in for the uni-app runtime (not served anywhere): only what CameraView and its host use.
package io.dcloud.feature.uniapp.ui.component;

/** A component that holds other components on the page. */
public abstract class AbsVContainer {
}
