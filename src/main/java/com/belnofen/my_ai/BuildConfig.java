package com.belnofen.my_ai;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("false");
    public static final String APPLICATION_ID = "com.belnofen.my_ai";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 20261107;
    public static final String VERSION_NAME = "3.3.3.3";
}
