package com.pelnetix.brookshires;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.pelnetix.brookshires";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.11.5";
  public static final int VERSION_CODE = 10110050;
}
