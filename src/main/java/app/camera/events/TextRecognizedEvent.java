/*
 * React Native event delivering recognized text blocks from a camera view to JS. obtain takes an
 * instance from a pool of up to three, or builds one, and stores the view tag and array; dispatch
 * wraps that array in a new map on every send.
 */
package app.camera.events;

import androidx.core.util.Pools;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.events.Event;
import com.facebook.react.uimanager.events.RCTEventEmitter;

import org.reactnative.camera.CameraViewManager;

public class TextRecognizedEvent extends Event<TextRecognizedEvent> {


  private static final Pools.SynchronizedPool<TextRecognizedEvent> pool =
      new Pools.SynchronizedPool<>(3);


  private WritableArray textBlocks;

  private TextRecognizedEvent() {
  }

  /**
   * Payload shape: type is always "textBlock", textBlocks holds the stored array, and target
   * repeats the view tag also passed to receiveEvent.
   */
  private WritableMap buildMap() {
    WritableMap map = Arguments.createMap();
    map.putString("type", "textBlock");
    map.putArray("textBlocks", textBlocks);
    map.putInt("target", getViewTag());
    return map;
  }

  private void setup( int viewTag, WritableArray textBlocks) {
    super.init(viewTag);
    this.textBlocks = textBlocks;
  }

  public static TextRecognizedEvent obtain( int viewTag, WritableArray textBlocks) {
    TextRecognizedEvent event = pool.acquire();
    if (event == null) {
      event = new TextRecognizedEvent();
    }
    event.setup(viewTag, textBlocks);
    return event;
  }

  @Override
  public void dispatch(RCTEventEmitter rctEventEmitter) {
    rctEventEmitter.receiveEvent(getViewTag(), getEventName(), buildMap());
  }

  @Override
  public String getEventName() {
    return CameraViewManager.Events.EVENT_ON_TEXT_RECOGNIZED.toString();
  }

}
