package tech.velvivan.easleep.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "tech.velvivan.easleep.app";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "2.3.12";
  public static final int VERSION_CODE = 2000002386;
}
