package com.pelronor.hybird.md.engine.context;

import android.app.Application;
import android.content.Context;

import com.pelronor.hybird.md.engine.util.MDConfigLoad;

/**
 * The shell's application: keeps the process-wide instance and loads the engine's config once.
 */
public class MDApplication extends Application {
    private static MDApplication sInstance;

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        MDConfigLoad.load(this);
    }

    public static Application getInstance() {
        return sInstance;
    }

    public static Context getContext() {
        return sInstance.getApplicationContext();
    }
}
