package com.BV.LinearGradient;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static String BUILD_TYPE = "release";
  public static String LIBRARY_PACKAGE_NAME = "com.BV.LinearGradient";
}
