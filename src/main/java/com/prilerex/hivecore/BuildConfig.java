package com.prilerex.hivecore;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.prilerex.hivecore";
  public static final String BUILD_TYPE = "release";
  public static final String SDK_V1_VERSION_NAME = "1.22.0.3";
  public static final String SDK_C2S_VERSION_NAME = "C2S.22.0.3";
  public static final int LIBRARY_VERSION_CODE = 220003;
  public static final String LIBRARY_VERSION_NAME = "22.0.3";
  public static final String SDK_VERSION_NAME = "4.22.0.3";
  public static final String SDK_VERSION_TRACK = "Release";
  public static final String SDK_BUILD_TIME = "202311201209";
}
