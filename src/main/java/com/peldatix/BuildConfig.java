package com.peldatix;

/*
 * 编译设置
 *
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.ralmezo.H6DPHONE";
  public static final String BUILD_TYPE = "H6DPHONE";
  public static final String FLAVOR = "H6DPHONE";
  public static final int VERSION_CODE = 43103;
  public static final String VERSION_NAME = "4.31.3";
}
