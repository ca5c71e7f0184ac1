package org.webrtc.aoq;

import android.content.Context;

/**
 * Holds the application context for SDK classes that native code creates without one.
 */
public class ContextUtils {
    private static Context applicationContext;

    /**
     * Keeps the application context of the given context; the context itself is kept only when it
     * has none. Later calls replace the stored context.
     */
    public static void initialize(Context context) {
        Context appContext = context.getApplicationContext();
        applicationContext = appContext != null ? appContext : context;
    }

    /**
     * Null until initialize() has run.
     */
    public static Context getApplicationContext() {
        return applicationContext;
    }
}
