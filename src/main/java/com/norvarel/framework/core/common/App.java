/*
 * Holds the running Application in a static field set by onCreate, so code without a Context can
 * call get(), which returns null before then.
 */
package com.norvarel.framework.core.common;

import android.app.Application;

/**
 * The application; keeps itself so that library code can reach a Context.
 */
public class App extends Application {
    private static App instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static App get() {
        return instance;
    }
}
