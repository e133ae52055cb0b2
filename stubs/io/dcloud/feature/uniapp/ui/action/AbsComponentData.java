// Stand-in for the uni-app runtime (not served anywhere): only what CameraView and its host use.
package io.dcloud.feature.uniapp.ui.action;

/** The page's description of a component (its tag, attributes and styles). */
public abstract class AbsComponentData {
}
