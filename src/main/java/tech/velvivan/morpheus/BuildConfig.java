package tech.velvivan.morpheus;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "tech.velvivan.easleep.app";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "2.2.3";
  public static final int VERSION_CODE = 2000002213;
}
