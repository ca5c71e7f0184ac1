/*
 * Forwards media, connection and rendering calls from Java to a native engine library through JNI,
 * around one shared engine instance. createEngineInternal builds or reuses that instance under a
 * static lock. setupNative then creates the native listener, the audio and video frame observers
 * and the engine handles, and starts a device monitor that feeds network and app state into the
 * engine; destroyInternal undoes this through releaseNative. Most public methods follow one
 * pattern: log, return the state-invalid code while nativeEngineHandle is 0, otherwise turn enums
 * into ints and null strings into empty ones, then return the native result. Render views are
 * wrapped in adapters stored per track in two maps guarded by the static lock, and during camera
 * capture an orientation sensor listener plus a configuration broadcast receiver push the display
 * rotation to the engine.
 */
package com.alibaba.aoq.clientsdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.opengl.EGLContext;
import android.view.Display;
import android.view.OrientationEventListener;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;

import com.alibaba.aoq.clientsdk.devicemonitor.AoqDeviceMonitor;
import com.alibaba.aoq.clientsdk.devicemonitor.AoqDeviceMonitorTypes;
import com.alibaba.aoq.clientsdk.screenshare.AoqScreenShareManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.webrtc.aoq.ContextUtils;
import org.webrtc.aoq.utils.AlivcLog;

/**
 * Final, with a private constructor, so instances come only from createEngineInternal; sInstance
 * and sLock keep at most one live engine object in this class at a time.
 */
public final class AoqClientEngineImpl extends AoqClientEngine {
    private static final String TAG = "AoqClientEngineImpl";

    /**
     * Set by createEngineInternal and cleared by destroyInternal, both while holding sLock.
     */
    private static AoqClientEngineImpl sInstance;
    /**
     * Also taken by applyRenderView, so binding a render view cannot interleave with
     * destroyInternal tearing down the adapter maps and native handles.
     */
    private static final Object sLock = new Object();

    /**
     * Zero means no native engine exists; every entry point checks this before a native call, and
     * releaseNative sets it back to 0 after destroying the engine.
     */
    private long nativeEngineHandle;
    /**
     * Created before the engine and handed to nativeCreateEngine; when setupNative runs again only
     * the Java listener behind it is swapped, and the handle stays the same.
     */
    private long nativeListenerHandle;
    /**
     * Created once per native lifetime in setupNative and passed with the engine handle to
     * nativeSetAudioFrameObserver and nativeEnableAudioFrameObserver.
     */
    private long nativeAudioFrameObserverHandle;
    /**
     * Passed only to nativeSetVideoFrameObserver; nativeEnableVideoFrameObserver takes just the
     * engine handle.
     */
    private long nativeVideoFrameObserverHandle;

    private AoqDeviceMonitor deviceMonitor;
    private AoqScreenShareManager screenShareManager;
    private AoqClientListener listener;
    /**
     * Set on each setupNative call and needed by the orientation listener, the configuration
     * receiver and startScreenCapture; releaseNative does not clear it.
     */
    private Context appContext;

    /**
     * Keyed by the int value of the track type, with at most one adapter per track on each side;
     * applyRenderView and unbindTracksOnView together keep any given view in at most one entry
     * across both maps.
     */
    private final Map<Integer, AoqRenderViewAdapter> localRenderViewAdapters = new HashMap<>();
    private final Map<Integer, AoqRenderViewAdapter> remoteRenderViewAdapters = new HashMap<>();

    /**
     * A non-null value is what stops registerOrientationListener from registering twice; it is
     * null again after unregisterOrientationListener or when the sensor cannot detect orientation.
     */
    private OrientationEventListener mOrientationEventListener;
    /**
     * Registered on appContext for configuration changes; it lives independently of the sensor
     * listener and has its own null guard.
     */
    private BroadcastReceiver mOrientationBroadcastReceiver;
    /**
     * Sentinel for no rotation reported yet; Display.getRotation returns 0 to 3, so -1 never
     * matches and the first comparison after a reset lets the update through.
     */
    private int mLastDisplayRotation = -1;

    static {
        try {
            // Runs once when the class is loaded, so every static native method below can resolve
            // before any engine is created.
            System.loadLibrary("aoq_client_sdk");
        } catch (UnsatisfiedLinkError e) {
            // Load failure is ignored here; native calls fail later if the library is missing
        }
    }

    // ==================== Singleton management ====================

    private AoqClientEngineImpl() {
    }

    /**
     * Returns the single instance, creating it on first use and running setupNative on every call,
     * all under sLock, so concurrent creates and destroys serialize.
     */
    static AoqClientEngineImpl createEngineInternal(android.content.Context context,
                                                    AoqCreateConfig config,
                                                    AoqClientListener listener) {
        AlivcLog.i(TAG, "createEngineInternal [API] start");
        synchronized (sLock) {
            // Only the first call, or the first after destroyInternal, allocates; later calls
            // reuse the existing object and its native handles.
            if (sInstance == null) {
                sInstance = new AoqClientEngineImpl();
            }
            // Prefers the application context, so the stored context, the broadcast receiver
            // registration and the native engine use the app-wide context rather than the
            // caller's; the caller's context is used only when getApplicationContext returns null.
            Context appContext = context.getApplicationContext();
            // A second create with a different listener rebinds that listener, while the engine
            // built from the first config stays in place because setupNative skips creation when
            // the handle is non-zero.
            sInstance.setupNative(appContext != null ? appContext : context, config, listener);
            AlivcLog.i(TAG, "createEngineInternal [API] end");
            return sInstance;
        }
    }

    /**
     * Always returns 0, whether or not an engine existed.
     */
    static int destroyInternal() {
        AlivcLog.i(TAG, "destroyInternal [API] start");
        synchronized (sLock) {
            if (sInstance != null) {
                // Native resources are released before the reference is dropped, and a create
                // waiting on sLock then gets a fresh instance with zeroed handles.
                sInstance.releaseNative();
                sInstance = null;
            }
            AlivcLog.i(TAG, "destroyInternal [API] end, 0");
            return 0;
        }
    }

    /**
     * Static and independent of any engine instance; a null version from native becomes an empty
     * string, so callers never see null.
     */
    static String getVersionInternal() {
        String version = nativeGetVersion();
        return version != null ? version : "";
    }

    // ==================== Native lifecycle ====================

    private void setupNative(Context context, AoqCreateConfig config,
                             AoqClientListener listener) {
        this.appContext = context;
        // Created only when absent and bound to this engine instance; releaseNative closes it and
        // sets it to null.
        if (screenShareManager == null) {
            screenShareManager = new AoqScreenShareManager(context, this);
        }
        this.listener = listener;
        // isSpeakerphoneEnabled later reads the context back through
        // ContextUtils.getApplicationContext, so this must run before that method can return a
        // real answer.
        ContextUtils.initialize(context);

        // On the first setup the native listener is created and the device monitor singleton
        // builds its hardware info; on later setups the existing native listener just receives the
        // new Java listener.
        if (nativeListenerHandle == 0) {
            nativeListenerHandle = nativeCreateListener(listener);
            deviceMonitor = AoqDeviceMonitor.getInstance();
            deviceMonitor.nativeCreateHardWareInfo();
        } else {
            nativeUpdateListener(nativeListenerHandle, listener);
        }

        if (nativeAudioFrameObserverHandle == 0) {
            nativeAudioFrameObserverHandle = nativeCreateAudioFrameObserver();
        }
        if (nativeVideoFrameObserverHandle == 0) {
            nativeVideoFrameObserverHandle = nativeCreateVideoFrameObserver();
        }
        // The engine is created only once per native lifetime; null workDir and extras become
        // empty strings, and config fields from later createEngineInternal calls are not applied
        // because this branch is skipped.
        if (nativeEngineHandle == 0) {
            String workDir = config.workDir != null ? config.workDir : "";
            String extras = config.extras != null ? config.extras : "";
            nativeEngineHandle = nativeCreateEngine(
                context,
                workDir,
                config.enableDumpAudio,
                config.isBTScoMode,
                config.pauseByOtherAppCall,
                config.maxEncodedVideoFrameBytes,
                config.enableDropOversizedVideoFrame,
                extras,
                nativeListenerHandle);
            // The screen share manager is registered as the native event sink only when creation
            // succeeded; if nativeCreateEngine returns 0, every API method keeps returning the
            // state-invalid code.
            if (nativeEngineHandle != 0) {
                nativeSetScreenCaptureEventSink(nativeEngineHandle, screenShareManager);
            }
        }

        // Runs even when engine creation failed, because the delegate callbacks check
        // nativeEngineHandle before forwarding anything.
        startDeviceMonitor(context);
    }

    /**
     * The delegate reads nativeEngineHandle on each callback, so once releaseNative zeroes it any
     * late network or app-state callback becomes a no-op.
     */
    private void startDeviceMonitor(Context context) {
        if (deviceMonitor != null) {
            deviceMonitor.start(context, new AoqDeviceMonitor.Delegate() {
                @Override
                public void onNetStatusChanged(AoqDeviceMonitorTypes.NetStatusInfo info) {
                    if (nativeEngineHandle != 0) {
                        // Reachability and network type arrive in one info object but go to the
                        // engine as two separate native calls, status first and then type.
                        nativeSetNetworkStatus(nativeEngineHandle, info.reachability.getValue());
                        nativeSetNetworkType(nativeEngineHandle, info.netType.getValue());
                    }
                }

                @Override
                public void onAppStateChanged(AoqDeviceMonitorTypes.AppStateInfo info) {
                    if (nativeEngineHandle != 0) {
                        // Forwards only the run state's int value; other fields of the app state
                        // info are not passed on.
                        nativeSetAppState(nativeEngineHandle, info.runState.getValue());
                    }
                }
            });
        }
    }

    /**
     * Tears down in an order that stops Java-side callbacks before the native handles they use are
     * destroyed.
     */
    private void releaseNative() {
        // Stops sensor and broadcast callbacks first, so no orientation update reaches the engine
        // while it is being destroyed.
        unregisterOrientationListener();

        if (screenShareManager != null) {
            screenShareManager.close();
            screenShareManager = null;
        }
        if (deviceMonitor != null) {
            // Hardware info is destroyed before the monitor is stopped, the reverse of
            // setupNative, which creates it right after fetching the monitor.
            deviceMonitor.nativeDestroyHardWareInfo();
            deviceMonitor.stop();
            deviceMonitor = null;
        }

        // Adapters are detached and the maps cleared while the engine handle is still valid; no
        // native unbinding call is made here.
        releaseRenderViewAdapters(localRenderViewAdapters);
        releaseRenderViewAdapters(remoteRenderViewAdapters);

        // The engine was created with the listener handle, so it is destroyed before that handle
        // and the observer handles used with it.
        if (nativeEngineHandle != 0) {
            nativeDestroyEngine(nativeEngineHandle);
            nativeEngineHandle = 0;
        }
        if (nativeListenerHandle != 0) {
            nativeDestroyListener(nativeListenerHandle);
            nativeListenerHandle = 0;
        }
        if (nativeAudioFrameObserverHandle != 0) {
            nativeDestroyAudioFrameObserver(nativeAudioFrameObserverHandle);
            nativeAudioFrameObserverHandle = 0;
        }
        if (nativeVideoFrameObserverHandle != 0) {
            nativeDestroyVideoFrameObserver(nativeVideoFrameObserverHandle);
            nativeVideoFrameObserverHandle = 0;
        }
    }

    // ==================== Helper ====================

    private int[] tracksToTypes(List<AoqTrackParam> tracks) {
        // A null list yields an empty array and the loop is skipped; otherwise every element and
        // its trackType must be non-null. A two-track list gives a two-int array in list order.
        int[] result = new int[tracks != null ? tracks.size() : 0];
        for (int i = 0; i < result.length; i++) {
            result[i] = tracks.get(i).trackType.getValue();
        }
        return result;
    }

    private int[] tracksToTrackModes(List<AoqTrackParam> tracks) {
        // A track with no mode falls back to the segment mode; for example, tracks with modes
        // [null, M] give [segment value, M value].
        int[] result = new int[tracks != null ? tracks.size() : 0];
        for (int i = 0; i < result.length; i++) {
            AoqTrackMode mode = tracks.get(i).trackMode;
            result[i] = (mode != null ? mode : AoqTrackMode.AoqTrackModeSegment).getValue();
        }
        return result;
    }

    // ==================== Connection / Lifecycle ====================

    @Override
    public int connect(AoqConnectConfig config) {
        // Computed before the log line because the same count sizes the relay arrays below; a null
        // relay list means zero relays.
        int relayCount = config.relayEndpoints != null ? config.relayEndpoints.size() : 0;
        AlivcLog.i(TAG, "connect [API] start, relayCount=" + relayCount
                + ",pubCount=" + (config.publishTracks != null ? config.publishTracks.size() : 0)
                + ",subCount=" + (config.subscribeTracks != null ? config.subscribeTracks.size() : 0));
        // The config is read for logging before this check, so a null config fails even when no
        // engine exists.
        if (nativeEngineHandle == 0) {
            AlivcLog.e(TAG, "connect [API] end, -1");
            return AoqErrorCode.AoqECStateInvalid.getValue();
        }
        // Four parallel arrays indexed by relay position, because the native call takes relay
        // fields as separate arrays rather than objects.
        String[] relayEndpoints = new String[relayCount];
        int[] relayPorts = new int[relayCount];
        int[] relayTcpPorts = new int[relayCount];
        int[] relayRouteIndexes = new int[relayCount];
        for (int i = 0; i < relayCount; i++) {
            AoqRelayEndpoint relayEndpoint = config.relayEndpoints.get(i);
            // A null list element or a null endpoint string becomes an empty string, and a null
            // element also gets ports 0 and 0.
            relayEndpoints[i] = relayEndpoint != null && relayEndpoint.endpoint != null
                    ? relayEndpoint.endpoint : "";
            relayPorts[i] = relayEndpoint != null ? relayEndpoint.port : 0;
            relayTcpPorts[i] = relayEndpoint != null ? relayEndpoint.tcpPort : 0;
            // A negative routeIndex, or a null element, falls back to the relay's list position;
            // for relays A with -1 and B with 5, the array becomes [0, 5].
            relayRouteIndexes[i] = relayEndpoint != null && relayEndpoint.routeIndex >= 0
                    ? relayEndpoint.routeIndex : i;
        }
        // Null credential strings are passed as empty strings, so the native layer never receives
        // null for these four fields.
        String token = config.token != null ? config.token : "";
        String sid = config.sid != null ? config.sid : "";
        String certFingerprint = config.certFingerprint != null ? config.certFingerprint : "";
        String workspaceIdHash = config.workspaceIdHash != null ? config.workspaceIdHash : "";
        // The four arrays are passed positionally as publish types, subscribe types, publish modes
        // and subscribe modes; publish and subscribe lists may differ in length.
        int[] pubTypes = tracksToTypes(config.publishTracks);
        int[] subTypes = tracksToTypes(config.subscribeTracks);
        int[] pubModes = tracksToTrackModes(config.publishTracks);
        int[] subModes = tracksToTrackModes(config.subscribeTracks);
        int ret = nativeConnect(nativeEngineHandle, token, sid, certFingerprint,
                relayEndpoints, relayPorts, relayTcpPorts, relayRouteIndexes,
                workspaceIdHash, pubTypes, subTypes, pubModes, subModes);
        AlivcLog.i(TAG, "connect [API] end, " + ret);
        return ret;
    }

    @Override
    public int disconnect() {
        AlivcLog.i(TAG, "disconnect [API] start");
        if (nativeEngineHandle == 0) {
            AlivcLog.e(TAG, "disconnect [API] end, -1");
            return AoqErrorCode.AoqECStateInvalid.getValue();
        }
        // Only the engine handle is needed; relay and track state set by connect lives on the
        // native side.
        int ret = nativeDisconnect(nativeEngineHandle);
        AlivcLog.i(TAG, "disconnect [API] end, " + ret);
        return ret;
    }

    // ==================== Audio Capture ====================

    @Override
    public int startAudioCapture(AoqAudioCaptureConfig config) {
        // Dereferences the config while logging, before the handle check, so the config must be
        // non-null; isVoipMode is passed as the third native argument.
        AlivcLog.i(TAG, "startAudioCapture [API] start, isExternal=" + config.isExternal + ",channel=" + config.channel);
        if (nativeEngineHandle == 0) {
            AlivcLog.e(TAG, "startAudioCapture [API] end, -1");
            return AoqErrorCode.AoqECStateInvalid.getValue();
        }
        int ret = nativeStartAudioCapture(nativeEngineHandle,
                config.isExternal, config.isVoipMode, config.channel);
        AlivcLog.i(TAG, "startAudioCapture [API] end, " + ret);
        return ret;
    }

    @Override
    public int stopAudioCapture() {
        AlivcLog.i(TAG, "stopAudioCapture [API] start");
        if (nativeEngineHandle == 0) {
            AlivcLog.e(TAG, "stopAudioCapture [API] end, -1");
            return AoqErrorCode.AoqECStateInvalid.getValue();
        }
        int ret = nativeStopAudioCapture(nativeEngineHandle);
        AlivcLog.i(TAG, "stopAudioCapture [API] end, " + ret);
        return ret;
    }

    @Override
    public int muteAudioCapture(boolean mute) {
        AlivcLog.i(TAG, "muteAudioCapture [API] start, mute=" + mute);
        if (nativeEngineHandle == 0) {
            AlivcLog.e(TAG, "muteAudioCapture [API] end, -1");
            return AoqErrorCode.AoqECStateInvalid.getValue();
        }
        int ret = nativeMuteAudioCapture(nativeEngineHandle, mute);
        AlivcLog.i(TAG, "muteAudioCapture [API] end, " + ret);
        return ret;
    }

    @Override
    public int startAudioPlayer(AoqAudioPlaybackConfig config) {
        AlivcLog.i(TAG, "startAudioPlayer [API] start, isExternal=" + config.isExternal + ",channel=" + config.channel);
        if (nativeEngineHandle == 0) {
            AlivcLog.e(TAG, "startAudioPlayer [API] end, -1");
            return AoqErrorCode.AoqECStateInvalid.getValue();
        }
        // The argument order differs from capture: default-speaker flag, external flag, channel
        // count, then the VoIP flag last.
        int ret = nativeStartAudioPlayer(nativeEngineHandle,
                config.isDefaultSpeaker, config.isExternal, config.channel, config.isVoipMode);
        AlivcLog.i(TAG, "startAudioPlayer [API] end, " + ret);
        return ret;
    }

    @Override
    public int stopAudioPlayer() {
        AlivcLog.i(TAG, "stopAudioPlayer [API] start");
        if (nativeEngineHandle == 0) {
            AlivcLog.e(TAG, "stopAudioPlayer [API] end, -1");
            return AoqErrorCode.AoqECStateInvalid.getValue();
        }
        int ret = nativeStopAudioPlayer(nativeEngineHandle);
        AlivcLog.i(TAG, "stopAudioPlayer [API] end, " + ret);
        return ret;
    }

    @Override
    public int pauseAudioPlayer(int fadeOutTimeMs) {
        AlivcLog.i(TAG, "pauseAudioPlayer [API] start, fadeMs=" + fadeOutTimeMs);
        if (nativeEngineHandle == 0) {
            AlivcLog.e(TAG, "pauseAudioPlayer [API] end, -1");
            return AoqErrorCode.AoqECStateInvalid.getValue();
        }
        // The fade time is passed unchanged; no range check is done on the Java side.
        int ret = nativePauseAudioPlayer(nativeEngineHandle, fadeOutTimeMs);
        AlivcLog.i(TAG, "pauseAudioPlayer [API] end, " + ret);
        return ret;
    }

    @Override
    public int resumeAudioPlayer(int fadeInTimeMs) {
        AlivcLog.i(TAG, "resumeAudioPlayer [API] start, fadeMs=" + fadeInTimeMs);
        if (nativeEngineHandle == 0) {
            AlivcLog.e(TAG, "resumeAudioPlayer [API] end, -1");
            return AoqErrorCode.AoqECStateInvalid.getValue();
        }
        int ret = nativeResumeAudioPlayer(nativeEngineHandle, fadeInTimeMs);
        AlivcLog.i(TAG, "resumeAudioPlayer [API] end, " + ret);
        return ret;
    }

    @Override
    public int interruptAudioPlayer(AoqTrackType trackType, int duration) {
        // trackType is dereferenced while logging, so it must be non-null; its int value and the
        // duration go straight to native.
        AlivcLog.i(TAG, "interruptAudioPlayer [API] start, trackType=" + trackType.getValue() + ",fadeMs=" + duration);
        if (nativeEngineHandle == 0) {
            AlivcLog.e(TAG, "interruptAudioPlayer [API] end, -1");
            return AoqErrorCode.AoqECStateInvalid.getValue();
        }
        int ret = nativeInterruptAudioPlayer(nativeEngineHandle, trackType.getValue(), duration);
        AlivcLog.i(TAG, "interruptAudioPlayer [API] end, " + ret);
        return ret;
    }

    @Override
    public int enableSpeakerphone(boolean enable) {
        AlivcLog.i(TAG, "enableSpeakerphone [API] start, enable=" + enable);
        if (nativeEngineHandle == 0) {
            AlivcLog.e(TAG, "enableSpeakerphone [API] end, -1");
            return AoqErrorCode.AoqECStateInvalid.getValue();
        }
        int ret = nativeEnableSpeakerphone(nativeEngineHandle, enable);
        AlivcLog.i(TAG, "enableSpeakerphone [API] end, " + ret);
        return ret;
    }

    @Override
    public boolean isSpeakerphoneEnabled() {
        AlivcLog.i(TAG, "isSpeakerphoneEnabled [API] start");
        if (nativeEngineHandle == 0) {
            AlivcLog.e(TAG, "isSpeakerphoneEnabled [API] end, false");
            return false;
        }
        try {
            // Reads the context that setupNative stored through ContextUtils.initialize; without
            // it the answer is false.
            Context context = ContextUtils.getApplicationContext();
            if (context == null) {
                AlivcLog.i(TAG, "isSpeakerphoneEnabled [API] context is null");
                return false;
            }
            PackageManager pm = context.getApplicationContext().getPackageManager();
            // A device without the telephony feature is treated as having no earpiece, so audio
            // can only go to the speaker and the method reports true.
            boolean hasEarpiece = pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
            if (!hasEarpiece) {
                AlivcLog.i(TAG, "isSpeakerphoneEnabled [API] no earpiece");
                return true;
            }

            AudioManager audioManager = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
            if (audioManager == null) {
                AlivcLog.i(TAG, "isSpeakerphoneEnabled [API] audio manager is null");
                return false;
            }
            // On devices with telephony the answer mirrors AudioManager.isSpeakerphoneOn at call
            // time, not a value cached by the engine.
            boolean isSpeakerphoneOn = audioManager.isSpeakerphoneOn();
            AlivcLog.i(TAG, "isSpeakerphoneEnabled [API] isSpeakerphoneOn=" + isSpeakerphoneOn);
            return isSpeakerphoneOn;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public int setAudioEncoderConfig(AoqAudioCodecConfig config) {
        // Encoder and decoder setters share the codec config type and argument shape; trackType
        // and codecType must be non-null because both are dereferenced before the handle check.
        AlivcLog.i(TAG, "setAudioEncoderConfig [API] start, trackType=" + config.trackType.getValue()
                + ",codecType=" + config.codecType.getValue()
                + ",sampleRate=" + config.sampleRate
                + ",channel=" + config.channel
                + ",bitrate=" + config.bitrate);
        if (nativeEngineHandle == 0) {
            AlivcLog.e(TAG, "setAudioEncoderConfig [API] end, -1");
            return AoqErrorCode.AoqECStateInvalid.getValue();
        }
        int ret = nativeSetAudioEncoderConfig(nativeEngineHandle,
                config.trackType.getValue(),
                config.codecType.getValue(),
                config.sampleRate,
                config.channel,
                config.bitrate);
        AlivcLog.i(TAG, "setAudioEncoderConfig [API] end, " + ret);
        return ret;
    }

    @Override
    public int setAudioDecoderConfig(AoqAudioCodecConfig config) {
        AlivcLog.i(TAG, "setAudioDecoderConfig [API] start, trackType=" + config.trackType.getValue()
                + ",codecType=" + config.codecType.getValue()
                + ",sampleRate=" + config.sampleRate
                + ",channel=" + config.channel
                + ",bitrate=" + config.bitrate);
        if (nativeEngineHandle == 0) {
            AlivcLog.e(TAG, "setAudioDecoderConfig [API] end, -1");
            return AoqErrorCode.AoqECStateInvalid.getValue();
        }
        // The same five values as the encoder call are forwarded, including the bitrate, to the
        // decoder setter.
        int ret = nativeSetAudioDecoderConfig(nativeEngineHandle,
                config.trackType.getValue(),
                config.codecType.getValue(),
                config.sampleRate,
                config.channel,
                config.bitrate);
        AlivcLog.i(TAG, "setAudioDecoderConfig [API] end, " + ret);
        return ret;
    }

    // ==================== Audio File Mix ====================

    @Override
    public int startAudioFile(String id, AoqAudioFileMixConfig config) {
        AlivcLog.i(TAG, "startAudioFile [API] start, fileId=" + id);
        if (nativeEngineHandle == 0) {
            AlivcLog.e(TAG, "startAudioFile [API] end, -1");
            return AoqErrorCode.AoqECStateInvalid.getValue();
        }
        // The id is the key that every later per-file call passes to native; startPosMs goes to a
        // native long and both volumes go unchanged.
        int ret = nativeStartAudioFile(nativeEngineHandle,
                id,
                config.fileName,
                config.cycles,
                config.startPosMs,
                config.publishVolume,
                config.playoutVolume);
        AlivcLog.i(TAG, "startAudioFile [API] end, " + ret);
        return ret;
    }

    @Override
    public int stopAudioFile(String id) {
        AlivcLog.i(TAG, "stopAudioFile [API] start, fileId=" + id);
        if (nativeEngineHandle == 0) {
            AlivcLog.e(TAG, "stopAudioFile [API] end, -1");
            return AoqErrorCode.AoqECStateInvalid.getValue();
        }
        // Stop, pause and resume each pass only the engine handle and the file id given to
        // startAudioFile.
        int ret = nativeStopAudioFile(nativeEngineHandle, id);
        AlivcLog.i(TAG, "stopAudioFile [API] end, " + ret);
        return ret;
    }

    @Override
    public int pauseAudioFile(String id) {
        AlivcLog.i(TAG, "pauseAudioFile [API] start, fileId=" + id);
        if (nativeEngineHandle == 0) {
            AlivcLog.e(TAG, "pauseAudioFile [API] end, -1");
            return AoqErrorCode.AoqECStateInvalid.getValue();
        }
        int ret = nativePauseAudioFile(nativeEngineHandle, id);
        AlivcLog.i(TAG, "pauseAudioFile [API] end, " + ret);
        return ret;
    }

    @Override
    public int resumeAudioFile(String id) {
        AlivcLog.i(TAG, "resumeAudioFile [API] start, fileId=" + id);
        if (nativeEngineHandle == 0) {
            AlivcLog.e(TAG, "resumeAudioFile [API] end, -1");
            return AoqErrorCode.AoqECStateInvalid.getValue();
        }
        int ret = nativeResumeAudioFile(nativeEngineHandle, id);
        AlivcLog.i(TAG, "resumeAudioFile [API] end, " + ret);
        return ret;
    }

    @Override
    public long getAudioFileDuration(String id) {
        AlivcLog.i(TAG, "getAudioFileDuration [API] start, fileId=" + id);
        if (nativeEngineHandle == 0) {
            AlivcLog.e(TAG, "getAudioFileDuration [API] end, -1");
            return -AoqErrorCode.AoqECStateInvalid.getValue();
        }
        // Returns the native long as is; only the missing-engine case is decided in Java.
        long ret = nativeGetAudioFileDuration(nativeEngineHandle, id);
        AlivcLog.i(TAG, "getAudioFileDuration [API] end, " + ret);
        return ret;
    }

    @Override
    public long getAudioFileCurrentPosition(String id) {
        AlivcLog.i(TAG, "getAudioFileCurrentPosition [API] start, fileId=" + id);
        if (nativeEngineHandle == 0) {
            AlivcLog.e(TAG, "getAudioFileCurrentPosition [API] end, -1");
            return -AoqErrorCode.AoqECStateInvalid.getValue();
        }
        long ret = nativeGetAudioFileCurrentPosition(nativeEngineHandle, id);
        AlivcLog.i(TAG, "getAudioFileCurrentPosition [API] end, " + ret);
        return ret;
    }

    @Override
    public int setAudioFilePositionMillis(String id, long seekMs) {
        AlivcLog.i(TAG, "setAudioFilePositionMillis [API] start, fileId=" + id + ",positionMillis=" + seekMs);
        if (nativeEngineHandle == 0) {
            AlivcLog.e(TAG, "setAudioFilePositionMillis [API] end, -1");
            return AoqErrorCode.AoqECStateInvalid.getValue();
        }
        // The seek position goes to native as a long in milliseconds without a range check here.
        int ret = nativeSetAudioFilePositionMillis(nativeEngineHandle, id, seekMs);
        AlivcLog.i(TAG, "setAudioFilePositionMillis [API] end, " + ret);
        return ret;
    }

    @Override
    public int setAudioFileVolume(String id, AoqAudioStreamDirection type, int volume) {
        AlivcLog.i(TAG, "setAudioFileVolume [API] start, fileId=" + id + ",type=" + type.getValue() + ",volume=" + volume);
        if (nativeEngineHandle == 0) {
            AlivcLog.e(TAG, "setAudioFileVolume [API] end, -1");
            return AoqErrorCode.AoqECStateInvalid.getValue();
        }
        // The direction enum selects whether publish or playout volume is set, passed as its int
        // value; type must be non-null.
        int ret = nativeSetAudioFileVolume(nativeEngineHandle, id, type.getValue(), volume);
        AlivcLog.i(TAG, "setAudioFileVolume [API] end, " + ret);
        return ret;
    }

    @Override
    public int getAudioFileVolume(String id, AoqAudioStreamDirection type) {
        AlivcLog.i(TAG, "getAudioFileVolume [API] start, fileId=" + id + ",type=" + type.getValue());
        if (nativeEngineHandle == 0) {
            AlivcLog.e(TAG, "getAudioFileVolume [API] end, -1");
            return -AoqErrorCode.AoqECStateInvalid.getValue();
        }
        // Reads back the volume for the same id and direction pair used by setAudioFileVolume.
        int ret = nativeGetAudioFileVolume(nativeEngineHandle, id, type.getValue());
        AlivcLog.i(TAG, "getAudioFileVolume [API] end, " + ret);
        return ret;
    }

    // ==================== Audio External Stream ====================

    @Override
    public int addAudioExternalStream(String id, AoqAudioExternalStreamConfig config) {
        // codecType, volumes and maxBufferDuration are forwarded but not logged; the id ties this
        // stream to the later push, volume, clear and remove calls.
        AlivcLog.i(TAG, "addAudioExternalStream [API] start, streamId=" + id
                + ",trackType=" + config.trackType.getValue()
                + ",channels=" + config.channels
                + ",sampleRate=" + config.sampleRate
                + ",enable3A=" + config.enable3A);
        if (nativeEngineHandle == 0) {
            AlivcLog.e(TAG, "addAudioExternalStream [API] end, -1");
            return AoqErrorCode.AoqECStateInvalid.getValue();
        }
        int ret = nativeAddAudioExternalStream(nativeEngineHandle,
                id,
                config.trackType.getValue(),
                config.codecType.getValue(),
                config.channels,
                config.sampleRate,
                config.playoutVolume,
                config.publishVolume,
                config.maxBufferDuration,
                config.enable3A);
        AlivcLog.i(TAG, "addAudioExternalStream [API] end, " + ret);
        return ret;
    }

    @Override
    public int pushAudioExternalStreamData(String id, AoqAudioFrameData frame) {
        // Logged at debug level because this runs once per pushed frame; the frame must be
        // non-null since its fields are read before the handle check.
        AlivcLog.d(TAG, "pushAudioExternalStreamData [API] start, streamId=" + id
                + ",numOfSamples=" + frame.numOfSamples
                + ",dataSize=" + frame.dataSize);
        if (nativeEngineHandle == 0) {
            AlivcLog.e(TAG, "pushAudioExternalStreamData [API] end, -1");
            return AoqErrorCode.AoqECStateInvalid.getValue();
        }
        // All frame fields, including the byte array and its declared dataSize, are passed without
        // a Java-side consistency check.
        int ret = nativePushAudioExternalStreamData(nativeEngineHandle,
                id,
                frame.dataPtr,
                frame.numOfSamples,
                frame.bytesPerSample,
                frame.numOfChannels,
                frame.samplesPerSec,
                frame.pushSequence,
                frame.timeStamp,
                frame.dataSize);
        AlivcLog.d(TAG, "pushAudioExternalStreamData [API] end, " + ret);
        return ret;
    }

    @Override
    public int setAudioExternalStreamVolume(String id, AoqAudioStreamDirection type, int volume) {
        AlivcLog.i(TAG, "setAudioExternalStreamVolume [API] start, streamId=" + id
                + ",type=" + type.getValue()
                + ",volume=" + volume);
        if (nativeEngineHandle == 0) {
            AlivcLog.e(TAG, "setAudioExternalStreamVolume [API] end, -1");
            return AoqErrorCode.AoqECStateInvalid.getValue();
        }
        // Same direction and volume shape as the audio file setter, keyed by the external stream
        // id.
        int ret = nativeSetAudioExternalStreamVolume(nativeEngineHandle, id, type.getValue(), volume);
        AlivcLog.i(TAG, "setAudioExternalStreamVolume [API] end, " + ret);
        return ret;
    }

    @Override
    public int getAudioExternalStreamVolume(String id, AoqAudioStreamDirection type) {
        AlivcLog.i(TAG, "getAudioExternalStreamVolume [API] start, streamId=" + id + ",type=" + type.getValue());
        if (nativeEngineHandle == 0) {
            AlivcLog.e(TAG, "getAudioExternalStreamVolume [API] end, -1");
            return -AoqErrorCode.AoqECStateInvalid.getValue();
        }
        int ret = nativeGetAudioExternalStreamVolume(nativeEngineHandle, id, type.getValue());
        AlivcLog.i(TAG, "getAudioExternalStreamVolume [API] end, " + ret);
        return ret;
    }

    @Override
    public void clearAudioExternalStreamBuffer(String id, int fadeoutMs) {
        AlivcLog.i(TAG, "clearAudioExternalStreamBuffer [API] start, streamId=" + id + ",fadeoutMs=" + fadeoutMs);
        // Void, so a missing engine is only logged and the call returns silently.
        if (nativeEngineHandle == 0) {
            AlivcLog.e(TAG, "clearAudioExternalStreamBuffer [API] end, null");
            return;
        }
        nativeClearAudioExternalStreamBuffer(nativeEngineHandle, id, fadeoutMs);
        AlivcLog.i(TAG, "clearAudioExternalStreamBuffer [API] end");
    }

    @Override
    public int removeAudioExternalStream(String id) {
        AlivcLog.i(TAG, "removeAudioExternalStream [API] start, streamId=" + id);
        if (nativeEngineHandle == 0) {
            AlivcLog.e(TAG, "removeAudioExternalStream [API] end, -1");
            return AoqErrorCode.AoqECStateInvalid.getValue();
        }
        // Removes the stream registered with addAudioExternalStream under the same id.
        int ret = nativeRemoveAudioExternalStream(nativeEngineHandle, id);
        AlivcLog.i(TAG, "removeAudioExternalStream [API] end, " + ret);
        return ret;
    }

    // ==================== Audio Frame Observer ====================

    @Override
    public int setAudioFrameObserver(AoqClientListener.AoqAudioFrameListener audioFrameListener) {
        // A null listener is allowed and shows up as observer=false in the log; it is handed to
        // the native observer created in setupNative.
        AlivcLog.i(TAG, "setAudioFrameObserver [API] start, observer=" + (audioFrameListener != null));
        if (nativeEngineHandle == 0) {
            AlivcLog.e(TAG, "setAudioFrameObserver [API] end, -1");
            return AoqErrorCode.AoqECStateInvalid.getValue();
        }
        int ret = nativeSetAudioFrameObserver(nativeEngineHandle, nativeAudioFrameObserverHandle,
                audioFrameListener);
        AlivcLog.i(TAG, "setAudioFrameObserver [API] end, " + ret);
        return ret;
    }

    @Override
    public int enableAudioFrameObserver(boolean enable, AoqAudioSource source,
                                        AoqAudioObserverConfig config) {
        AlivcLog.i(TAG, "enableAudioFrameObserver [API] start, enabled=" + enable
                + ",audioSource=" + source.getValue()
                + ",sampleRate=" + config.sampleRate
                + ",channels=" + config.channels);
        if (nativeEngineHandle == 0) {
            AlivcLog.e(TAG, "enableAudioFrameObserver [API] end, -1");
            return AoqErrorCode.AoqECStateInvalid.getValue();
        }
        // Uses the same native observer handle as setAudioFrameObserver; source and config must be
        // non-null, and config.mode must be set because its value is read.
        int ret = nativeEnableAudioFrameObserver(nativeEngineHandle,
                nativeAudioFrameObserverHandle,
                enable,
                source.getValue(),
                config.sampleRate,
                config.channels,
                config.mode.getValue());
        AlivcLog.i(TAG, "enableAudioFrameObserver [API] end, " + ret);
        return ret;
    }

    // ==================== Audio Volume Indication ====================

    @Override
    public int enableLocalAudioVolumeIndication(AoqAudioVolumeIndicationConfig config) {
        AlivcLog.i(TAG, "enableLocalAudioVolumeIndication [API] start, reportSpeech=" + config.reportSpeech
                + ",sensitivity=" + config.sensitivity
                + ",interval=" + config.interval
                + ",smooth=" + config.smooth);
        if (nativeEngineHandle == 0) {
            AlivcLog.e(TAG, "enableLocalAudioVolumeIndication [API] end, -1");
            return AoqErrorCode.AoqECStateInvalid.getValue();
        }
        // The four config fields are forwarded positionally in the order reportSpeech,
        // sensitivity, interval, smooth.
        int ret = nativeEnableLocalAudioVolumeIndication(nativeEngineHandle,
                config.reportSpeech,
                config.sensitivity,
                config.interval,
                config.smooth);
        AlivcLog.i(TAG, "enableLocalAudioVolumeIndication [API] end, " + ret);
        return ret;
    }

    // ==================== Video Capture ====================

    @Override
    public int startVideoCapture(AoqVideoCaptureConfig config) {
        AlivcLog.i(TAG, "startVideoCapture [API] start, width=" + config.width
                + ",height=" + config.height
                + ",fps=" + config.fps
                + ",isExternal=" + config.isExternal);
        if (nativeEngineHandle == 0) {
            AlivcLog.e(TAG, "startVideoCapture [API] end, -1");
            return AoqErrorCode.AoqECStateInvalid.getValue();
        }
        // cameraDirection must be non-null even for external capture, since its value is read
        // unconditionally.
        int ret = nativeStartVideoCapture(nativeEngineHandle,
                config.width,
                config.height,
                config.fps,
                config.isExternal,
                config.cameraDirection.getValue());
        // The orientation tracking starts only when native start returned 0 and capture uses the
        // device camera; external capture never registers it.
        if (ret == 0 && !config.isExternal) {
            registerOrientationListener();
        }
        AlivcLog.i(TAG, "startVideoCapture [API] end, " + ret);
        return ret;
    }

    @Override
    public int stopVideoCapture() {
        AlivcLog.i(TAG, "stopVideoCapture [API] start");
        // Runs before the handle check, so orientation tracking is torn down even when no engine
        // exists.
        unregisterOrientationListener();
        if (nativeEngineHandle == 0) {
            AlivcLog.e(TAG, "stopVideoCapture [API] end, -1");
            return AoqErrorCode.AoqECStateInvalid.getValue();
        }
        int ret = nativeStopVideoCapture(nativeEngineHandle);
        AlivcLog.i(TAG, "stopVideoCapture [API] end, " + ret);
        return ret;
    }

    @Override
    public int switchCamera(AoqCameraDirection direction) {
        AlivcLog.i(TAG, "switchCamera [API] start, direction=" + direction.getValue());
        if (nativeEngineHandle == 0) {
            AlivcLog.e(TAG, "switchCamera [API] end, -1");
            return AoqErrorCode.AoqECStateInvalid.getValue();
        }
        // The direction is forwarded as an int; the Java side keeps no record of the active
        // camera.
        int ret = nativeSwitchCamera(nativeEngineHandle, direction.getValue());
        AlivcLog.i(TAG, "switchCamera [API] end, " + ret);
        return ret;
    }

    @Override
    public int setLocalView(AoqTrackType trackType, AoqVideoCanvas canvas) {
        AlivcLog.i(TAG, "setLocalView [API] start, trackType=" + trackType.getValue());
        // Unlike the remote variant, any track type including screen is accepted; a null canvas or
        // view passes the check and detaches.
        if (!isSupportedRenderView(canvas)) {
            AlivcLog.e(TAG, "setLocalView [API] end, -1, AoqVideoCanvas.view must be SurfaceView or TextureView");
            return AoqErrorCode.AoqECParamInvalid.getValue();
        }
        int ret = applyRenderView(true /* local */, trackType, canvas);
        AlivcLog.i(TAG, "setLocalView [API] end, " + ret);
        return ret;
    }

    @Override
    public int setRemoteView(AoqTrackType trackType, AoqVideoCanvas canvas) {
        AlivcLog.i(TAG, "setRemoteView [API] start, trackType=" + trackType.getValue());
        if (!isSupportedRenderView(canvas)) {
            AlivcLog.e(TAG, "setRemoteView [API] end, -1, AoqVideoCanvas.view must be SurfaceView or TextureView");
            return AoqErrorCode.AoqECParamInvalid.getValue();
        }
        // The view-type check runs first, so an unsupported view on the screen track returns the
        // parameter error rather than the unsupported error.
        if (trackType == AoqTrackType.AoqTrackTypeScreen) {
            AlivcLog.e(TAG, "setRemoteView [API] end, screen track does not support subscribe");
            return AoqErrorCode.AoqECUnSupport.getValue();
        }
        int ret = applyRenderView(false /* local */, trackType, canvas);
        AlivcLog.i(TAG, "setRemoteView [API] end, " + ret);
        return ret;
    }

    /**
     * A null canvas or view counts as supported because it means detach; any other view must be a
     * SurfaceView or TextureView.
     */
    private static boolean isSupportedRenderView(AoqVideoCanvas canvas) {
        if (canvas == null || canvas.view == null) {
            return true; // detach allowed
        }
        return (canvas.view instanceof SurfaceView) || (canvas.view instanceof TextureView);
    }

    /**
     * Falls back to the auto render mode when the canvas or its renderMode is null, which also
     * covers the detach path.
     */
    private static int getRenderModeValue(AoqVideoCanvas canvas) {
        return (canvas != null && canvas.renderMode != null)
                ? canvas.renderMode.getValue()
                : AoqRenderMode.AoqRenderModeAuto.getValue();
    }

    /**
     * Replaces the binding of one track on one side. For example, if view V is bound to the local
     * camera and setRemoteView is called for the camera with V, the remote camera entry is
     * dropped, the local camera binding on V is cleared, and a new adapter on V is bound remotely.
     */
    private int applyRenderView(boolean local, AoqTrackType trackType, AoqVideoCanvas canvas) {
        Map<Integer, AoqRenderViewAdapter> adapters = local ? localRenderViewAdapters : remoteRenderViewAdapters;
        int trackValue = trackType.getValue();
        View view = canvas != null ? canvas.view : null;
        int renderModeValue = getRenderModeValue(canvas);
        // The handle check and the map edits happen under sLock, so destroyInternal cannot release
        // the adapters or the engine midway.
        synchronized (sLock) {
            if (nativeEngineHandle == 0) {
                return AoqErrorCode.AoqECStateInvalid.getValue();
            }
            // The old adapter for this track is removed before other bindings on the view are
            // searched, so unbindTracksOnView does not also issue a native unbind for this same
            // track.
            AoqRenderViewAdapter oldAdapter = adapters.remove(trackValue);
            if (oldAdapter != null) {
                oldAdapter.detach();
            }
            // Detach path: the map entry is already gone, and native receives a null adapter with
            // the chosen render mode for this track.
            if (view == null) {
                return local
                        ? nativeSetLocalView(nativeEngineHandle, null, renderModeValue, trackValue)
                        : nativeSetRemoteView(nativeEngineHandle, null, renderModeValue, trackValue);
            }
            // A view renders only one track: unbind any other tracks already bound to it
            // before attaching it to this one.
            unbindTracksOnView(view);
            // A fresh adapter is created on every bind, even when the view was bound to this track
            // before.
            AoqRenderViewAdapter newAdapter = AoqRenderViewAdapter.attach(view);
            int ret = local
                    ? nativeSetLocalView(nativeEngineHandle, newAdapter, renderModeValue, trackValue)
                    : nativeSetRemoteView(nativeEngineHandle, newAdapter, renderModeValue, trackValue);
            // On failure the new adapter is detached and not stored; the previous binding was
            // already removed, so a failed call leaves the track unbound.
            if (ret == 0) {
                adapters.put(trackValue, newAdapter);
            } else {
                newAdapter.detach();
            }
            return ret;
        }
    }

    /**
     * Remove the binding of other tracks (local/remote) on the same view.
     * sLock held and nativeEngineHandle != 0.
     */
    private void unbindTracksOnView(View view) {
        // Both maps are searched, because a view bound to a local track can be taken over by a
        // remote one and the other way round.
        unbindTracksOnView(localRenderViewAdapters, view, true /* local */);
        unbindTracksOnView(remoteRenderViewAdapters, view, false /* local */);
    }

    /**
     * Detach all tracks using this view in the given adapters and clear their
     * native view binding.
     * sLock held and nativeEngineHandle != 0.
     */
    private void unbindTracksOnView(Map<Integer, AoqRenderViewAdapter> adapters, View view, boolean local) {
        // Cleared bindings always use the auto render mode, whatever mode the preempted track had.
        final int autoRenderMode = AoqRenderMode.AoqRenderModeAuto.getValue();
        Iterator<Map.Entry<Integer, AoqRenderViewAdapter>> it = adapters.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, AoqRenderViewAdapter> entry = it.next();
            AoqRenderViewAdapter adapter = entry.getValue();
            // Views are compared by reference, so only the exact same view object counts as a
            // match.
            if (adapter.getSourceView() != view) {
                continue;
            }
            int oldTrackValue = entry.getKey();
            AlivcLog.w(TAG, "view preempted from " + (local ? "local" : "remote")
                    + " track " + oldTrackValue + ", it stops rendering");
            if (local) {
                // The native result of clearing is ignored; the Java-side adapter is detached
                // either way.
                nativeSetLocalView(nativeEngineHandle, null, autoRenderMode, oldTrackValue);
            } else {
                nativeSetRemoteView(nativeEngineHandle, null, autoRenderMode, oldTrackValue);
            }
            adapter.detach();
            // Removing through the iterator lets entries be dropped while the entry set is being
            // walked without a concurrent modification error.
            it.remove();
        }
    }

    /**
     * Only detaches adapters and clears the map; releaseNative calls it before the engine is
     * destroyed, and the engine is never told to unbind.
     */
    private static void releaseRenderViewAdapters(Map<Integer, AoqRenderViewAdapter> adapters) {
        for (AoqRenderViewAdapter adapter : adapters.values()) {
            adapter.detach();
        }
        adapters.clear();
    }

    // ==================== Video Codec Config ====================

    @Override
    public int setVideoEncoderConfig(AoqVideoCodecConfig config) {
        // trackType, codecType, mirrorMode and orientationMode must be non-null; bitrate and
        // minBitrate are forwarded positionally in that order, after fps.
        AlivcLog.i(TAG, "setVideoEncoderConfig [API] start, trackType=" + config.trackType.getValue()
                + ",width=" + config.width
                + ",height=" + config.height
                + ",fps=" + config.fps
                + ",bitrate=" + config.bitrate);
        if (nativeEngineHandle == 0) {
            AlivcLog.e(TAG, "setVideoEncoderConfig [API] end, -1");
            return AoqErrorCode.AoqECStateInvalid.getValue();
        }
        int ret = nativeSetVideoEncoderConfig(nativeEngineHandle,
                config.trackType.getValue(),
                config.codecType.getValue(),
                config.width,
                config.height,
                config.fps,
                config.bitrate,
                config.minBitrate,
                config.keyframeInterval,
                config.mirrorMode.getValue(),
                config.orientationMode.getValue(),
                config.isExternal);
        AlivcLog.i(TAG, "setVideoEncoderConfig [API] end, " + ret);
        return ret;
    }

    @Override
    public int setVideoDecoderConfig(AoqVideoCodecConfig config) {
        AlivcLog.i(TAG, "setVideoDecoderConfig [API] start, trackType=" + config.trackType.getValue()
                + ",codecType=" + config.codecType.getValue()
                + ",width=" + config.width
                + ",height=" + config.height
                + ",fps=" + config.fps);
        if (nativeEngineHandle == 0) {
            AlivcLog.e(TAG, "setVideoDecoderConfig [API] end, -1");
            return AoqErrorCode.AoqECStateInvalid.getValue();
        }
        // The decoder setter receives the six values it declares, with bitrate last.
        int ret = nativeSetVideoDecoderConfig(nativeEngineHandle,
                config.trackType.getValue(),
                config.codecType.getValue(),
                config.width,
                config.height,
                config.fps,
                config.bitrate);
        AlivcLog.i(TAG, "setVideoDecoderConfig [API] end, " + ret);
        return ret;
    }

    // ==================== External Video Frame ====================

    @Override
    public int pushExternalVideoCapturedFrame(AoqTrackType trackType, AoqVideoFrame frame) {
        // Logged at debug level per frame; the packed buffer, the plane buffers, the strides and
        // the texture fields are all forwarded, and eglChanged is fixed to false on this path.
        AlivcLog.d(TAG, "pushExternalVideoCapturedFrame [API] start, trackType=" + trackType.getValue()
                + ",width=" + frame.width
                + ",height=" + frame.height);
        if (nativeEngineHandle == 0) {
            AlivcLog.e(TAG, "pushExternalVideoCapturedFrame [API] end, -1");
            return AoqErrorCode.AoqECStateInvalid.getValue();
        }
        int ret = nativePushExternalVideoFrame(nativeEngineHandle,
                trackType.getValue(),
                frame.format.getValue(),
                frame.width,
                frame.height,
                frame.data,
                frame.dataY,
                frame.dataU,
                frame.dataV,
                frame.strideY,
                frame.strideU,
                frame.strideV,
                frame.textureId,
                frame.transformMatrix,
                frame.eglContext,
                false,
                frame.timeStamp);
        AlivcLog.d(TAG, "pushExternalVideoCapturedFrame [API] end, " + ret);
        return ret;
    }

    @Override
    public int pushExternalVideoEncodedFrame(AoqTrackType trackType, AoqVideoEncodedFrame frame) {
        AlivcLog.d(TAG, "pushExternalVideoEncodedFrame [API] start, trackType=" + trackType.getValue()
                + ",width=" + frame.width
                + ",height=" + frame.height);
        if (nativeEngineHandle == 0) {
            AlivcLog.e(TAG, "pushExternalVideoEncodedFrame [API] end, -1");
            return AoqErrorCode.AoqECStateInvalid.getValue();
        }
        // The codec enum and the encoded byte array go to a separate native entry from raw frames.
        int ret = nativePushExternalVideoEncodedFrame(nativeEngineHandle,
                trackType.getValue(),
                frame.codec.getValue(),
                frame.width,
                frame.height,
                frame.data,
                frame.timeStamp);
        AlivcLog.d(TAG, "pushExternalVideoEncodedFrame [API] end, " + ret);
        return ret;
    }

    // ==================== Screen Capture ====================

    @Override
    public int startScreenCapture(AoqScreenCaptureConfig config) {
        AlivcLog.i(TAG, "startScreenCapture [API] start, isExternal=" + config.isExternal);
        // Screen capture also needs appContext, unlike other APIs; this and the manager check
        // return before any end log.
        if (nativeEngineHandle == 0 || appContext == null) {
            AlivcLog.e(TAG, "startScreenCapture [API] end, -1");
            return AoqErrorCode.AoqECStateInvalid.getValue();
        }
        if (screenShareManager == null) {
            return AoqErrorCode.AoqECStateInvalid.getValue();
        }
        // The manager decides how capture starts, and its return code is passed back to the caller
        // unchanged.
        int ret = screenShareManager.start(config);
        return ret;
    }

    @Override
    public int stopScreenCapture() {
        // Returns 0 whenever an engine exists, even if no screen share manager is present.
        if (nativeEngineHandle == 0) {
            return AoqErrorCode.AoqECStateInvalid.getValue();
        }
        if (screenShareManager != null) {
            screenShareManager.stop();
        }
        return 0;
    }

    /**
     * Public but not an override; the screen share manager, which received this engine in its
     * constructor, can call it to turn native screen input on.
     */
    public int startScreenCaptureInput() {
        if (nativeEngineHandle == 0) {
            return AoqErrorCode.AoqECStateInvalid.getValue();
        }
        return nativeSetScreenCaptureInput(nativeEngineHandle, true);
    }

    /**
     * Counterpart that turns native screen input off; both pass through the raw native result.
     */
    public int stopScreenCaptureInput() {
        if (nativeEngineHandle == 0) {
            return AoqErrorCode.AoqECStateInvalid.getValue();
        }
        return nativeSetScreenCaptureInput(nativeEngineHandle, false);
    }

    /**
     * Void and fire-and-forget: diagnostics are dropped while no engine exists.
     */
    public void reportScreenCaptureDiagnostic(long captureId, String mode, String stage,
                                               int code, String reason, long detailMs) {
        if (nativeEngineHandle == 0) {
            return;
        }
        nativeReportScreenCaptureDiagnostic(nativeEngineHandle, captureId, mode, stage, code, reason, detailMs);
    }

    public void onScreenCaptureState(AoqScreenCaptureStateCode stateCode, int reason) {
        // Reads the field once into a local, so the null check and the callback use the same
        // listener even if setupNative swaps it meanwhile.
        AoqClientListener currentListener = listener;
        if (currentListener == null) {
            return;
        }
        AoqScreenCaptureState state = new AoqScreenCaptureState();
        state.state = stateCode;
        state.reason = reason;
        currentListener.onScreenCaptureStateChanged(state);
    }

    /**
     * Pushes a raw screen capture frame on the screen track.
     */
    public void pushScreenCaptureFrameRaw(int format, int width, int height,
                                          byte[] data, long timestampMs) {
        // Frames arriving after release are dropped here, and the native result of the push is
        // discarded.
        if (nativeEngineHandle == 0) {
            return;
        }
        // Uses the raw packed buffer with null planes, zero strides, texture id 0 and no EGL
        // context, tagged as the screen track.
        nativePushExternalVideoFrame(nativeEngineHandle,
                AoqTrackType.AoqTrackTypeScreen.getValue(),
                format, width, height, data,
                null, null, null,
                0, 0, 0,
                0, null, null, false,
                timestampMs);
    }

    /**
     * Pushes an OES texture screen capture frame on the screen track, passing
     * textureId / transformMatrix / eglContext / eglChanged down separately.
     */
    public void pushScreenCaptureFrameTexture(int textureId, int width, int height,
                                              float[] transformMatrix, EGLContext eglContext,
                                              boolean eglChanged, long timestampMs) {
        // Texture frames follow the same drop rule as raw frames when the engine is gone.
        if (nativeEngineHandle == 0) {
            return;
        }
        // The pixel format is fixed to the OES texture format and the byte buffers are null;
        // eglChanged is passed through, unlike the camera push path, which always sends false.
        nativePushExternalVideoFrame(nativeEngineHandle,
                AoqTrackType.AoqTrackTypeScreen.getValue(),
                AoqVideoPixelFormat.AoqVideoPixelFormatTextureOES.getValue(),
                width, height, null,
                null, null, null,
                0, 0, 0,
                textureId, transformMatrix, eglContext, eglChanged,
                timestampMs);
    }

    // ==================== Send Media Stream ====================

    @Override
    public int enableSendMediaStream(AoqTrackType trackType, boolean enable) {
        AlivcLog.i(TAG, "enableSendMediaStream [API] start, trackType=" + trackType.getValue() + ",enable=" + enable);
        if (nativeEngineHandle == 0) {
            AlivcLog.e(TAG, "enableSendMediaStream [API] end, -1");
            return AoqErrorCode.AoqECStateInvalid.getValue();
        }
        // trackType must be non-null; its int value is the native argument.
        int ret = nativeEnableSendMediaStream(nativeEngineHandle, trackType.getValue(), enable);
        AlivcLog.i(TAG, "enableSendMediaStream [API] end, " + ret);
        return ret;
    }

    // ==================== Video Frame Observer ====================

    @Override
    public int setVideoFrameObserver(AoqClientListener.AoqVideoFrameListener videoFrameListener) {
        AlivcLog.i(TAG, "setVideoFrameObserver [API] start, observer=" + (videoFrameListener != null));
        if (nativeEngineHandle == 0) {
            AlivcLog.e(TAG, "setVideoFrameObserver [API] end, -1");
            return AoqErrorCode.AoqECStateInvalid.getValue();
        }
        // Uses the video observer handle from setupNative together with the Java listener, which
        // may be null.
        int ret = nativeSetVideoFrameObserver(nativeEngineHandle, nativeVideoFrameObserverHandle,
                videoFrameListener);
        AlivcLog.i(TAG, "setVideoFrameObserver [API] end, " + ret);
        return ret;
    }

    @Override
    public int enableVideoFrameObserver(boolean enable, AoqVideoSource source,
                                        AoqVideoObserverConfig config) {
        AlivcLog.i(TAG, "enableVideoFrameObserver [API] start, enabled=" + enable
                + ",videoSource=" + source.getValue());
        if (nativeEngineHandle == 0) {
            AlivcLog.e(TAG, "enableVideoFrameObserver [API] end, -1");
            return AoqErrorCode.AoqECStateInvalid.getValue();
        }
        // Does not pass the video observer handle, unlike the audio enable call; config.trackType,
        // format, alignment and mode must all be non-null.
        int ret = nativeEnableVideoFrameObserver(nativeEngineHandle,
                enable,
                source.getValue(),
                config.trackType.getValue(),
                config.format.getValue(),
                config.alignment.getValue(),
                config.mode.getValue(),
                config.mirrorApplied);
        AlivcLog.i(TAG, "enableVideoFrameObserver [API] end, " + ret);
        return ret;
    }

    // ==================== Data Message ====================

    @Override
    public int sendDataMsg(AoqDataMsg msg) {
        AlivcLog.d(TAG, "sendDataMsg [API] start, dataSize=" + (msg.data != null ? msg.data.length : 0));
        if (nativeEngineHandle == 0) {
            AlivcLog.e(TAG, "sendDataMsg [API] end, -1");
            return AoqErrorCode.AoqECStateInvalid.getValue();
        }
        // A null payload is sent as an empty array, so the native call never gets null.
        byte[] data = msg.data != null ? msg.data : new byte[0];
        int ret = nativeSendDataMsg(nativeEngineHandle, data);
        AlivcLog.d(TAG, "sendDataMsg [API] end, " + ret);
        return ret;
    }

    // ==================== Orientation ====================

    private void registerOrientationListener() {
        // Returns early when already registered or before setupNative has stored a context.
        if (mOrientationEventListener != null || appContext == null) {
            return;
        }

        mOrientationEventListener = new OrientationEventListener(appContext,
                SensorManager.SENSOR_DELAY_UI) {
            @Override
            public void onOrientationChanged(int orientation) {
                // The sensor reports ORIENTATION_UNKNOWN when the device lies flat, and that
                // reading carries no usable angle.
                if (orientation == ORIENTATION_UNKNOWN) {
                    return;
                }
                if (nativeEngineHandle == 0) {
                    return;
                }
                // Only react when the device is close to one of the four right-angle positions
                boolean isNearRightAngle = (orientation > 340 || orientation < 20)
                        || (orientation > 70 && orientation < 110)
                        || (orientation > 160 && orientation < 200)
                        || (orientation > 250 && orientation < 290);
                // Readings between the bands are ignored: 95 lies in 70 to 110 and triggers an
                // update, 45 or 135 do not, and the bounds are exclusive, so exactly 20 or 340 are
                // skipped.
                if (isNearRightAngle) {
                    // Not forced, so repeated readings within the same display rotation are
                    // filtered by mLastDisplayRotation and not resent.
                    updateDeviceOrientation(false);
                }
            }
        };

        // When the sensor cannot detect orientation the field is nulled, so a later call tries
        // again, while the broadcast receiver below is still registered.
        if (mOrientationEventListener.canDetectOrientation()) {
            mOrientationEventListener.enable();
            AlivcLog.i(TAG, "registerOrientationListener: enabled");
        } else {
            AlivcLog.w(TAG, "registerOrientationListener: cannot detect orientation");
            mOrientationEventListener = null;
        }

        // Has its own null guard, so re-entry after a failed sensor registration does not register
        // the receiver twice.
        if (mOrientationBroadcastReceiver == null) {
            mOrientationBroadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    // Configuration changes act as a second source of rotation updates besides the
                    // sensor, subject to the same unchanged-rotation filter.
                    if (Intent.ACTION_CONFIGURATION_CHANGED.equals(action)) {
                        if (nativeEngineHandle != 0) {
                            AlivcLog.d(TAG, "CONFIGURATION_CHANGED received");
                            updateDeviceOrientation(false);
                        }
                    }
                }
            };
            IntentFilter filter = new IntentFilter(Intent.ACTION_CONFIGURATION_CHANGED);
            appContext.registerReceiver(mOrientationBroadcastReceiver, filter);
        }

        // Forced, so the current rotation reaches the engine right away even if it equals the last
        // value.
        updateDeviceOrientation(true);
    }

    private void unregisterOrientationListener() {
        // Disabling and nulling the sensor listener lets a later registerOrientationListener start
        // again.
        if (mOrientationEventListener != null) {
            mOrientationEventListener.disable();
            mOrientationEventListener = null;
            AlivcLog.i(TAG, "unregisterOrientationListener: disabled");
        }

        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, so failures are logged and the field is cleared anyway.
        if (mOrientationBroadcastReceiver != null && appContext != null) {
            try {
                appContext.unregisterReceiver(mOrientationBroadcastReceiver);
            } catch (Exception e) {
                AlivcLog.w(TAG, "unregisterReceiver exception: " + e.getMessage());
            }
            mOrientationBroadcastReceiver = null;
        }

        // Resetting to the sentinel keeps a later non-forced update from being suppressed by a
        // stale rotation.
        mLastDisplayRotation = -1;
    }

    /**
     * Reads the current display rotation and pushes it in degrees to both the device monitor and
     * the engine; the sensor and receiver paths pass false, registration passes true.
     */
    private void updateDeviceOrientation(boolean isForceUpdate) {
        if (appContext == null || nativeEngineHandle == 0) {
            return;
        }
        try {
            WindowManager windowManager = (WindowManager) appContext.getSystemService(Context.WINDOW_SERVICE);
            Display display = windowManager != null ? windowManager.getDefaultDisplay() : null;
            if (display == null) {
                AlivcLog.e(TAG, "updateDeviceOrientation: display is null");
                return;
            }
            int rotation = display.getRotation();
            // Without force, an unchanged rotation is skipped, so only real rotation changes reach
            // the engine.
            if (!isForceUpdate && rotation == mLastDisplayRotation) {
                return;
            }
            mLastDisplayRotation = rotation;
            // The rotation index becomes degrees: ROTATION_90 (1) gives 90 and ROTATION_270 (3)
            // gives 270.
            int degrees = rotation * 90;
            AlivcLog.i(TAG, "updateDeviceOrientation: rotation=" + rotation + ", degree=" + degrees);
            // The static device monitor value is updated before the engine, so both see the same
            // degrees.
            AoqDeviceMonitor.setOrientation(degrees);
            nativeSetDeviceOrientationMode(nativeEngineHandle, degrees);
        } catch (Exception e) {
            AlivcLog.e(TAG, "updateDeviceOrientation exception: " + e.getMessage());
        }
    }

    // ==================== JNI / native methods ====================

    // ---- version ----
    private static native String nativeGetVersion();

    // ---- engine lifecycle ----
    private static native long nativeCreateEngine(Context context,
                                                  String workDir,
                                                  boolean enableDumpAudio,
                                                  boolean isBtScoMode,
                                                  boolean pauseByOtherAppCall,
                                                  int maxEncodedVideoFrameSize,
                                                  boolean enableDropOversizedVideoFrame,
                                                  String extras,
                                                  long nativeListener);

    /**
     * Every native method is static and takes the handle explicitly, so the engine is identified
     * only by the long stored in nativeEngineHandle.
     */
    private static native void nativeDestroyEngine(long nativeEngine);

    // ---- listener ----
    private static native long nativeCreateListener(AoqClientListener listener);

    /**
     * Used when createEngineInternal runs again, to point an existing native listener at the new
     * Java listener.
     */
    private static native void nativeUpdateListener(long nativeListener, AoqClientListener listener);

    /**
     * Called by releaseNative only after the engine created with this listener has been destroyed.
     */
    private static native void nativeDestroyListener(long nativeListener);

    // ---- frame observer ----
    private static native long nativeCreateAudioFrameObserver();

    private static native void nativeDestroyAudioFrameObserver(long nativeObserver);

    private static native long nativeCreateVideoFrameObserver();

    private static native void nativeDestroyVideoFrameObserver(long nativeObserver);

    // ---- connect / disconnect ----
    private static native int nativeConnect(long nativeEngine,
                                            String joinToken,
                                            String sid,
                                            String certFingerprint,
                                            String[] relayAddresses,
                                            int[] udpPorts,
                                            int[] tcpPorts,
                                            int[] routeIndexes,
                                            String workspaceIdHash,
                                            int[] audioPublishCodecs,
                                            int[] audioSubscribeCodecs,
                                            int[] videoPublishCodecs,
                                            int[] videoSubscribeCodecs);

    /**
     * Returns an int status that disconnect passes straight back to its caller.
     */
    private static native int nativeDisconnect(long nativeEngine);

    // ---- audio capture ----
    private static native int nativeStartAudioCapture(long nativeEngine,
                                                      boolean isExternal,
                                                      boolean isHighQuality,
                                                      int channels);

    private static native int nativeStopAudioCapture(long nativeEngine);

    private static native int nativeMuteAudioCapture(long nativeEngine, boolean mute);

    // ---- audio playback ----
    private static native int nativeStartAudioPlayer(long nativeEngine,
                                                     boolean isDefaultSpeaker,
                                                     boolean isExternal,
                                                     int channels,
                                                     boolean isHighQuality);

    private static native int nativeStopAudioPlayer(long nativeEngine);

    private static native int nativePauseAudioPlayer(long nativeEngine, int fadeDuration);

    private static native int nativeResumeAudioPlayer(long nativeEngine, int fadeDuration);

    private static native int nativeInterruptAudioPlayer(long nativeEngine, int audioType, int duration);

    private static native int nativeEnableSpeakerphone(long nativeEngine, boolean enable);

    // ---- audio codec config ----
    private static native int nativeSetAudioEncoderConfig(long nativeEngine,
                                                          int streamType,
                                                          int codecId,
                                                          int sampleRate,
                                                          int channelCount,
                                                          int bitrate);

    private static native int nativeSetAudioDecoderConfig(long nativeEngine,
                                                          int streamType,
                                                          int codecId,
                                                          int sampleRate,
                                                          int channelCount,
                                                          int bitrate);

    // ---- audio file ----
    private static native int nativeStartAudioFile(long nativeEngine,
                                                   String id,
                                                   String fileName,
                                                   int cycles,
                                                   long startPos,
                                                   int publishVolume,
                                                   int playoutVolume);

    private static native int nativeStopAudioFile(long nativeEngine, String id);

    private static native int nativePauseAudioFile(long nativeEngine, String id);

    private static native int nativeResumeAudioFile(long nativeEngine, String id);

    private static native long nativeGetAudioFileDuration(long nativeEngine, String id);

    private static native long nativeGetAudioFileCurrentPosition(long nativeEngine, String id);

    private static native int nativeSetAudioFilePositionMillis(long nativeEngine, String id, long seekPos);

    private static native int nativeSetAudioFileVolume(long nativeEngine,
                                                       String id,
                                                       int dirType,
                                                       int volume);

    private static native int nativeGetAudioFileVolume(long nativeEngine, String id, int dirType);

    // ---- audio external stream ----
    private static native int nativeAddAudioExternalStream(long nativeEngine,
                                                           String id,
                                                           int trackType,
                                                           int codecId,
                                                           int channels,
                                                           int sampleRate,
                                                           int playoutVolume,
                                                           int publishVolume,
                                                           int maxBufferDuration,
                                                           boolean enableAAP);

    private static native int nativePushAudioExternalStreamData(long nativeEngine,
                                                                String id,
                                                                byte[] dataPtr,
                                                                int numOfSamples,
                                                                int bytesPerSample,
                                                                int numOfChannels,
                                                                int samplesPerSec,
                                                                int seq,
                                                                long timestamp,
                                                                int dataSize);

    private static native int nativeSetAudioExternalStreamVolume(long nativeEngine,
                                                                 String id,
                                                                 int dirType,
                                                                 int volume);

    private static native int nativeGetAudioExternalStreamVolume(long nativeEngine, String id, int dirType);

    private static native void nativeClearAudioExternalStreamBuffer(long nativeEngine, String id, int fadeOutTime);

    private static native int nativeRemoveAudioExternalStream(long nativeEngine, String id);

    // ---- audio frame observer ----
    private static native int nativeSetAudioFrameObserver(long nativeEngine,
                                                          long observer,
                                                          Object callback);

    private static native int nativeEnableAudioFrameObserver(long nativeEngine,
                                                             long observer,
                                                             boolean enable,
                                                             int audioSource,
                                                             int sampleRate,
                                                             int channels,
                                                             int audioMode);

    // ---- local audio volume indication ----
    private static native int nativeEnableLocalAudioVolumeIndication(long nativeEngine,
                                                                     boolean reportLocalVolume,
                                                                     int interval,
                                                                     int volumeThreshold,
                                                                     int minInterval);

    // ---- video capture ----
    private static native int nativeStartVideoCapture(long nativeEngine,
                                                      int width,
                                                      int height,
                                                      int fps,
                                                      boolean isExternal,
                                                      int cameraDirection);

    private static native int nativeStopVideoCapture(long nativeEngine);

    private static native int nativeSwitchCamera(long nativeEngine, int cameraDir);

    /**
     * A null render clears the binding for the given stream type; applyRenderView and
     * unbindTracksOnView use it that way.
     */
    private static native int nativeSetLocalView(long nativeEngine, AoqRenderViewAdapter render, int fillMode, int streamType);

    private static native int nativeSetRemoteView(long nativeEngine, AoqRenderViewAdapter render, int fillMode, int streamType);

    // ---- video codec config ----
    private static native int nativeSetVideoEncoderConfig(long nativeEngine,
                                                          int streamType,
                                                          int videoCodec,
                                                          int width,
                                                          int height,
                                                          int fps,
                                                          int minBitrate,
                                                          int maxBitrate,
                                                          int iFrameInterval,
                                                          int mirrorFlag,
                                                          int orientation,
                                                          boolean isExternal);

    private static native int nativeSetVideoDecoderConfig(long nativeEngine,
                                                          int streamType,
                                                          int videoCodec,
                                                          int width,
                                                          int height,
                                                          int fps,
                                                          int minBitrate);

    // ---- external video frame ----
    private static native int nativePushExternalVideoFrame(long nativeEngine,
                                                           int streamType,
                                                           int format,
                                                           int width,
                                                           int height,
                                                           byte[] yuvDataBuffer,
                                                           byte[] yBuffer,
                                                           byte[] uBuffer,
                                                           byte[] vBuffer,
                                                           int yStride,
                                                           int uStride,
                                                           int vStride,
                                                           int textureID,
                                                           float[] textureMatrix,
                                                           EGLContext eglContext,
                                                           boolean eglChanged,
                                                           long timestamp);

    private static native int nativePushExternalVideoEncodedFrame(long nativeEngine,
                                                                  int streamType,
                                                                  int videoCodec,
                                                                  int width,
                                                                  int height,
                                                                  byte[] encodedDataBuffer,
                                                                  long timestamp);

    // ---- screen capture input ----
    private static native int nativeSetScreenCaptureInput(long nativeEngine, boolean enable);

    /**
     * Registered once, right after nativeCreateEngine returns a non-zero handle.
     */
    private static native void nativeSetScreenCaptureEventSink(long nativeEngine, AoqScreenShareManager sink);

    private static native void nativeReportScreenCaptureDiagnostic(long nativeEngine,
                                                                   long captureId,
                                                                   String mode,
                                                                   String stage,
                                                                   int code,
                                                                   String reason,
                                                                   long detailMs);

    // ---- send media stream ----
    private static native int nativeEnableSendMediaStream(long nativeEngine, int deviceType, boolean enable);

    // ---- video frame observer ----
    private static native int nativeSetVideoFrameObserver(long nativeEngine,
                                                          long observer,
                                                          Object callback);

    private static native int nativeEnableVideoFrameObserver(long nativeEngine,
                                                             boolean enable,
                                                             int videoSource,
                                                             int nStreamType,
                                                             int format,
                                                             int alignment,
                                                             int mode,
                                                             boolean enableProcess);

    // ---- data message ----
    private static native int nativeSendDataMsg(long nativeEngine, byte[] message);

    // ---- device info ----
    private static native int nativeSetNetworkStatus(long nativeEngine, int network);

    /**
     * Called right after nativeSetNetworkStatus from the device monitor delegate, with the network
     * type's int value.
     */
    private static native int nativeSetNetworkType(long nativeEngine, int networkType);

    /**
     * Receives the app run state's int value from the device monitor delegate.
     */
    private static native int nativeSetAppState(long nativeEngine, int appState);

    /**
     * Receives 0, 90, 180 or 270 from updateDeviceOrientation, derived from the display rotation
     * index.
     */
    private static native int nativeSetDeviceOrientationMode(long nativeEngine, int orientation);
}
