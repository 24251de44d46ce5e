/*
 * Builds the generated Dagger component with a ClientModule that holds the application context. It
 * then checks that the component's client returns a device whose getMacAddress is the MAC it was
 * asked for.
 */
package com.polidea.rxandroidble;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DaggerClientComponentTest {
    @Test
    public void builtComponentGivesClientThatGivesDeviceForMac() {
        Context context = RuntimeEnvironment.getApplication();
        ClientComponent component = DaggerClientComponent.builder().clientModule(new ClientComponent.ClientModule(context)).build();
        RxBleDevice device = component.rxBleClient().getBleDevice("AA:BB:CC:DD:EE:FF");
        assertEquals("AA:BB:CC:DD:EE:FF", device.getMacAddress());
    }
}
