package io.dcloud.feature.uniapp;

import android.content.Context;

/**
 * Stand-in for uni-app's SDK instance, which hands a module the page's Context.
 */
public class UniSDKInstance {
    private final Context context;

    public UniSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
