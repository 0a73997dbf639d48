package com.galridex.learn.reader;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.mkrgreenboard.courses";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "mkrgreenboard";
    public static final int VERSION_CODE = 223;
    public static final String VERSION_NAME = "2.0.7";
    public static final String IP_ROOT = "https://203.0.113.10/readerapi/";
    public static final String URL_ROOT = "https://learn.courses.example/readerapi/";
    public static final boolean SP_DEBUG = false;
    public static final String ALIAS = "mkrgreenboard";
    public static final String GA_TRACKING_ID = "UA-XXXXXXXX-X";
    public static final String PREF = "mkrgreenboardPreference";
}
