/*
 * Checks DeviceUtils' camera buffer handling through the shadow Camera's list of added callback
 * buffers. shouldDowngradeBuffer queues three buffers by default, but under the brand and model
 * set here it queues fewer. It also reuses arrays cached in DeviceUtils' static buffer and buffer1
 * fields. A second brand and model then checks that shouldSetNightMode puts a night scene mode
 * into the camera parameters.
 */
package com.dralelio.component.capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DeviceUtilsTest {

    @Test
    public void magicBoxQueuesFewerBuffersAndKeepsTheLargerOnes() {
        // Both caches are static, so an earlier test's arrays could otherwise be handed out again.
        ReflectionHelpers.setStaticField(DeviceUtils.class, "buffer", null);
        ReflectionHelpers.setStaticField(DeviceUtils.class, "buffer1", null);
        Camera camera = Camera.open(0);
        DeviceUtils.shouldDowngradeBuffer(640, 480, camera);
        // The default device gets three buffers for a 640x480 preview.
        assertEquals(3, shadowOf(camera).getAddedCallbackBuffers().size());

        ShadowBuild.setBrand("Droidlogic");
        ShadowBuild.setModel("MagicBox_M22");
        camera = Camera.open(0);
        DeviceUtils.shouldDowngradeBuffer(1920, 1080, camera);
        List<byte[]> large = shadowOf(camera).getAddedCallbackBuffers();
        assertEquals(2, large.size());
        // The second buffer is a full 4:2:0 frame: 1920 * 1080 * 3 / 2 = 3,110,400 bytes.
        assertEquals(1920 * 1080 * 3 / 2, large.get(1).length);

        camera = Camera.open(0);
        DeviceUtils.shouldDowngradeBuffer(720, 1280, camera);
        List<byte[]> small = shadowOf(camera).getAddedCallbackBuffers();
        assertEquals(1, small.size());
        // assertSame shows the array is taken from the static cache rather than reallocated.
        assertSame(large.get(0), small.get(0));

        ShadowBuild.setBrand("HUAWEI");
        ShadowBuild.setModel("LIO-AN00");
        // Uses the parameters of the last camera opened; only the brand and model changed.
        Camera.Parameters parameters = camera.getParameters();
        DeviceUtils.shouldSetNightMode(parameters);
        assertEquals("night", parameters.get("scene-mode"));
    }
}
