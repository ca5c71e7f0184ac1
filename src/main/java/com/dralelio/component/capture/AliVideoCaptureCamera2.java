package com.dralelio.component.capture;

import android.content.Context;

/**
 * Capture through the Camera2 API.
 */
public class AliVideoCaptureCamera2 extends AliVideoCapture {
    public AliVideoCaptureCamera2(Context context) {
        super(context);
    }
}
