package com.aldezo.selfpay;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.aldezo.selfpay";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "6.16";
  public static final int VERSION_CODE = 3;
}
