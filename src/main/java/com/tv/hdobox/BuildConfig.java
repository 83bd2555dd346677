package com.tv.hdobox;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static String APPLICATION_ID = "com.twisted.tv";
  public static String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 40;
  public static String VERSION_NAME = "1.0.2";
  public static final boolean IS_HERMES_ENABLED = false;
  public static final boolean IS_NEW_ARCHITECTURE_ENABLED = true;
}
