/*
 * Adjusts the legacy android.hardware.Camera path per device: how many preview callback buffers to
 * queue, a scene mode for two models, and two yes/no flags for resume and background capture. The
 * three buffers are static and shared, are only ever grown, and are queued again on whichever
 * camera is passed in. Each check compares Build values with listed constants, ignoring case.
 */
package com.dralelio.component.capture;

import android.hardware.Camera;
import android.os.Build;
import android.util.Log;

public class DeviceUtils {
    private static final String BRAND_AMLOGIC = "Droidlogic";
    private static final String MODEL_AMLOGIC_M22 = "MagicBox_M22";

    private static final String BRAND_HUAWEI = "HUAWEI";
    private static final String MODEL_LIO_AN00 = "LIO-AN00";
    private static final String MODEL_SEA_AL00 = "SEA-AL00";

    private static final String BRAND_OPPO = "OPPO";
    private static final String MODEL_OPPO_R9M = "OPPO R9m";
    private static final String TAG = "VideoPusher";
    /**
     * These arrays live across calls and are replaced only when too small for the current frame.
     * buffer1 and buffer2 stay null until a count above one or two needs them.
     */
    private static byte[] buffer = null;
    private static byte[] buffer1 = null;
    private static byte[] buffer2 = null;

    public static final int BUFFER_SIZE_SINGLE = 1;
    public static final int BUFFER_SIZE_DOUBLE = 2;
    public static final int BUFFER_SIZE_TRIPLE = 3;

    /**
     * 兼容camera buffer逻辑
     *
     * @param width  宽
     * @param height 高
     */
    public static void shouldDowngradeBuffer(final int width, final int height, Camera camera) {

        // Uses 1.5 bytes per pixel. For example, 1280x720 gives 921600 * 3 / 2 = 1382400 bytes.
        final int bufferSize = width * height * 3 / 2;

        if (null == buffer) {
            buffer = new byte[bufferSize];
        } else {
            // A larger existing buffer is kept, so an array can be longer than the current frame.
            if (buffer.length < bufferSize) {
                buffer = new byte[bufferSize];
            }
        }

        // The first buffer is always prepared, whatever count this returns, because at least one
        // buffer is always queued.
        int useBufferCount = downgradeBuffer(width, height);

        if (useBufferCount > BUFFER_SIZE_SINGLE) {
            Log.d(TAG, "使用第二块buffer");
            if (null == buffer1) {
                buffer1 = new byte[bufferSize];
            } else {
                if (buffer1.length < bufferSize) {
                    buffer1 = new byte[bufferSize];
                }
            }
        }

        if (useBufferCount > BUFFER_SIZE_DOUBLE) {
            Log.d(TAG, "使用第三块buffer");
            if (null == buffer2) {
                buffer2 = new byte[bufferSize];
            } else {
                if (buffer2.length < bufferSize) {
                    buffer2 = new byte[bufferSize];
                }
            }
        }


        // Queueing happens only after every needed array has been sized. Each call adds one to
        // three buffers to the given camera.
        camera.addCallbackBuffer(buffer);

        if (useBufferCount > BUFFER_SIZE_SINGLE) {
            Log.d(TAG, "使用第二块buffer");
            camera.addCallbackBuffer(buffer1);
        }

        if (useBufferCount > BUFFER_SIZE_DOUBLE) {
            Log.d(TAG, "使用第三块buffer");
            camera.addCallbackBuffer(buffer2);
        }
    }

    /**
     * Returns three everywhere except the listed brand and model. There it returns one for frames
     * that fit within 1280x720 in either orientation, and two otherwise. For example, 720x1280
     * passes the second clause and gets one, while 1920x1080 gets two.
     */
    public static int downgradeBuffer(int width, int height) {

        // Droidlogic - MagicBox M22 使用少于3块buffer
        int tempBufferSize = BUFFER_SIZE_TRIPLE;
        if (BRAND_AMLOGIC.equalsIgnoreCase(android.os.Build.BRAND)
                && MODEL_AMLOGIC_M22.equalsIgnoreCase(android.os.Build.MODEL)) {

            if ((width <= 1280 && height <= 720) || (height <= 1280 && width <= 720)) {
                tempBufferSize = BUFFER_SIZE_SINGLE;
            } else {
                tempBufferSize = BUFFER_SIZE_DOUBLE;
            }
        }

        return tempBufferSize;
    }

    /**
     * [HUAWEI]  LIO-AN00 SEA-AL00 设置night场景模式
     *
     * @param parameters camera参数
     */
    public static void shouldSetNightMode(Camera.Parameters parameters) {

        if (BRAND_HUAWEI.equalsIgnoreCase(android.os.Build.BRAND)
                && (MODEL_LIO_AN00.equalsIgnoreCase(android.os.Build.MODEL)
                || MODEL_SEA_AL00.equalsIgnoreCase(android.os.Build.MODEL))) {
            // Only changes the Parameters object. The night scene takes effect once the caller
            // applies these parameters to the camera.
            parameters.set("scene-mode", "night");
        }
    }

    /**
     * [Oppo] Oppo R9M
     *
     * @return 判断是否需要恢复摄像头的资源
     */
    public static boolean shouldForceRestartCameraOnResume() {

        // True only when both the brand and the model match the listed pair.
        return BRAND_OPPO.equalsIgnoreCase(android.os.Build.BRAND)
                && MODEL_OPPO_R9M.equalsIgnoreCase(android.os.Build.MODEL);

    }

    /**
     * darwin DT2002C 关闭后台采集
     *
     * @return 系统是否支持切后台的外界采集上屏
     */
    public static boolean shouldEnableBackGroundCapture() {

        // Returns false only for the one listed device and model pair, and true on every other
        // device.
        return !("darwin".equalsIgnoreCase(android.os.Build.DEVICE)
                && "DT2002C".equalsIgnoreCase(android.os.Build.MODEL));
    }
}
