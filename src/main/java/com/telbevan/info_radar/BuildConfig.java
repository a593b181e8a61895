package com.telbevan.info_radar;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.telbevan.info_radar.cwmdiet";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "cwmdiet";
  public static final int VERSION_CODE = 6;
  public static final String VERSION_NAME = "cwmdiet 1.04";
}
