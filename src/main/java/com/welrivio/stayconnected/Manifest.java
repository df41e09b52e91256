package com.welrivio.stayconnected;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {
  /**
   * The permission name is prefixed with the application id from BuildConfig.
   */
  public static final class permission {
    public static final String C2D_MESSAGE="com.welrivio.mi_homercmtysd.permission.C2D_MESSAGE";
  }
}
