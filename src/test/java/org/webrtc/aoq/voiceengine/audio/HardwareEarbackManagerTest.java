/*
 * Checks that HardwareEarbackManager forwards to its IHardwareEarback implementation, and that a
 * missing implementation or a thrown exception becomes false or -1. It also checks that the vendor
 * implementation writes a disable line to AudioManager's parameters. The singleton's
 * implementation field is swapped by reflection, and the shadow records every setParameters
 * string.
 */
package org.webrtc.aoq.voiceengine.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.media.AudioManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * The Parameters shadow replaces AudioManager's shadow for the whole class, so every setParameters
 * call is captured.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HardwareEarbackManagerTest.Parameters.class)
public class HardwareEarbackManagerTest {
    /** Keeps each parameter line as the platform takes it, with no trailing ';'. */
    @Implements(AudioManager.class)
    public static class Parameters extends ShadowAudioManager {
        static final List<String> set = new ArrayList<>();
        @Implementation @Override protected void setParameters(String keyValuePairs) { set.add(keyValuePairs); }
    }

    @Test
    public void delegatesAndSwallowsVendorFailures() {
        HardwareEarbackManager manager = HardwareEarbackManager.getInstance(RuntimeEnvironment.getApplication());
        // With no implementation, init returns normally and the queries fall back to false for
        // support and -1 for both setters.
        ReflectionHelpers.setField(manager, "mHardwareEarback", null);
        manager.init();
        // No vendor implementation for this brand.
        assertFalse(manager.isHardwareEarbackSupported());
        assertEquals(-1, manager.enableHardwareEarback(true));
        assertEquals(-1, manager.setHardwareEarbackVolume(5));

        List<String> calls = new ArrayList<>();
        ReflectionHelpers.setField(manager, "mHardwareEarback", new IHardwareEarback() {
            // init and the support query throw; the manager catches both, and the support query
            // reports false.
            public void init() { throw new IllegalStateException("no service"); }
            public boolean isHardwareEarbackSupported() { throw new IllegalStateException("no service"); }
            public int enableEarbackFeature(boolean enable) { calls.add("enable " + enable); return 3; }
            public int setHardwareEarbackVolume(int volume) { throw new IllegalStateException("no service"); }
            public void destroy() { calls.add("destroy"); }
        });
        manager.init();
        assertFalse(manager.isHardwareEarbackSupported());
        // A code returned by the implementation is passed through unchanged, here 3.
        assertEquals(3, manager.enableHardwareEarback(false));
        // An exception from the volume setter gives -1, the same as having no implementation.
        assertEquals(-1, manager.setHardwareEarbackVolume(5));
        manager.destroy();
        // Only the calls that did not throw reach the log, in the order they were made.
        assertEquals(List.of("enable false", "destroy"), calls);
        // Cleared so that the singleton holds no stub for later tests.
        ReflectionHelpers.setField(manager, "mHardwareEarback", null);

        // The vendor implementation switches earback off as well as on.
        new MiHardwareEarback(RuntimeEnvironment.getApplication()).enableEarbackFeature(false);
        // Only the latest line is compared, so parameter lines set earlier do not affect the
        // check.
        assertEquals("audio_karaoke_enable=disable", Parameters.set.get(Parameters.set.size() - 1));
    }
}
