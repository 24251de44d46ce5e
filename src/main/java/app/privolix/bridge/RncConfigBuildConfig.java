/*
 * Fixed build constants for the config bridge: release build, debugging off, application id.
 */
package app.privolix.bridge;

public final class RncConfigBuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.lugg.RNCConfig";
  public static final String BUILD_TYPE = "release";
}
