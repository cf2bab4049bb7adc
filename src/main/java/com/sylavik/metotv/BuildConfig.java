package com.sylavik.metotv;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.okcast.meto.tv";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.8.83";
  public static final int VERSION_CODE = 10883;
  // Fields from build type: release
  public static final boolean INTERNATIONAL = false;
  public static final boolean SHOW_IMG_HINT = false;
}
