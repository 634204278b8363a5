package de.privara.newsplus;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String BUILD_TYPE = "release";
  public static final String APPLICATION_ID = "de.privara.newsplus";
  public static final String FLAVOR = "normalStationary";
  public static final int VERSION_CODE = 1802131491;
  public static final String VERSION_NAME = "2023.8.34";
  public static final String FLAVOR_version = "normal";
  public static final String FLAVOR_upload = "stationary";
}
