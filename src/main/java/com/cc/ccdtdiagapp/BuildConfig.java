package com.cc.ccdtdiagapp;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.app.ccdrhv.ccdtdiagapp";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "bluetooth";
    public static final int VERSION_CODE = 262;
    public static final String VERSION_NAME = "2.8.29";
}
