package com.example.new_sonic;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "com.example.new_sonic";
    public static final String BUILD_TYPE = "debug";
    public static final Boolean ENABLE_SELF_UPDATE = true;
    public static final String FLAVOR = "internal";
    public static final int VERSION_CODE = 9;
    public static final String VERSION_NAME = "1.1.9";
}
