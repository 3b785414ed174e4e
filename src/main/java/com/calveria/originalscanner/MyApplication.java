package com.calveria.originalscanner;

import android.app.Application;

import com.quasavex.decoder.CortexDecoderLibrary;

public class MyApplication extends Application {

    private static MyApplication instance;

    /**
     * Set by ScanController when it creates the shared decoder; null until then.
     */
    public CortexDecoderLibrary mCortexDecoderLibrary; // 共享的解码器

    public static MyApplication get() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }
}
