package com.selmetra.cubasisle3;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.selmetra.cubasisle3";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "3.7.8";
  public static final int VERSION_CODE = 3070801;
  public static final boolean LE = true;
}
