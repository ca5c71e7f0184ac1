package com.alibaba.aoq.clientsdk.screenshare;

import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.WindowManager;

import com.alibaba.aoq.clientsdk.AoqClientEngine;

import org.webrtc.aoq.SharedSurfaceTextureHelper;
import org.webrtc.aoq.SurfaceTextureHelper;

/**
 * One internal screen capture: the media projection mirrors the screen into a virtual display
 * whose surface feeds a SharedSurfaceTextureHelper, and each frame's OES texture goes to the
 * frame sink on the helper's GL thread. Built per attempt on the manager's control thread:
 * onCreate, then initProjection, then dispose.
 */
final class AoqScreenShareControl {
    private static final String THREAD_NAME = "AoqScreenCapture";

    interface FrameSink {
        /**
         * sharedContext is the helper thread's EGL context, which owns the texture;
         * contextChanged is true for the first frame in a context.
         */
        void onTextureFrame(int textureId, int width, int height, float[] transformMatrix,
                            EGLContext sharedContext, boolean contextChanged, long timestampNs);
    }

    interface Listener {
        /**
         * errorCode 0: the projection was stopped by the system or the user.
         */
        void onStopped(int errorCode, String detail);
    }

    interface Recorder {
        void record(String stage, String detail);
    }

    private final Context context;
    private final FrameSink sink;
    private final Listener listener;
    private final Recorder recorder;
    private volatile String stage = "created";
    private SharedSurfaceTextureHelper textureHelper;
    private Surface surface;
    private MediaProjection projection;
    private VirtualDisplay virtualDisplay;
    private int width;
    private int height;
    private EGLContext lastFrameContext;

    private final MediaProjection.Callback projectionCallback = new MediaProjection.Callback() {
        @Override
        public void onStop() {
            listener.onStopped(0, "media projection stopped");
        }
    };

    private final class FrameListener implements SurfaceTextureHelper.OnTextureFrameAvailableListener,
            SharedSurfaceTextureHelper.OnTexture2DFrameAvailableListener {
        @Override
        public void onTexture2DFrameAvailable(int textureId, boolean isOesTexture,
                                              float[] transformMatrix, long timestampNs) {
            try {
                EGLContext current = EGL14.eglGetCurrentContext();
                boolean changed = lastFrameContext == null || !lastFrameContext.equals(current);
                lastFrameContext = current;
                sink.onTextureFrame(textureId, width, height, transformMatrix, current, changed, timestampNs);
            } finally {
                textureHelper.returnTextureFrame();
            }
        }
    }

    AoqScreenShareControl(Context context, FrameSink sink, Listener listener, Recorder recorder) {
        this.context = context;
        this.sink = sink;
        this.listener = listener;
        this.recorder = recorder;
    }

    /**
     * Builds the texture helper and the surface the screen is mirrored into.
     */
    int onCreate() {
        stage = "texture_helper";
        textureHelper = SharedSurfaceTextureHelper.create(THREAD_NAME, null);
        if (textureHelper == null) {
            return AoqClientEngine.AoqErrorCode.AoqECScreenStartFailed.getValue();
        }
        stage = "capture_surface";
        DisplayMetrics metrics = displayMetrics();
        width = metrics.widthPixels;
        height = metrics.heightPixels;
        textureHelper.updateTextureSize(width, height);
        surface = new Surface(textureHelper.getSurfaceTexture());
        textureHelper.startListening(new FrameListener());
        recorder.record("capture_surface_ready", "size=" + width + "x" + height);
        return 0;
    }

    /**
     * Takes the granted projection and starts mirroring the screen.
     */
    int initProjection(int resultCode, Intent data) {
        stage = "media_projection";
        MediaProjectionManager manager =
                (MediaProjectionManager) context.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        projection = manager != null ? manager.getMediaProjection(resultCode, data) : null;
        if (projection == null) {
            return AoqClientEngine.AoqErrorCode.AoqECScreenAuthFailed.getValue();
        }
        // Registered before the virtual display, as Android 14 requires.
        projection.registerCallback(projectionCallback, textureHelper.getHandler());
        stage = "virtual_display";
        virtualDisplay = projection.createVirtualDisplay(THREAD_NAME, width, height,
                displayMetrics().densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                surface, null, null);
        if (virtualDisplay == null) {
            return AoqClientEngine.AoqErrorCode.AoqECScreenStartFailed.getValue();
        }
        stage = "running";
        recorder.record("virtual_display_ready", "dpi=" + displayMetrics().densityDpi);
        return 0;
    }

    /**
     * Releases everything built so far. False when a step failed, so cleanup is not confirmed.
     */
    boolean dispose() {
        boolean clean = true;
        if (virtualDisplay != null) {
            clean &= release("virtual_display_release", virtualDisplay::release);
            virtualDisplay = null;
        }
        if (projection != null) {
            final MediaProjection ended = projection;
            clean &= release("projection_release", () -> {
                // Unregistered first: a stop asked for here is no system stop.
                ended.unregisterCallback(projectionCallback);
                ended.stop();
            });
            projection = null;
        }
        if (textureHelper != null) {
            final SharedSurfaceTextureHelper helper = textureHelper;
            clean &= release("texture_helper_release", () -> {
                helper.stopListening();
                helper.dispose();
            });
            textureHelper = null;
        }
        if (surface != null) {
            clean &= release("surface_release", surface::release);
            surface = null;
        }
        stage = "disposed";
        return clean;
    }

    /**
     * The step that onCreate or initProjection was at, for failure reports.
     */
    String initializationStage() {
        return stage;
    }

    private boolean release(String step, Runnable action) {
        try {
            action.run();
            return true;
        } catch (RuntimeException exception) {
            recorder.record(step, "exception=" + exception);
            return false;
        }
    }

    private DisplayMetrics displayMetrics() {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getRealMetrics(metrics);
        return metrics;
    }
}
