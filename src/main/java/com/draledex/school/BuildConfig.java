package com.draledex.school;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.ism.ism_online";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "ism";
  public static final int VERSION_CODE = 1198;
  public static final String VERSION_NAME = "1.9.93";
}
