package com.alibaba.aoq.clientsdk.screenshare;

import android.content.Intent;

/**
 * Connects the projection permission activity, which the system creates on its own, to the
 * manager whose capture asked for it. Results reach the manager bound at the time they arrive,
 * tagged with the generation the activity was launched for; with none bound they are dropped.
 */
final class AoqScreenShareLifecycleBridge {
    private static AoqScreenShareManager sManager;

    private AoqScreenShareLifecycleBridge() {
    }

    static synchronized void bind(AoqScreenShareManager manager) {
        sManager = manager;
    }

    /**
     * Unbinds only the given manager, so a late unbind cannot drop a newer binding.
     */
    static synchronized void unbind(AoqScreenShareManager manager) {
        if (sManager == manager) {
            sManager = null;
        }
    }

    private static synchronized AoqScreenShareManager bound() {
        return sManager;
    }

    static void onActivityResult(long generation, int resultCode, Intent data) {
        AoqScreenShareManager manager = bound();
        if (manager != null) {
            manager.onActivityResult(generation, resultCode, data);
        }
    }

    static void onAuthorizationFailure(long generation, String message) {
        AoqScreenShareManager manager = bound();
        if (manager != null) {
            manager.onAuthorizationFailure(generation, message);
        }
    }
}
