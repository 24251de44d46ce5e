/*
 * Fixed build constants for the settings-opening module: a release build with debugging off.
 */
package app.settings.build;

public final class OpenSettingsBuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.levelasquez.androidopensettings";
  public static final String BUILD_TYPE = "release";
}
