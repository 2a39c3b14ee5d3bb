package com.obnelor.lenx;

import android.app.Application;

import com.obnelor.lenx.core.LenxPreferences;

/**
 * Readies the shared preferences once, when the app starts, before any screen reads them.
 */
public class LenxApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        LenxPreferences.init(this);
    }
}
