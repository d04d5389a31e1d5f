package com.core.adnsdk;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "com.core.adnsdk";
  public static final String BUILD_TYPE = "vpon";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 3;
  public static final String VERSION_NAME = "ADNSDK";
  // Fields from build type: vpon
  public static final boolean ADN_DEBUG = false;
  public static final boolean VPON = true;
  public static final boolean WIFI_PRELOAD = true;
  public static final String BUILD_VERSION = "0.0";
}
