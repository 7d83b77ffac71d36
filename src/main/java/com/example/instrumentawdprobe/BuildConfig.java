package com.example.instrumentawdprobe;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.example.instrumentawdprobe";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "hud";
    public static final int VERSION_CODE = 148;
    public static final String VERSION_NAME = "3.33-optimization";
    public static final String MAPKIT_API_KEY = "YOUR_MAPKIT_API_KEY";

    public static final boolean DEBUG = Boolean.parseBoolean("false");
}
