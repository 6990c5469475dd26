package com.solbetec.app;

/**
 * Automatic generated. Won't modify by hand.
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.solbetec.app";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 131;
  public static final String VERSION_NAME = "1.0.13";
  public static final String WECHAT_APP_ID = "${wechat.appId}";
}
