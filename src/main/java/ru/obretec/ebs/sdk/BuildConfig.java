package ru.obretec.ebs.sdk;

/**
 * Build configuration constants.
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "ru.obretec.ebs.sdk";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "base";
  public static final int VERSION_CODE = 31;
  public static final String VERSION_NAME = "1.1.2";
}
