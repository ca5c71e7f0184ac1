/*
 * Checks that ExtensionLibLoader takes its custom library path from the application's native
 * library directory after ContextUtils is initialized. Loading a name with no library behind it
 * returns false rather than throwing.
 */
package org.webrtc.aoq.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.webrtc.aoq.ContextUtils;

@RunWith(RobolectricTestRunner.class)
public class ExtensionLibLoaderTest {
    @Test
    public void loadsFromTheAppLibraryDir() {
        Application app = RuntimeEnvironment.getApplication();
        app.getApplicationInfo().nativeLibraryDir = "/data/app/com.sybezo.gm/lib/arm64";
        // The directory is set before initialize so that the path read afterwards comes from this
        // application info.
        ContextUtils.initialize(app);
        assertEquals("/data/app/com.sybezo.gm/lib/arm64", ExtensionLibLoader.getCustomLibPath());
        assertFalse(ExtensionLibLoader.SystemLoadLib("aoq_no_such_extension"));
    }
}
