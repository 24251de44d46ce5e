/*
 * Stand-in for react-native-camera's org.reactnative.camera.CameraViewManager (npm package, 3.18.0 or
 * later), whose Android sources need ML Kit packages that are not served here. It holds only the
 * Events the app uses, under the library's own JS event names. Compiled with the main sources.
 */
package org.reactnative.camera;

/**
 * Unlike the library's class, this extends no ViewGroupManager and creates no camera view.
 */
public class CameraViewManager {
  public enum Events {
    EVENT_ON_TEXT_RECOGNIZED("onTextRecognized"),
    EVENT_ON_RECORDING_START("onRecordingStart");

    private final String mName;

    Events(final String name) {
      mName = name;
    }

    @Override
    public String toString() {
      return mName;
    }
  }
}
