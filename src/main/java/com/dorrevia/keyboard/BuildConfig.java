package com.dorrevia.keyboard;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.dorrevia.keyboard";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "sideload";
    public static final int VERSION_CODE = 5;
    public static final String VERSION_NAME = "1.4.0";

    public static final boolean AUTO_INSERT = true;
}
