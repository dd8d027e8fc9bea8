package com.dornelio.carebuddy;

/**
 * 生成代码 - 编译时写入 APK 的构建参数。
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.dornelio.carebuddy";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 43;
  public static final String VERSION_NAME = "1.17.1";
}
