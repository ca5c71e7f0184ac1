/*
 * Coordinates one screen-capture attempt at a time for the engine. Public calls hand their work to
 * a dedicated control thread, where a capture session gives each attempt a generation number and
 * drives its state. In internal mode the manager binds a lifecycle bridge, gets projection
 * authorization from a supplied intent or an assistant activity, starts a foreground service, and
 * then creates a projection control whose frames are pushed into the engine. External mode marks
 * the session started at once. Callbacks that carry a generation the session no longer accepts are
 * ignored, and each `record` call both logs and reports a diagnostic tagged with attempt id, mode
 * and elapsed time.
 */
package com.alibaba.aoq.clientsdk.screenshare;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.alibaba.aoq.clientsdk.AoqClientEngine;
import com.alibaba.aoq.clientsdk.AoqClientEngineImpl;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import org.webrtc.aoq.utils.AlivcLog;

public final class AoqScreenShareManager {
    private final Context appContext;
    private final AoqClientEngineImpl engineImpl;
    /**
     * All session changes and control/service handling are funnelled through this thread's
     * handler, so they run one at a time.
     */
    private final HandlerThread controlThread = new HandlerThread("AoqScreenControl");
    private final Handler controlHandler;
    /**
     * State callbacks to the engine are delivered on the main thread.
     */
    private final Handler callbackHandler = new Handler(Looper.getMainLooper());
    private final AoqScreenCaptureSession session;
    private AoqScreenShareControl control;
    /**
     * Volatile because callers check it on their own threads before posting, and main-thread state
     * callbacks read it too.
     */
    private volatile boolean closed;
    /**
     * Set by `start` and cleared in `releaseCapture`; `startProjection` reads its notification
     * factory.
     */
    private AoqClientEngine.AoqScreenCaptureConfig currentConfig;
    private String captureMode = "internal";
    private long captureStartedAt;

    /**
     * The thread must be started before `getLooper`, which would otherwise have no looper to
     * return for the handler.
     */
    public AoqScreenShareManager(Context context, AoqClientEngineImpl engineImpl) {
        controlThread.start();
        controlHandler = new Handler(controlThread.getLooper());
        appContext = context;
        this.engineImpl = engineImpl;
        session = new AoqScreenCaptureSession(new AoqScreenCaptureSession.Delegate() {
            @Override
            public int startInput() {
                try {
                    // Only the submission code is returned here; the completion arrives later
                    // through `onScreenCaptureInputResult`.
                    int result = AoqScreenShareManager.this.engineImpl.startScreenCaptureInput();
                    record("native_start_submit", result, "input start submission result");
                    return result;
                } catch (RuntimeException exception) {
                    // A runtime exception is turned into a start-failure code, so the session
                    // receives a result code instead of an exception.
                    record("native_start_submit", AoqClientEngine.AoqErrorCode.AoqECScreenStartFailed.getValue(), Log.getStackTraceString(exception));
                    return AoqClientEngine.AoqErrorCode.AoqECScreenStartFailed.getValue();
                }
            }

            @Override
            public int stopInput() {
                try {
                    int result = AoqScreenShareManager.this.engineImpl.stopScreenCaptureInput();
                    record("native_stop_submit", result, "input stop submission result");
                    return result;
                } catch (RuntimeException exception) {
                    record("native_stop_submit", AoqClientEngine.AoqErrorCode.AoqECScreen.getValue(), Log.getStackTraceString(exception));
                    return AoqClientEngine.AoqErrorCode.AoqECScreen.getValue();
                }
            }

            @Override
            public int releaseCapture() {
                int result = 0;
                // The lifecycle bridge is unbound before the projection control is disposed.
                AoqScreenShareLifecycleBridge.unbind(AoqScreenShareManager.this);
                if (control != null) {
                    try {
                        // A `false` from `dispose` counts as a screen error but does not stop the
                        // rest of the cleanup.
                        if (!control.dispose()) {
                            result = AoqClientEngine.AoqErrorCode.AoqECScreen.getValue();
                        }
                    } catch (RuntimeException exception) {
                        record("cleanup_unconfirmed", AoqClientEngine.AoqErrorCode.AoqECScreen.getValue(), Log.getStackTraceString(exception));
                        result = AoqClientEngine.AoqErrorCode.AoqECScreen.getValue();
                    }
                    // The control is dropped even when disposal failed, so a later attempt builds
                    // a fresh one.
                    control = null;
                }
                // Errors from stopping the foreground service are only recorded, with code 0, and
                // do not change the returned result.
                AoqScreenShareForegroundService.stop(appContext, (stage, exception) -> record(stage, 0, Log.getStackTraceString(exception)));
                currentConfig = null;
                return result;
            }

            @Override
            public void onState(AoqScreenCaptureSession.State state, int errorCode) {
                AoqClientEngine.AoqScreenCaptureStateCode apiState;
                // Every session state not listed here is reported to the engine as a capture
                // failure.
                switch (state) {
                    case STARTING:
                        apiState = AoqClientEngine.AoqScreenCaptureStateCode.AoqScreenCaptureStarting;
                        break;
                    case STARTED:
                        apiState = AoqClientEngine.AoqScreenCaptureStateCode.AoqScreenCaptureStarted;
                        break;
                    case STOPPING:
                        apiState = AoqClientEngine.AoqScreenCaptureStateCode.AoqScreenCaptureStopping;
                        break;
                    case STOPPED:
                        apiState = AoqClientEngine.AoqScreenCaptureStateCode.AoqScreenCaptureStopped;
                        break;
                    default:
                        apiState = AoqClientEngine.AoqScreenCaptureStateCode.AoqScreenCaptureFail;
                        break;
                }
                record("state." + state.name(), errorCode, "state=" + apiState.getValue());
                AoqClientEngine.AoqScreenCaptureStateCode capturedState = apiState;
                // The `closed` flag is checked when the post runs, so callbacks queued before
                // `close` are dropped.
                callbackHandler.post(() -> {
                    if (!closed) {
                        AoqScreenShareManager.this.engineImpl.onScreenCaptureState(capturedState, errorCode);
                    }
                });
            }
        });
    }

    public int start(AoqClientEngine.AoqScreenCaptureConfig config) {
        if (closed) return AoqClientEngine.AoqErrorCode.AoqECStateInvalid.getValue();
        // The config is copied on the calling thread and the intent is cloned, so later changes by
        // the caller do not reach this attempt.
        AoqClientEngine.AoqScreenCaptureConfig copy = new AoqClientEngine.AoqScreenCaptureConfig();
        copy.isExternal = config.isExternal;
        copy.mediaProjectionIntent = config.mediaProjectionIntent == null ? null : new Intent(config.mediaProjectionIntent);
        copy.notificationFactory = config.notificationFactory;
        return onControl(() -> {
            // Checked again on the control thread because `close` may have run between the
            // caller's check and this task.
            if (closed) return AoqClientEngine.AoqErrorCode.AoqECStateInvalid.getValue();
            // Only one attempt may be active, so a second `start` is rejected until the first
            // finishes.
            if (session.isActive()) return AoqClientEngine.AoqErrorCode.AoqECStateInvalid.getValue();
            currentConfig = copy;
            captureMode = copy.isExternal ? "external_raw" : "internal";
            captureStartedAt = SystemClock.elapsedRealtime();
            session.start();
            final long generation = session.generation();
            // If the new generation is no longer accepted right after `session.start`, the attempt
            // stops here and 0 is still returned.
            if (!session.accepts(generation)) return 0;
            if (copy.isExternal) {
                session.started(generation);
                return 0;
            }
            // Internal mode binds the bridge before authorization begins.
            AoqScreenShareLifecycleBridge.bind(this);
            try {
                if (copy.mediaProjectionIntent != null) {
                    startProjection(generation, Activity.RESULT_OK, copy.mediaProjectionIntent);
                } else {
                    record("authorization_request", 0, "request system authorization");
                    // The generation is passed to the assistant activity so that its result can be
                    // matched to this attempt.
                    AoqScreenCaptureAssistantActivity.launch(appContext, generation);
                }
            } catch (RuntimeException exception) {
                // A startup exception fails only this generation, and the caller still gets 0.
                fail(generation, AoqClientEngine.AoqErrorCode.AoqECScreenStartFailed.getValue(), Log.getStackTraceString(exception));
            }
            return 0;
        });
    }

    public void stop() {
        if (closed) return;
        onControl(() -> {
            // Finishes the current generation with code 0, meaning a normal stop.
            session.finish(session.generation(), 0);
            return 0;
        });
    }

    public void close() {
        onControl(() -> {
            // Set inside the control task, so it is ordered after any start that was already
            // queued.
            closed = true;
            session.finish(session.generation(), 0);
            return 0;
        });
        // Runs after the synchronous task above has finished; later `onControl` posts fail and
        // return the state-invalid code.
        controlThread.quitSafely();
    }

    public void onScreenCaptureInputResult(boolean start, int result) {
        if (closed) return;
        controlHandler.post(() -> {
            // Results that arrive after close, or while no attempt is active, are dropped.
            if (closed || !session.isActive()) return;
            record(start ? "native_start_complete" : "native_stop_complete", result, "input operation completed");
            session.inputResult(start, result);
        });
    }

    /**
     * `fail` ignores the call if the generation is stale.
     */
    void onAuthorizationFailure(long generation, String message) {
        controlHandler.post(() -> fail(generation, AoqClientEngine.AoqErrorCode.AoqECScreenStartFailed.getValue(), message));
    }

    void onActivityResult(long generation, int resultCode, Intent data) {
        controlHandler.post(() -> {
            if (!session.accepts(generation)) return;
            // Capture goes ahead only with `RESULT_OK` and non-null data; anything else is an
            // authorization failure.
            if (resultCode == Activity.RESULT_OK && data != null) {
                startProjection(generation, resultCode, data);
            } else {
                fail(generation, AoqClientEngine.AoqErrorCode.AoqECScreenAuthFailed.getValue(), "stage=authorization_result result=" + resultCode + " hasData=" + (data != null));
            }
        });
    }

    private void startProjection(long generation, int resultCode, Intent data) {
        record("service_start", 0, "bind foreground service");
        // Mode and start time are captured now, so diagnostics from the control stay labelled with
        // this attempt even if a new `start` changes the fields.
        final String mode = captureMode;
        final long startedAt = captureStartedAt;
        // The service start is asynchronous, so its ready callback goes back onto the control
        // thread and checks the generation again.
        AoqScreenShareForegroundService.start(appContext, currentConfig.notificationFactory, () -> controlHandler.post(() -> {
            if (!session.accepts(generation)) return;
            // Frame timestamps are converted from nanoseconds to milliseconds; for example,
            // 1,500,000,000 ns becomes 1500 ms.
            control = new AoqScreenShareControl(appContext,
                    (textureId, width, height, transform, sharedContext, frameContextChanged, timestampNs) ->
                            engineImpl.pushScreenCaptureFrameTexture(textureId, width, height, transform,
                                    sharedContext, frameContextChanged, timestampNs / 1000000L),
                    (errorCode, detail) -> controlHandler.post(() -> {
                        // Code 0 from the control means the system ended the projection, so the
                        // session finishes normally instead of failing.
                        if (errorCode == 0) {
                            if (session.accepts(generation)) {
                                record("system_stop", 0, detail);
                            }
                            session.finish(generation, 0);
                        } else {
                            fail(generation, errorCode, detail);
                        }
                    }),
                    (stage, detail) -> record(generation, mode, startedAt, stage, 0, detail));
            try {
                int result = control.onCreate();
                // `initProjection` runs only if `onCreate` returned 0, and the first non-zero code
                // is reported.
                if (result == 0) result = control.initProjection(resultCode, data);
                if (result == 0) {
                    session.started(generation);
                } else {
                    fail(generation, result, "stage=projection_authorization result=" + result);
                }
            } catch (RuntimeException exception) {
                // The control reports how far initialization got, so the failure detail names the
                // stage that threw.
                String stage = control.initializationStage();
                fail(generation, AoqClientEngine.AoqErrorCode.AoqECScreenStartFailed.getValue(),
                        "stage=" + stage + " exception=" + Log.getStackTraceString(exception));
            }
        }), exception -> controlHandler.post(() -> {
            // A service failure counts as a runtime screen error once capture has started, and as
            // a start failure before that.
            int errorCode = session.isStarted()
                    ? AoqClientEngine.AoqErrorCode.AoqECScreen.getValue()
                    : AoqClientEngine.AoqErrorCode.AoqECScreenStartFailed.getValue();
            fail(generation, errorCode, exception);
        }));
    }

    private void fail(long generation, int errorCode, String detail) {
        // Stale generations are ignored, so late failures cannot end a newer attempt.
        if (!session.accepts(generation)) return;
        record("failure", errorCode, "phase=" + (session.isStarted() ? "running" : "starting") + " " + detail);
        session.finish(generation, errorCode);
    }

    private void record(String stage, int result, String detail) {
        // Uses the current session generation and the mode and start time of the latest `start`.
        record(session.generation(), captureMode, captureStartedAt, stage, result, detail);
    }

    private void record(long attemptId, String mode, long startedAt, String stage, int result, String detail) {
        // Clamped so that elapsed time is never negative; before any `start`, `startedAt` is 0 and
        // the value is the time since boot.
        long elapsed = Math.max(0, SystemClock.elapsedRealtime() - startedAt);
        // Detail is cut to 4096 characters; a null detail becomes empty.
        String bounded = detail == null ? "" : detail.substring(0, Math.min(detail.length(), 4096));
        AlivcLog.i("AoqScreenShareMgr", "capture=" + attemptId + " mode=" + mode + " stage=" + stage
                + " code=" + result + " elapsedMs=" + elapsed + " " + bounded);
        engineImpl.reportScreenCaptureDiagnostic(attemptId, mode, stage, result, bounded, elapsed);
    }

    /**
     * Runs a task on the control thread, blocks until its result is ready, and returns it.
     */
    private int onControl(Callable<Integer> task) {
        FutureTask<Integer> future = new FutureTask<>(task);
        // When already on the control thread, the task runs inline, because waiting on this
        // thread's own queue would never return.
        if (Looper.myLooper() == controlHandler.getLooper()) {
            future.run();
        } else if (!controlHandler.post(future)) {
            return AoqClientEngine.AoqErrorCode.AoqECStateInvalid.getValue();
        }
        boolean interrupted = false;
        try {
            // Wait uninterruptibly; the interrupt flag is restored once the result is available.
            while (true) {
                try {
                    return future.get();
                } catch (InterruptedException exception) {
                    interrupted = true;
                } catch (ExecutionException exception) {
                    // An exception thrown by the task reaches the caller wrapped in an
                    // `IllegalStateException` that keeps the cause.
                    throw new IllegalStateException(exception.getCause());
                }
            }
        } finally {
            if (interrupted) Thread.currentThread().interrupt();
        }
    }
}
