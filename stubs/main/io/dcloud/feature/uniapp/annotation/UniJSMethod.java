package io.dcloud.feature.uniapp.annotation;

/**
 * Stand-in for uni-app's mark of a module method that JavaScript may call.
 */
public @interface UniJSMethod {
    boolean uiThread() default true;
}
