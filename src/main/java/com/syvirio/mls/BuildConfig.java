package com.syvirio.mls;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.syvirio.mls.hays";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "hays";
  public static final int VERSION_CODE = 12;
  public static final String VERSION_NAME = "1.3.2";
  public static final String HOST = "https://portal.listings.example";
  public static final String HOST_SSO = "https://sso.listings.example";
}
