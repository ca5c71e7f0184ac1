package com.dralelio.component.capture;

import android.content.Context;

/**
 * Base of the camera capture implementations that AliVideoCaptureFactory creates.
 */
public abstract class AliVideoCapture {

    /**
     * Camera API a capture is asked for: chosen by the device checks, Camera1 or Camera2.
     */
    public enum CameraAPI {
        AUTO,
        CAMERA1,
        CAMERA2
    }

    protected final Context context;

    protected AliVideoCapture(Context context) {
        this.context = context;
    }
}
