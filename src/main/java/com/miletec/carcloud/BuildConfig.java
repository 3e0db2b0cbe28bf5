package com.miletec.carcloud;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.miletec.carcloud";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final int VERSION_CODE = 92;
    public static final String VERSION_NAME = "2.0.12";
}
