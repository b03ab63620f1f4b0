package com.ixtazo.mobile;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.ixtazo.mobile";
  public static final String BUILD_TYPE = "release";
  public static final String DEFAULT_SERVER_URL = "https://barbershop.example";
  public static final int VERSION_CODE = 13;
  public static final String VERSION_NAME = "0.2.11";
}
