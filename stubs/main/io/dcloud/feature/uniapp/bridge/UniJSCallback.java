package io.dcloud.feature.uniapp.bridge;

/**
 * Stand-in for uni-app's callback into the page's JavaScript, which the host hands in.
 */
public interface UniJSCallback {
    void invoke(Object data);

    void invokeAndKeepAlive(Object data);
}
