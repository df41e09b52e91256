package com.welrivio.stayconnected;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.welrivio.mi_homercmtysd";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "MI_HomerCmtySD";
  public static final int VERSION_CODE = 47;
  public static final String VERSION_NAME = "1.1.1";
}
