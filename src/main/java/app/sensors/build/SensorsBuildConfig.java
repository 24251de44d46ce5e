/*
 * Fixed build constants for the sensors module: release, debugging off.
 */
package app.sensors.build;

public final class SensorsBuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.sensors";
  public static final String BUILD_TYPE = "release";
}
