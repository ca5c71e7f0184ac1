/*
 * Tests the engine's screen-capture flow under Robolectric, with native calls shadowed by
 * AoqClientEngineImplTest.Natives. Natives.log records the inputs the engine pushes, and
 * Natives.sink lets a test answer them with onScreenCaptureInputResult. Each test gets a fresh
 * engine whose listener turns every capture state change into a short string in states, and
 * awaitStates compares that whole sequence. External capture only exchanges input results.
 * Internal capture goes through the assistant activity's permission result, the foreground service
 * and a projection callback that the test fires. The last test uses the generation extra to check
 * that results from a replaced attempt are ignored.
 */
package com.alibaba.aoq.clientsdk.screenshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Looper;

import com.alibaba.aoq.clientsdk.AoqClientEngine;
import com.alibaba.aoq.clientsdk.AoqClientEngine.AoqScreenCaptureConfig;
import com.alibaba.aoq.clientsdk.AoqClientEngineImplTest;
import com.alibaba.aoq.clientsdk.AoqClientListener;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AoqClientEngineImplTest.Natives.class)
public class AoqScreenShareManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A CopyOnWriteArrayList lets the listener append entries while the test thread reads them.
     */
    private final List<String> states = new CopyOnWriteArrayList<>();
    private AoqClientEngine engine;
    /**
     * Written from the projection proxy's handler, which may run on any thread the engine uses;
     * volatile lets the test thread see that write.
     */
    private volatile IMediaProjectionCallback projectionCallback;

    @Before
    public void create() {
        // The log is static, so entries left by an earlier test could otherwise satisfy this
        // test's waits.
        AoqClientEngineImplTest.Natives.log.clear();
        engine = AoqClientEngine.createEngine(app, new AoqClientEngine.AoqCreateConfig(), new AoqClientListener() {
            @Override public void onConnectionStatusChange(AoqClientEngine.AoqConnectionStatus status) {}
            @Override public void onError(int code, String message) {}
            @Override public void onDataMsg(AoqClientEngine.AoqDataMsg msg) {}
            @Override public void onScreenCaptureStateChanged(AoqClientEngine.AoqScreenCaptureState state) {
                // Strips the enum prefix and adds the reason only when it is non-zero. For
                // example, AoqScreenCaptureStopping with reason 5 is recorded as "Stopping 5", and
                // AoqScreenCaptureStarted with reason 0 as "Started".
                states.add(state.state.name().replace("AoqScreenCapture", "") + (state.reason != 0 ? " " + state.reason : ""));
            }
        });
    }

    @After
    public void destroy() {
        AoqClientEngine.destroy();
    }

    /**
     * Polls up to 500 times, about five seconds. Between checks it drains the main looper so
     * posted main-thread work can run, and the final assert fails the test if the condition never
     * held.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Waits only for the count, then compares the full joined list, so an extra, missing or
     * reordered state still fails.
     */
    private void awaitStates(String... expected) throws InterruptedException {
        await(() -> states.size() >= expected.length);
        assertEquals(String.join(",", expected), String.join(",", states));
    }

    private AoqScreenShareManager sink() {
        return AoqClientEngineImplTest.Natives.sink;
    }

    /**
     * The result a granted projection request returns, carrying a projection token that records
     * the callback the system uses to end the projection.
     */
    private Intent grant() {
        // The binder token carries the proxy: attachInterface registers it locally, so code that
        // turns the token back into an IMediaProjection gets this proxy.
        Binder token = new Binder();
        IMediaProjection projection = (IMediaProjection) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{IMediaProjection.class}, (proxy, method, args) -> {
                    // Keeps the callback passed to start so the test can later end the projection
                    // as the system would.
                    if (method.getName().equals("start")) projectionCallback = (IMediaProjectionCallback) args[0];
                    if (method.getName().equals("asBinder")) return token;
                    Class<?> type = method.getReturnType();
                    // A Proxy handler that returns null for a primitive return type makes the call
                    // throw NullPointerException, so boolean and int methods get false and 0.
                    return type == boolean.class ? (Object) false : type == int.class ? (Object) 0 : null;
                });
        token.attachInterface(projection, IMediaProjection.class.getName());
        Intent data = new Intent();
        data.putExtra(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, token);
        return data;
    }

    @Test
    public void externalCaptureReportsEachState() throws Exception {
        AoqScreenCaptureConfig config = new AoqScreenCaptureConfig();
        // External capture needs no permission activity; the engine goes straight to pushing input
        // to the natives.
        config.isExternal = true;
        assertEquals(0, engine.startScreenCapture(config));
        // "input true" shows the engine asked to start input; the next line reports that the start
        // succeeded.
        await(() -> AoqClientEngineImplTest.Natives.log.contains("input true"));
        sink().onScreenCaptureInputResult(true, 0);
        awaitStates("Starting", "Started");
        assertEquals(0, engine.stopScreenCapture());
        await(() -> AoqClientEngineImplTest.Natives.log.contains("input false"));
        sink().onScreenCaptureInputResult(false, 0);
        awaitStates("Starting", "Started", "Stopping", "Stopped");
    }

    @Test
    public void internalCaptureAsksPermissionAndRunsUntilTheSystemEndsIt() throws Exception {
        AoqScreenCaptureConfig config = new AoqScreenCaptureConfig();
        // Gives the foreground service a notification to post; the asserts below expect one.
        config.notificationFactory = context -> new Notification.Builder(context, "screen").build();
        assertEquals(0, engine.startScreenCapture(config));
        // Starting internal capture launched the assistant activity; its intent is reused to build
        // that activity.
        Intent launch = shadowOf(app).getNextStartedActivity();
        ActivityController<AoqScreenCaptureAssistantActivity> assistant =
                Robolectric.buildActivity(AoqScreenCaptureAssistantActivity.class, launch).create();
        Intent request = shadowOf(assistant.get()).getNextStartedActivityForResult().intent;
        // Feeds the permission request back as granted, carrying the projection token from
        // grant().
        shadowOf(assistant.get()).receiveResult(request, Activity.RESULT_OK, grant());
        assertTrue(assistant.get().isFinishing());

        // The service is started asynchronously after the grant, so the test polls before building
        // it from the same intent.
        await(() -> shadowOf(app).peekNextStartedService() != null);
        ServiceController<AoqScreenShareForegroundService> controller = Robolectric.buildService(
                AoqScreenShareForegroundService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        assertNotNull(shadowOf(controller.get()).getLastForegroundNotification());
        await(() -> AoqClientEngineImplTest.Natives.log.contains("input true"));
        sink().onScreenCaptureInputResult(true, 0);
        awaitStates("Starting", "Started");

        // Ends the projection through the captured callback, which should drive the same stop path
        // as stopScreenCapture.
        projectionCallback.onStop();
        await(() -> AoqClientEngineImplTest.Natives.log.contains("input false"));
        sink().onScreenCaptureInputResult(false, 0);
        awaitStates("Starting", "Started", "Stopping", "Stopped");
        assertTrue(shadowOf(app).getNextStoppedService() != null);
    }

    @Test
    public void resultsOfAnEarlierAttemptAreIgnored() throws Exception {
        AoqScreenCaptureConfig config = new AoqScreenCaptureConfig();
        engine.startScreenCapture(config);
        // Each start stamps its activity intent with a generation; -1 would mean the extra is
        // missing.
        long first = shadowOf(app).getNextStartedActivity().getLongExtra("aoq.screen_capture.generation", -1);
        engine.stopScreenCapture();
        engine.startScreenCapture(config);
        long second = shadowOf(app).getNextStartedActivity().getLongExtra("aoq.screen_capture.generation", -1);

        // Both results below carry the first generation and must change nothing, even a grant.
        AoqScreenShareLifecycleBridge.onActivityResult(first, Activity.RESULT_OK, grant());
        AoqScreenShareLifecycleBridge.onAuthorizationFailure(first, "late");
        // Only the second attempt's cancellation counts, and it is reported as the auth-failed
        // error code.
        AoqScreenShareLifecycleBridge.onActivityResult(second, Activity.RESULT_CANCELED, null);
        int denied = AoqClientEngine.AoqErrorCode.AoqECScreenAuthFailed.getValue();
        // The first three states are the first attempt, started and then stopped. The last three
        // are the second attempt, which stops and fails with the denial code.
        awaitStates("Starting", "Stopping", "Stopped", "Starting", "Stopping " + denied, "Fail " + denied);
        // Neither the stale grant nor the denial may start the capture service.
        assertEquals(null, shadowOf(app).getNextStartedService());
    }
}
