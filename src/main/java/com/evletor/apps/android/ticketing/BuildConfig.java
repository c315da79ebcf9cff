package com.evletor.apps.android.ticketing;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final boolean USE_CRASHLYTICS = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.evletor.apps.android.ticketing";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 80;
  public static final String VERSION_NAME = "3.0.0";
  public static final String APP_ID = "com.evletor.apps.android.ticketing";
}
