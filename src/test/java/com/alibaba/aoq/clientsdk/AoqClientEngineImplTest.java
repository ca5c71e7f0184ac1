/*
 * Robolectric tests of AoqClientEngineImpl's Java layer, with its native methods replaced by the
 * Natives shadow. Natives writes one prefixed line per forwarded call into a shared log and keeps
 * every render-view adapter it is handed, so the tests can assert on what reached the native side
 * and in what order. create() clears both shared lists and builds a fresh engine before each test,
 * and destroy() releases it afterwards. logged() filters the log by prefix, so each test checks
 * only the calls it cares about.
 */
package com.alibaba.aoq.clientsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;

import com.alibaba.aoq.clientsdk.AoqClientEngine.*;
import com.alibaba.aoq.clientsdk.devicemonitor.AoqDeviceMonitor;
import com.alibaba.aoq.clientsdk.screenshare.AoqScreenShareManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/**
 * Registering Natives as a shadow sends every native method of AoqClientEngineImpl through it for
 * all tests in this class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AoqClientEngineImplTest.Natives.class)
public class AoqClientEngineImplTest {

    /**
     * Records what reaches the natives; every other native answers 0.
     */
    @Implements(value = AoqClientEngineImpl.class, isInAndroidSdk = false)
    public static class Natives {
        /**
         * Each entry starts with a keyword (connect, local, remote, net, type, app, input,
         * orientation) that logged() filters on. A copy-on-write list means streaming over it
         * never fails on a concurrent add.
         */
        public static final List<String> log = new CopyOnWriteArrayList<>();
        /**
         * Adapters in the order the engine bound them; the number after # in a view log line is
         * the adapter's index in this list.
         */
        public static final List<AoqRenderViewAdapter> adapters = new CopyOnWriteArrayList<>();
        /**
         * Holds the last manager passed to nativeSetScreenCaptureEventSink.
         */
        public static volatile AoqScreenShareManager sink;

        /**
         * Returns a fixed handle, as nativeCreateEngine does below; none of the shadows looks at
         * the handle e it is later given.
         */
        @Implementation
        protected static long nativeCreateListener(AoqClientListener listener) {
            return 1;
        }

        @Implementation
        protected static long nativeCreateEngine(Context c, String w, boolean d, boolean b, boolean p,
                                                 int m, boolean o, String e, long l) {
            return 2;
        }

        @Implementation
        protected static void nativeSetScreenCaptureEventSink(long e, AoqScreenShareManager s) {
            sink = s;
        }

        /**
         * Flattens the call into one line: the hosts joined by commas, then the udp, tcp and route
         * arrays back to back, then the publish track types and publish modes, then sid in quotes.
         * Token, cert, ws and the subscribe arrays are left out.
         */
        @Implementation
        protected static int nativeConnect(long e, String token, String sid, String cert, String[] hosts,
                                           int[] udp, int[] tcp, int[] routes, String ws, int[] pub,
                                           int[] sub, int[] pubModes, int[] subModes) {
            log.add("connect " + String.join(",", hosts) + " " + Arrays.toString(udp) + Arrays.toString(tcp)
                    + Arrays.toString(routes) + " " + Arrays.toString(pub) + Arrays.toString(pubModes) + " '" + sid + "'");
            return 0;
        }

        @Implementation
        protected static int nativeSetLocalView(long e, AoqRenderViewAdapter a, int mode, int track) {
            return view("local", a, track);
        }

        @Implementation
        protected static int nativeSetRemoteView(long e, AoqRenderViewAdapter a, int mode, int track) {
            return view("remote", a, track);
        }

        /**
         * Logs the side plus the track value, then " none" for an unbind, or # with the adapter's
         * index taken before it is stored. The first adapter bound therefore logs #0 and the next
         * #1.
         */
        private static int view(String side, AoqRenderViewAdapter a, int track) {
            log.add(side + track + (a == null ? " none" : " #" + adapters.size()));
            if (a != null) adapters.add(a);
            return 0;
        }

        @Implementation
        protected static int nativeSetNetworkStatus(long e, int value) {
            log.add("net " + value);
            return 0;
        }

        @Implementation
        protected static int nativeSetNetworkType(long e, int value) {
            log.add("type " + value);
            return 0;
        }

        @Implementation
        protected static int nativeSetAppState(long e, int value) {
            log.add("app " + value);
            return 0;
        }

        @Implementation
        protected static int nativeSetScreenCaptureInput(long e, boolean enable) {
            log.add("input " + enable);
            return 0;
        }

        @Implementation
        protected static int nativeSetDeviceOrientationMode(long e, int degrees) {
            log.add("orientation " + degrees);
            return 0;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private AoqClientEngine engine;

    /**
     * Clears the shared static lists first, so each test sees only its own calls, including the
     * app state the engine reports while it is being created.
     */
    @Before
    public void create() {
        Natives.log.clear();
        Natives.adapters.clear();
        engine = AoqClientEngine.createEngine(app, new AoqCreateConfig(), new AoqClientListener() {
            @Override public void onConnectionStatusChange(AoqConnectionStatus status) {}
            @Override public void onError(int code, String message) {}
            @Override public void onDataMsg(AoqDataMsg msg) {}
        });
    }

    /**
     * Releases the engine through the static destroy after each test, also after a test that has
     * already destroyed it itself.
     */
    @After
    public void destroy() {
        AoqClientEngine.destroy();
    }

    /**
     * Keeps the log lines that start with any of the prefixes, in the order they were recorded.
     */
    private static List<String> logged(String... prefixes) {
        return Natives.log.stream().filter(line -> Arrays.stream(prefixes).anyMatch(line::startsWith))
                .collect(Collectors.toList());
    }

    /**
     * Each relay entry fills one slot of the host, udp, tcp and route arrays, so a null entry
     * still takes its slot, with an empty host and ports of 0.
     */
    @Test
    public void relayArraysStayParallelWithNullEntriesAndRouteFallback() {
        AoqConnectConfig config = new AoqConnectConfig();
        AoqRelayEndpoint a = new AoqRelayEndpoint();
        // A negative routeIndex falls back to the entry's position: a sits at index 0 and logs
        // route 0, the null entry at index 1 logs route 1, and b keeps its own 5.
        a.endpoint = "a"; a.port = 1; a.tcpPort = 2; a.routeIndex = -1;
        AoqRelayEndpoint b = new AoqRelayEndpoint();
        b.endpoint = "b"; b.port = 3; b.tcpPort = 4; b.routeIndex = 5;
        config.relayEndpoints = Arrays.asList(a, null, b);
        AoqTrackParam audio = new AoqTrackParam();
        audio.trackType = AoqTrackType.AoqTrackTypeAudio;
        config.publishTracks = Arrays.asList(audio);
        config.subscribeTracks = new ArrayList<>();
        assertEquals(0, engine.connect(config));
        // The single audio publish track logs its type and mode as [0][0], and the unset sid
        // arrives as an empty string.
        assertEquals(Arrays.asList("connect a,,b [1, 0, 3][2, 0, 4][0, 1, 5] [0][0] ''"), logged("connect"));

        // With no track lists set, the native side gets empty arrays.
        Natives.log.clear();
        assertEquals(0, engine.connect(new AoqConnectConfig()));
        // Joining an empty host list gives an empty string, which is why two spaces follow
        // connect.
        assertEquals(Arrays.asList("connect  [][][] [][] ''"), logged("connect"));
    }

    /**
     * Binds one TextureView first to the local screen track and then to the remote audio track. It
     * checks that each adapter follows the view's surface and that rebinding unbinds the old
     * track.
     */
    @Test
    public void viewFollowsItsSurfaceAndMovesBetweenLocalAndRemoteTracks() {
        TextureView view = new TextureView(app);
        AoqVideoCanvas canvas = new AoqVideoCanvas();
        canvas.view = view;
        int screen = AoqTrackType.AoqTrackTypeScreen.getValue();
        int audio = AoqTrackType.AoqTrackTypeAudio.getValue();
        assertEquals(0, engine.setLocalView(AoqTrackType.AoqTrackTypeScreen, canvas));
        // The adapter the engine built for this view is the first one the shadow received.
        AoqRenderViewAdapter local = Natives.adapters.get(0);
        assertSame(view, local.getSourceView());
        // Calling the listener the engine installed on the view is what gives the adapter its
        // surface and its 320x240 size.
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(1), 320, 240);
        assertNotNull(local.getSurface());
        assertEquals(240, local.getHeight());

        // Screen tracks are publish-only; the refusal leaves every binding as it was.
        assertEquals(AoqErrorCode.AoqECUnSupport.getValue(), engine.setRemoteView(AoqTrackType.AoqTrackTypeScreen, canvas));
        AoqVideoCanvas plain = new AoqVideoCanvas();
        plain.view = new View(app);
        // A plain View is refused with param-invalid. Like the screen refusal above, it makes no
        // native call, since the log below holds only three view entries.
        assertEquals(AoqErrorCode.AoqECParamInvalid.getValue(), engine.setLocalView(AoqTrackType.AoqTrackTypeAudio, plain));

        // Binding the same view to a remote track first unbinds it from the local screen track,
        // which is the none entry, then binds a new adapter, #1.
        assertEquals(0, engine.setRemoteView(AoqTrackType.AoqTrackTypeAudio, canvas));
        assertEquals(Arrays.asList("local" + screen + " #0", "local" + screen + " none", "remote" + audio + " #1"),
                logged("local", "remote"));
        // The old adapter let go of its surface when it was unbound, while the view keeps a
        // listener for its remote binding.
        assertNull(local.getSurface());
        assertNotNull(view.getSurfaceTextureListener());

        // Unbinding with a null canvas logs none and removes the view's surface listener.
        assertEquals(0, engine.setRemoteView(AoqTrackType.AoqTrackTypeAudio, null));
        assertEquals("remote" + audio + " none", Natives.log.get(Natives.log.size() - 1));
        assertNull(view.getSurfaceTextureListener());
    }

    /**
     * Orientation is sent when capture starts and on each configuration change while capture runs,
     * and stops with capture. The later calls check that each forward returns the native's 0 and
     * that destroy makes calls answer state-invalid.
     */
    @Test
    public void otherForwardsReachTheEngineAndCaptureTracksOrientation() {
        ShadowDisplay display = shadowOf(ShadowDisplay.getDefaultDisplay());
        display.setRotation(Surface.ROTATION_90);
        AoqVideoCaptureConfig capture = new AoqVideoCaptureConfig();
        capture.width = 640; capture.height = 480; capture.fps = 15;
        assertEquals(0, engine.startVideoCapture(capture));
        // With the display at 90 degrees, starting capture sends 90 to the engine, and the device
        // monitor reports the same value.
        assertEquals(Arrays.asList("orientation 90"), logged("orientation"));
        assertEquals(90, AoqDeviceMonitor.getOrientation());
        display.setRotation(Surface.ROTATION_270);
        app.sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
        // The configuration broadcast is handled on the main looper, so the looper must be idled
        // before the new orientation reaches the engine.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, engine.stopVideoCapture());
        display.setRotation(Surface.ROTATION_0);
        app.sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        // The rotation to 0 came after stopVideoCapture and sent nothing, so only 90 and 270 are
        // logged.
        assertEquals(Arrays.asList("orientation 90", "orientation 270"), logged("orientation"));

        AoqAudioFileMixConfig file = new AoqAudioFileMixConfig();
        file.fileName = "a.wav";
        assertEquals(0, engine.startAudioFile("f", file));
        assertEquals(0, engine.getAudioFileVolume("f", AoqAudioStreamDirection.AoqAudioStreamDirectionPlayout));
        AoqAudioExternalStreamConfig stream = new AoqAudioExternalStreamConfig();
        stream.trackType = AoqTrackType.AoqTrackTypeAudio;
        stream.codecType = AoqEncoderType.AoqEncoderTypeAudioOpus;
        assertEquals(0, engine.addAudioExternalStream("s", stream));
        assertEquals(0, engine.pushAudioExternalStreamData("s", new AoqAudioFrameData()));
        assertEquals(0, engine.enableLocalAudioVolumeIndication(new AoqAudioVolumeIndicationConfig()));
        AoqVideoCodecConfig codec = new AoqVideoCodecConfig();
        codec.trackType = AoqTrackType.AoqTrackTypeScreen;
        codec.codecType = AoqEncoderType.AoqEncoderTypeAudioOpus;
        assertEquals(0, engine.setVideoEncoderConfig(codec));
        AoqVideoFrame frame = new AoqVideoFrame();
        frame.format = AoqVideoPixelFormat.AoqVideoPixelFormatTextureOES;
        assertEquals(0, engine.pushExternalVideoCapturedFrame(AoqTrackType.AoqTrackTypeScreen, frame));
        AoqVideoObserverConfig observer = new AoqVideoObserverConfig();
        observer.trackType = AoqTrackType.AoqTrackTypeScreen;
        observer.format = AoqVideoPixelFormat.AoqVideoPixelFormatTextureOES;
        assertEquals(0, engine.enableVideoFrameObserver(true, AoqVideoSource.AoqVideoSourceCaptured, observer));
        // No telephony here, so no earpiece: sound can only come from the speaker.
        assertTrue(engine.isSpeakerphoneEnabled());

        // After destroy every call answers state-invalid; the long getters answer it negated.
        assertEquals(0, AoqClientEngine.destroy());
        // The native would answer 0, so this state-invalid result comes from the Java side once
        // the engine is destroyed.
        assertEquals(AoqErrorCode.AoqECStateInvalid.getValue(), engine.startAudioFile("f", file));
        assertEquals(1, engine.getAudioFileDuration("f"));
        // isSpeakerphoneEnabled was true while the engine lived and answers false after destroy.
        assertFalse(engine.isSpeakerphoneEnabled());
    }

    /**
     * Network and app-state changes seen by the device monitor are forwarded as net, type and app
     * calls. Repeated updates are dropped, and background is reported only after a pause has
     * lasted a while.
     */
    @Test
    public void deviceMonitorFeedsNetworkAndAppStateToTheEngine() {
        // Creating the engine already reported app 0, the same value a later resume reports.
        assertTrue(logged("app").contains("app 0"));
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        Natives.log.clear();
        // Each registered callback gets the same sequence, and an unchanged second capability
        // update sends nothing.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onCapabilitiesChanged(cm.getActiveNetwork(), wifi);
            callback.onCapabilitiesChanged(cm.getActiveNetwork(), wifi);
            callback.onLost(cm.getActiveNetwork());
        }
        // A Wi-Fi network with internet gives net 1 and type 1, losing it gives 0 for both, and
        // the repeated update adds no entries.
        assertEquals(Arrays.asList("net 1", "type 1", "net 0", "type 0"), logged("net", "type"));

        // The earlier clear removed the creation-time app 0, so only the pause and the resume show
        // below.
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        activity.pause();
        // After 500 ms in pause the app is reported as 1; the resume reports 0 again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        activity.resume();
        assertEquals(Arrays.asList("app 1", "app 0"), logged("app"));
    }
}
