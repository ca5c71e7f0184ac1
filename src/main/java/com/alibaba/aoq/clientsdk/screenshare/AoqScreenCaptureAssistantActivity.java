package com.alibaba.aoq.clientsdk.screenshare;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.util.Log;

/**
 * Invisible activity that asks the user for screen capture permission and hands the outcome to
 * the capture attempt (generation) it was launched for, then finishes.
 */
public class AoqScreenCaptureAssistantActivity extends Activity {
    private static final String EXTRA_GENERATION = "aoq.screen_capture.generation";
    private static final int REQUEST_PROJECTION = 1;

    private long generation;
    private boolean answered;

    static void launch(Context context, long generation) {
        Intent intent = new Intent(context, AoqScreenCaptureAssistantActivity.class)
                .putExtra(EXTRA_GENERATION, generation)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        generation = getIntent().getLongExtra(EXTRA_GENERATION, -1);
        // After a recreation the request is still pending, so it is not asked again.
        if (savedInstanceState != null) {
            return;
        }
        try {
            MediaProjectionManager manager =
                    (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            startActivityForResult(manager.createScreenCaptureIntent(), REQUEST_PROJECTION);
        } catch (RuntimeException exception) {
            answer(null, 0, "stage=authorization_request " + Log.getStackTraceString(exception));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_PROJECTION) {
            answer(data, resultCode, null);
        }
    }

    @Override
    protected void onDestroy() {
        // Closed for good without a result: the attempt must not wait forever.
        if (isFinishing()) {
            answer(null, 0, "stage=authorization_request activity closed without result");
        }
        super.onDestroy();
    }

    /**
     * Hands on the result, or the failure when failure is set, once.
     */
    private void answer(Intent data, int resultCode, String failure) {
        if (answered) {
            return;
        }
        answered = true;
        if (failure != null) {
            AoqScreenShareLifecycleBridge.onAuthorizationFailure(generation, failure);
        } else {
            AoqScreenShareLifecycleBridge.onActivityResult(generation, resultCode, data);
        }
        finish();
    }
}
