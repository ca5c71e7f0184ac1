/*
 * Chooses between a Camera2-based capture object and a legacy Camera-based one. Both create and
 * isUseCamera2 apply the same test: Camera2 is used only when isCamera2Allowed passes and the
 * camera's reported hardware level is not LEGACY. The forced-API setting and the cached hardware
 * level are static and shared by every call. Because of this, setAndroidCameraAPI must run before
 * create for its choice to count, and the first level read is reused for all later camera ids.
 */
package com.dralelio.component.capture;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.util.Log;

import org.webrtc.aoq.ContextUtils;
import org.webrtc.aoq.utils.AlivcLog;

public class AliVideoCaptureFactory {
    private final static String TAG = AliVideoCaptureFactory.class.getSimpleName();
    /**
     * Holds 0 (no override, so the device list decides), 1 (force legacy Camera) or 2 (allow
     * Camera2); only setAndroidCameraAPI writes it.
     */
    private static int mForceCameraAPI = 0;
    /**
     * Starts at -1, meaning the level has not been read yet. Once a lookup returns a level, that
     * value is never re-read for the rest of the process.
     */
    private static int sHardwareLevel = -1;

    static public AliVideoCapture create(Context context, int cameraId, AliVideoCapture.CameraAPI api) {

        // Prefers the caller's application context. If context is null, or it yields no
        // application context, falls back to the one ContextUtils holds.
        Context mContext = context != null ? context.getApplicationContext() : null;
        if (mContext == null) {
            mContext = ContextUtils.getApplicationContext();
            Log.d(TAG, "create context is null, use util save context : " + mContext);
        }

        // Because of short-circuit evaluation, the hardware level is never queried when Camera2 is
        // disallowed. In that case sHardwareLevel can still log as -1.
        if (isCamera2Allowed() && !isHardwareLegacy(mContext, cameraId)) {
            AlivcLog.i(TAG, "create using camera2, Build.VERSION.SDK_INT:" + Build.VERSION.SDK_INT + ", INFO_SUPPORTED_HARDWARE_LEVEL:" + sHardwareLevel);
            return new AliVideoCaptureCamera2(mContext);
        } else {
            AlivcLog.i(TAG, "create using camera 1, Build.VERSION.SDK_INT:" + Build.VERSION.SDK_INT + ", INFO_SUPPORTED_HARDWARE_LEVEL:" + sHardwareLevel);
            return new AliVideoCaptureCamera(mContext);
        }
    }

    /**
     * Values other than 0, 1 and 2 are ignored and leave the previous setting in place. For
     * example, setAndroidCameraAPI(3) after setAndroidCameraAPI(1) still forces legacy Camera.
     */
    public static void setAndroidCameraAPI(int cameraApi) {

        AlivcLog.i(TAG, "csetAndroidCameraAPI:" + cameraApi);
        switch (cameraApi) {
            case 0:
            case 1:
            case 2: {
                mForceCameraAPI = cameraApi;
                break;
            }
        }
    }

    /**
     * Gives the same decision create would make without building a capture object, so callers can
     * branch on it ahead of time.
     */
    public static boolean isUseCamera2(Context context, int cameraId) {
        Context mContext = context != null ? context.getApplicationContext() : null;
        if (mContext == null) {
            mContext = ContextUtils.getApplicationContext();
            Log.d(TAG, "isUseCamera2 context is null, use util save context : " + mContext);
        }

        return isCamera2Allowed() && !isHardwareLegacy(mContext, cameraId);
    }

    /**
     * Treats the camera as legacy whenever its level cannot be learned: an unsupported id, null
     * characteristics, or any exception. It returns false when the characteristics lack the level
     * key.
     */
    private static boolean isHardwareLegacy(Context context, int cameraId) {
        // A cached level answers the question even if it was read for a different camera id than
        // the one passed now.
        if (sHardwareLevel >= 0) {
            if (sHardwareLevel == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY) {
                return true;
            } else {
                return false;
            }
        }

        // Only ids 0 to 2 are looked up. An id of 3, for example, returns true, so create falls
        // back to the legacy Camera path.
        if (cameraId != 0 && cameraId != 1 && cameraId != 2) {
            AlivcLog.i(TAG, "isHardwareLegacy error,  camera id: " + cameraId);
            return true;
        }

        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        try {
            CameraCharacteristics characteristics = manager.getCameraCharacteristics(Integer.toString(cameraId));
            if (characteristics == null) {
                AlivcLog.i(TAG, "isHardwareLegacy, getCameraCharacteristics return null " + cameraId);
                return true;
            }
            Integer level = characteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
            if (level != null) {
                AlivcLog.i(TAG, "isHardwareLegacy, getCameraCharacteristics level: " + level);
                // The cache is written only for a non-null level, so a missing key leaves later
                // calls querying the camera again.
                sHardwareLevel = level;
                if (level == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY) {
                    return true;
                }
            }

            return false;
        } catch (CameraAccessException e) {
            AlivcLog.i(TAG, "isHardwareLegacy, getCameraCharacteristics " + e.toString());
            return true;
        } catch (Exception e) {
            AlivcLog.i(TAG, "isHardwareLegacy, getCameraCharacteristics " + e.toString());
            return true;
        }
    }

    // Returns whether the Camera2 API may be used: honours the forced API, otherwise excludes known devices.
    private static boolean isCamera2Allowed() {
        AlivcLog.i(TAG, "DEVICE:" + android.os.Build.DEVICE + ", MANUFACTURER:" + Build.MANUFACTURER + ", MODEL:" + Build.MODEL);
        // The override is checked before the device list, so a value of 2 permits Camera2 even on
        // a listed device. The hardware-level check in create still applies afterwards.
        if (mForceCameraAPI == 1) {
            return false;
        } else if (mForceCameraAPI == 2) {
            return true;
        }

        // Most exclusions need both a device and a model to match. The entry at 122 matches the
        // device alone, and the one at 130 matches either value. The entries at 126 and 130
        // compare case-sensitively.
        if ("ocean".equalsIgnoreCase(android.os.Build.DEVICE) && "oe106".equalsIgnoreCase(android.os.Build.MODEL)) {
            return false;
        }

        if ("OnePlus".equalsIgnoreCase(android.os.Build.MANUFACTURER) && "PJE110".equalsIgnoreCase(Build.MODEL)) {
            return false;
        }
        if ("trident".equalsIgnoreCase(android.os.Build.DEVICE) && "de106".equalsIgnoreCase(android.os.Build.MODEL)) {
            return false;
        }
        if ("shark".equalsIgnoreCase(android.os.Build.DEVICE) && "skr-a0".equalsIgnoreCase(android.os.Build.MODEL)) {
            return false;
        }

        if ("hnnem-h".equalsIgnoreCase(android.os.Build.DEVICE)) {
            return false;
        }

        if ("on7xelte".equals(android.os.Build.DEVICE) && "SM-G610F".equals(android.os.Build.MODEL)) {
            return false;
        }

        if ("m2c".equals(android.os.Build.DEVICE) || "M578CA".equals(android.os.Build.MODEL)) {
            return false;
        }

        // Family entries match by substring, so a suffixed model such as "SM-G930F" matches
        // "SM-G930". The null check on MODEL runs before contains is called.
        if ("samsung".equalsIgnoreCase(android.os.Build.MANUFACTURER)
                && android.os.Build.MODEL != null
                && (android.os.Build.MODEL.contains("SM-G930")
                || android.os.Build.MODEL.contains("SM-G935")
                || android.os.Build.MODEL.contains("SM-G950")
                || android.os.Build.MODEL.contains("SM-G955")
                || "SC-02H".equals(android.os.Build.MODEL)
                || "SCV33".equals(android.os.Build.MODEL)
                || "SC-02J".equals(android.os.Build.MODEL)
                || "SCV36".equals(android.os.Build.MODEL)
                || "SM-G892A".equals(android.os.Build.MODEL)
                || "SM-G892U".equals(android.os.Build.MODEL)
                || "SC-03J".equals(android.os.Build.MODEL)
                || "SCV35".equals(android.os.Build.MODEL))) {
            return false;
        }

        return true;
    }
}
