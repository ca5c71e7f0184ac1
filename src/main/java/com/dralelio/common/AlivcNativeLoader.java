package com.dralelio.common;

import android.content.Context;

import org.webrtc.aoq.ContextUtils;

/**
 * Loads the SDK's native libraries and tells where they are.
 */
public class AlivcNativeLoader {
    /**
     * Loads lib{library}.so; false when it cannot be loaded.
     */
    public static boolean loadLibrary(String library) {
        try {
            System.loadLibrary(library);
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * The directory of the app's native libraries, or null before the SDK has a context.
     */
    public static String getNativePath() {
        Context context = ContextUtils.getApplicationContext();
        return context != null ? context.getApplicationInfo().nativeLibraryDir : null;
    }
}
