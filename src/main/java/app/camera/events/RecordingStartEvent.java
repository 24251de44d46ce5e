/*
 * React Native event telling JS that a camera view began recording, with a prepared WritableMap as
 * its payload. obtain hands out a pooled or new instance re-inited with the view tag, and dispatch
 * sends the map unchanged under the recording-start event name.
 */
package app.camera.events;

import androidx.core.util.Pools;

import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.events.Event;
import com.facebook.react.uimanager.events.RCTEventEmitter;

import org.reactnative.camera.CameraViewManager;

public class RecordingStartEvent extends Event<RecordingStartEvent> {


  private static final Pools.SynchronizedPool<RecordingStartEvent> pool =
      new Pools.SynchronizedPool<>(3);


  private WritableMap data;

  private RecordingStartEvent() {
  }

  private void setup( int viewTag, WritableMap data) {
    super.init(viewTag);
    this.data = data;
  }

  public static RecordingStartEvent obtain( int viewTag, WritableMap data) {
    // acquire gives null once the pool, capped at three, holds no idle instance, so a fresh one is
    // built.
    RecordingStartEvent event = pool.acquire();
    if (event == null) {
      event = new RecordingStartEvent();
    }
    event.setup(viewTag, data);
    return event;
  }

  @Override
  public void dispatch( RCTEventEmitter rctEventEmitter) {
    rctEventEmitter.receiveEvent(getViewTag(), getEventName(), data);
  }

  @Override
  public String getEventName() {
    return CameraViewManager.Events.EVENT_ON_RECORDING_START.toString();
  }

}
