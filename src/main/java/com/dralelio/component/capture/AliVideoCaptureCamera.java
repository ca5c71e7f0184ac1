package com.dralelio.component.capture;

import android.content.Context;

/**
 * Capture through the Camera1 API.
 */
public class AliVideoCaptureCamera extends AliVideoCapture {
    public AliVideoCaptureCamera(Context context) {
        super(context);
    }
}
