package com.cyletor.screenrecording;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final boolean RELEASE = true;
  public static final boolean DEMO = false;
  public static final String APPLICATION_ID = "com.cyletor.screenrecording";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "2.3.0";
  public static final int VERSION_CODE = 230;
}
