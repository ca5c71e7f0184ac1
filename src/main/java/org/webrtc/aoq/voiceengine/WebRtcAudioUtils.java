package org.webrtc.aoq.voiceengine;

import android.content.Context;
import android.os.Build;

import org.webrtc.aoq.utils.PermissionUtil;

/**
 * Small helpers shared by the audio classes.
 */
public final class WebRtcAudioUtils {
    /**
     * Used when the device does not report its output sample rate.
     */
    private static final int DEFAULT_SAMPLE_RATE_HZ = 16000;

    public static boolean runningOnJellyBeanMR1OrHigher() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
    }

    public static boolean runningOnLollipopOrHigher() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static boolean runningOnMarshmallowOrHigher() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * Nothing in this SDK sets a rate of its own, so the device's rate is always asked first.
     */
    public static boolean isDefaultSampleRateOverridden() {
        return false;
    }

    public static int getDefaultSampleRateHz() {
        return DEFAULT_SAMPLE_RATE_HZ;
    }

    /**
     * " @[name=..., id=...]" of the calling thread, for log lines.
     */
    public static String getThreadInfo() {
        return " @[name=" + Thread.currentThread().getName() + ", id=" + Thread.currentThread().getId() + "]";
    }

    /**
     * Throws AssertionError when the condition is false.
     */
    public static void assertTrue(boolean condition) {
        if (!condition) {
            throw new AssertionError("Expected condition to be true");
        }
    }

    public static boolean hasPermission(Context context, String permission) {
        return PermissionUtil.hasPermission(context, permission);
    }
}
