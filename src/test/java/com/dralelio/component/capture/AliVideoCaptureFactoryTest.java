/*
 * Checks how AliVideoCaptureFactory chooses between the Camera2 capture and the older Camera
 * capture. The choice depends on the hardware level that the shadow CameraManager reports, the
 * forced API setting and the device name. setUp resets the static cached level and the API
 * setting, because both live in static fields and would carry over between tests. addCamera
 * registers a camera id with a given level for a test to query.
 */
package com.dralelio.component.capture;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AliVideoCaptureFactoryTest {
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // -1 clears the level cached by an earlier test, so each test reads the level from its own
        // cameras.
        ReflectionHelpers.setStaticField(AliVideoCaptureFactory.class, "sHardwareLevel", -1);
        AliVideoCaptureFactory.setAndroidCameraAPI(0);
    }

    private void addCamera(String id, int level) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(characteristics).set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, level);
        // The camera is added to the application's CameraManager shadow, the same one the factory
        // reads through the context.
        shadowOf(context.getSystemService(CameraManager.class)).addCamera(id, characteristics);
    }

    @Test
    public void fullHardwareUsesCamera2UnlessCamera1IsForcedOrTheDeviceExcluded() {
        addCamera("0", CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        assertTrue(AliVideoCaptureFactory.create(context, 0, AliVideoCapture.CameraAPI.AUTO)
                instanceof AliVideoCaptureCamera2);

        // Setting 1 forces the Camera capture even on full-level hardware.
        AliVideoCaptureFactory.setAndroidCameraAPI(1);
        assertTrue(AliVideoCaptureFactory.create(context, 0, AliVideoCapture.CameraAPI.AUTO)
                instanceof AliVideoCaptureCamera);
        // Unknown values keep the setting.
        AliVideoCaptureFactory.setAndroidCameraAPI(7);
        // Still false, because 7 was ignored and the forced Camera setting from the previous step
        // stays.
        assertFalse(AliVideoCaptureFactory.isUseCamera2(context, 0));

        AliVideoCaptureFactory.setAndroidCameraAPI(0);
        // Under AUTO this device name alone is enough to refuse Camera2.
        ShadowBuild.setDevice("hnnem-h");
        assertFalse(AliVideoCaptureFactory.isUseCamera2(context, 0));
        // Setting 2 overrides that device exclusion.
        AliVideoCaptureFactory.setAndroidCameraAPI(2);
        assertTrue(AliVideoCaptureFactory.isUseCamera2(context, 0));
    }

    @Test
    public void legacyHardwareUsesCamera1EvenWhenCamera2IsForcedAndTheLevelIsKept() {
        addCamera("0", CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY);
        addCamera("1", CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        AliVideoCaptureFactory.setAndroidCameraAPI(2);
        // A legacy level on camera 0 wins over both the global setting 2 and the CAMERA2 argument.
        assertTrue(AliVideoCaptureFactory.create(context, 0, AliVideoCapture.CameraAPI.CAMERA2)
                instanceof AliVideoCaptureCamera);
        // The first level read answers for every camera id.
        assertFalse(AliVideoCaptureFactory.isUseCamera2(context, 1));
    }

    @Test
    public void unknownCamerasFallBackToCamera1WithoutCachingALevel() {
        // No camera is registered yet, so the lookup finds no level and the answer is Camera.
        assertFalse(AliVideoCaptureFactory.isUseCamera2(context, 0));
        addCamera("3", CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        // The test asserts false for id 3 even though a full-level camera with that id exists.
        assertFalse(AliVideoCaptureFactory.isUseCamera2(context, 3));
        addCamera("0", CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        // True here shows that the failed lookups above cached no level; a cached value would
        // still answer false.
        assertTrue(AliVideoCaptureFactory.isUseCamera2(context, 0));
    }
}
