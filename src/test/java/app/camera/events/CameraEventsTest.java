/*
 * Checks that camera events reach an RCTEventEmitter with the view tag, the event name and the
 * payload. The emitter keeps only the last event in its fields, so each event's assertions must
 * follow its own dispatch.
 */
package app.camera.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.events.RCTEventEmitter;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CameraEventsTest {
    private int tag;
    private String name;
    private WritableMap data;

    private final RCTEventEmitter emitter = new RCTEventEmitter() {
        @Override
        public void receiveEvent(int targetTag, String eventName, WritableMap event) {
            tag = targetTag;
            name = eventName;
            data = event;
        }

        @Override
        public void receiveTouches(String eventName, WritableArray touches, WritableArray changedIndices) {
        }
    };

    @Test
    public void eventsReachEmitterUnderCameraNames() {
        WritableMap video = Arguments.createMap();
        video.putString("uri", "file:///video.mp4");
        RecordingStartEvent.obtain(11, video).dispatch(emitter);
        assertEquals(11, tag);
        assertEquals("onRecordingStart", name);
        // The recording event passes the caller's own map on, not a copy.
        assertSame(video, data);

        WritableMap block = Arguments.createMap();
        block.putString("value", "OPEN");
        WritableArray blocks = Arguments.createArray();
        blocks.pushMap(block);
        TextRecognizedEvent.obtain(12, blocks).dispatch(emitter);
        assertEquals(12, tag);
        assertEquals("onTextRecognized", name);
        // The text event wraps the blocks in a new map, with type textBlock and a target equal to
        // the view tag, which is 12 here.
        assertEquals("textBlock", data.getString("type"));
        assertEquals(12, data.getInt("target"));
        assertEquals("OPEN", data.getArray("textBlocks").getMap(0).getString("value"));
    }
}
