// Stand-in for the uni-app runtime (not served anywhere): only what CameraView and its host use.
package io.dcloud.feature.uniapp.bridge;

/** A JS function handed to a component method; the host passes each value on to the page. */
public interface UniJSCallback {

    /** Passes the value to JS; the function is released afterwards. */
    void invoke(Object data);

    /** Passes the value to JS and keeps the function for further calls. */
    void invokeAndKeepAlive(Object data);
}
