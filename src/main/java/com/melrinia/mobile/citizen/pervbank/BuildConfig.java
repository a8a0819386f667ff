package com.melrinia.mobile.citizen.pervbank;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.melrinia.mobile.citizen.pervbank";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 20047570;
  public static final String VERSION_NAME = "44.2.12";
}
