package app.privolix.bridge;

import static org.junit.Assert.assertEquals;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.lugg.RNCConfig.RNCConfigModule;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RncConfigPackageTest {
    @Test
    public void configModuleCarriesAppBuildConfig() {
        List<NativeModule> modules = new RncConfigPackage()
                .createNativeModules(new ReactApplicationContext(RuntimeEnvironment.getApplication()));
        assertEquals(1, modules.size());
        RNCConfigModule config = (RNCConfigModule) modules.get(0);
        assertEquals("welnelin.iot.home", config.getConstants().get("APPLICATION_ID"));
    }
}
