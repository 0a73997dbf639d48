package com.galridex.reader.utility;

import android.util.Log;

import com.galridex.learn.reader.BuildConfig;

/**
 * Thin wrapper over android.util.Log that stays silent unless the build is a debug build or has
 * SP_DEBUG set.
 */
public class GalridexLogger {

    private static final boolean ENABLED = BuildConfig.DEBUG || BuildConfig.SP_DEBUG;

    public static void info(String tag, String msg) {
        if (ENABLED) Log.i(tag, String.valueOf(msg));
    }

    public static void debug(String tag, String msg) {
        if (ENABLED) Log.d(tag, String.valueOf(msg));
    }

    public static void error(String tag, String msg) {
        if (ENABLED) Log.e(tag, String.valueOf(msg));
    }
}
