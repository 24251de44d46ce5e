package welnelin.iot.home;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "welnelin.iot.home";
  public static final String BUILD_TYPE = "release";
}
