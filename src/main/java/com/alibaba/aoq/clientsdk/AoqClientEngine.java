/*
 * Declares the engine's public surface: three static entry points that only forward to
 * AoqClientEngineImpl, abstract calls grouped into connection, audio, video and data, and the
 * enums and config holders those calls take. The config classes are mutable field holders that the
 * caller fills before a call. A few fields start at a constant, so an untouched object still
 * carries a usable enum value. Every enum maps its constants to explicit ints through getValue
 * instead of relying on ordinal(). Events and frames come back through the AoqClientListener given
 * at createEngine, and through the frame listeners set with setAudioFrameObserver and
 * setVideoFrameObserver.
 */
package com.alibaba.aoq.clientsdk;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.opengl.EGLContext;
import android.view.View;

import java.util.List;

/**
 * Public API of the client engine. There is one engine per process: {@link #createEngine} builds
 * it (or rebinds the listener of the existing one) and {@link #destroy} releases it. Every int
 * call returns 0 on success or an {@link AoqErrorCode} value.
 */
public abstract class AoqClientEngine {

    /**
     * This class keeps no state of its own; the engine object and the listener binding described
     * above come from AoqClientEngineImpl.createEngineInternal.
     */
    public static AoqClientEngine createEngine(Context context, AoqCreateConfig config,
                                               AoqClientListener listener) {
        return AoqClientEngineImpl.createEngineInternal(context, config, listener);
    }

    /**
     * Static like createEngine, so the process-wide engine can be released without holding a
     * reference to it.
     */
    public static int destroy() {
        return AoqClientEngineImpl.destroyInternal();
    }

    public static String getVersion() {
        return AoqClientEngineImpl.getVersionInternal();
    }

    // ==================== Connection ====================

    public abstract int connect(AoqConnectConfig config);

    public abstract int disconnect();

    // ==================== Audio ====================

    public abstract int startAudioCapture(AoqAudioCaptureConfig config);

    public abstract int stopAudioCapture();

    public abstract int muteAudioCapture(boolean mute);

    public abstract int startAudioPlayer(AoqAudioPlaybackConfig config);

    public abstract int stopAudioPlayer();

    public abstract int pauseAudioPlayer(int fadeOutTimeMs);

    public abstract int resumeAudioPlayer(int fadeInTimeMs);

    public abstract int interruptAudioPlayer(AoqTrackType trackType, int duration);

    public abstract int enableSpeakerphone(boolean enable);

    public abstract boolean isSpeakerphoneEnabled();

    public abstract int setAudioEncoderConfig(AoqAudioCodecConfig config);

    public abstract int setAudioDecoderConfig(AoqAudioCodecConfig config);

    /**
     * The id given here is the string the other audio-file calls below take to name this file; the
     * config supplies fileName, cycles, startPosMs and both volumes.
     */
    public abstract int startAudioFile(String id, AoqAudioFileMixConfig config);

    public abstract int stopAudioFile(String id);

    public abstract int pauseAudioFile(String id);

    public abstract int resumeAudioFile(String id);

    /**
     * Both getters return a long rather than a status code, unlike the int calls around them.
     */
    public abstract long getAudioFileDuration(String id);

    public abstract long getAudioFileCurrentPosition(String id);

    public abstract int setAudioFilePositionMillis(String id, long seekMs);

    /**
     * The direction picks one of the two volumes that AoqAudioFileMixConfig set at start as
     * publishVolume and playoutVolume; getAudioFileVolume reads the same pair.
     */
    public abstract int setAudioFileVolume(String id, AoqAudioStreamDirection type, int volume);

    public abstract int getAudioFileVolume(String id, AoqAudioStreamDirection type);

    /**
     * Between this call and removeAudioExternalStream, the same id names the stream for the push,
     * volume and buffer-clear calls.
     */
    public abstract int addAudioExternalStream(String id, AoqAudioExternalStreamConfig config);

    public abstract int pushAudioExternalStreamData(String id, AoqAudioFrameData frame);

    public abstract int setAudioExternalStreamVolume(String id, AoqAudioStreamDirection type, int volume);

    public abstract int getAudioExternalStreamVolume(String id, AoqAudioStreamDirection type);

    /**
     * Returns void, so unlike its neighbours it gives the caller no status code.
     */
    public abstract void clearAudioExternalStreamBuffer(String id, int fadeoutMs);

    public abstract int removeAudioExternalStream(String id);

    public abstract int setAudioFrameObserver(AoqClientListener.AoqAudioFrameListener audioFrameListener);

    /**
     * Setting the listener and enabling sources are separate calls: each call here switches one
     * AoqAudioSource, each with its own AoqAudioObserverConfig.
     */
    public abstract int enableAudioFrameObserver(boolean enable, AoqAudioSource source,
                                                 AoqAudioObserverConfig config);

    public abstract int enableLocalAudioVolumeIndication(AoqAudioVolumeIndicationConfig config);

    // ==================== Video ====================

    public abstract int startVideoCapture(AoqVideoCaptureConfig config);

    public abstract int stopVideoCapture();

    public abstract int switchCamera(AoqCameraDirection direction);

    public abstract int setLocalView(AoqTrackType trackType, AoqVideoCanvas canvas);

    public abstract int setRemoteView(AoqTrackType trackType, AoqVideoCanvas canvas);

    public abstract int setVideoEncoderConfig(AoqVideoCodecConfig config);

    public abstract int setVideoDecoderConfig(AoqVideoCodecConfig config);

    public abstract int pushExternalVideoCapturedFrame(AoqTrackType trackType, AoqVideoFrame frame);

    public abstract int pushExternalVideoEncodedFrame(AoqTrackType trackType, AoqVideoEncodedFrame frame);

    public abstract int startScreenCapture(AoqScreenCaptureConfig config);

    public abstract int stopScreenCapture();

    public abstract int enableSendMediaStream(AoqTrackType trackType, boolean enable);

    /**
     * As on the audio side, the listener is set here and sources are switched separately with
     * enableVideoFrameObserver.
     */
    public abstract int setVideoFrameObserver(AoqClientListener.AoqVideoFrameListener videoFrameListener);

    public abstract int enableVideoFrameObserver(boolean enable, AoqVideoSource source,
                                                 AoqVideoObserverConfig config);

    // ==================== Data ====================

    public abstract int sendDataMsg(AoqDataMsg msg);

    // ==================== Enums ====================

    /**
     * Results of the engine calls other than 0. Codes from 300 belong to screen capture.
     */
    public enum AoqErrorCode {
        /**
         * Callers compare a returned int with getValue(), not with ordinal(): for example
         * AoqECScreenAuthFailed is ordinal 4 but value 301.
         */
        AoqECStateInvalid(-1),
        AoqECParamInvalid(-1),
        AoqECUnSupport(-2),
        AoqECScreen(300),
        AoqECScreenAuthFailed(301),
        AoqECScreenStartFailed(311);

        private final int value;

        AoqErrorCode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Delivered to AoqClientListener.onConnectionStatusChange.
     */
    public enum AoqConnectionStatus {
        AoqConnectionStatusConnected(0),
        AoqConnectionStatusFailed(1),
        AoqConnectionStatusDisconnected(2);

        private final int value;

        AoqConnectionStatus(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Shared across the API: it selects the track in AoqTrackParam, in the audio and video codec
     * configs, the external-stream config and AoqVideoObserverConfig, and in the view, push,
     * interruptAudioPlayer and enableSendMediaStream calls.
     */
    public enum AoqTrackType {
        AoqTrackTypeAudio(0),
        AoqTrackTypeData(1),
        AoqTrackTypeScreen(2);

        private final int value;

        AoqTrackType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * This is the only constant, and a null mode is also sent as segment mode, so every
     * AoqTrackParam ends up in segment mode whatever trackMode holds.
     */
    public enum AoqTrackMode {
        AoqTrackModeSegment(0);

        private final int value;

        AoqTrackMode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * The only constant; the audio and video codec configs and AoqVideoEncodedFrame all type their
     * codec field with this enum.
     */
    public enum AoqEncoderType {
        AoqEncoderTypeAudioOpus(0);

        private final int value;

        AoqEncoderType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Which side of a local file or external stream a volume applies to.
     */
    public enum AoqAudioStreamDirection {
        AoqAudioStreamDirectionPublish(0),
        AoqAudioStreamDirectionPlayout(1);

        private final int value;

        AoqAudioStreamDirection(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Point in the audio pipeline an audio frame observer taps.
     */
    public enum AoqAudioSource {
        /**
         * The two constants line up with the two callbacks of AoqAudioFrameListener,
         * onProcessCapturedAudioFrame and onPlaybackAudioFrame.
         */
        AoqAudioSourceProcessCaptured(0),
        AoqAudioSourcePlayback(1);

        private final int value;

        AoqAudioSource(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * The only constant, and the default of AoqAudioObserverConfig.mode.
     */
    public enum AoqAudioObserverMode {
        AoqAudioObserverModeReadOnly(0);

        private final int value;

        AoqAudioObserverMode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Taken by switchCamera and by AoqVideoCaptureConfig.cameraDirection, whose default is front.
     */
    public enum AoqCameraDirection {
        AoqCameraDirectionFront(0),
        AoqCameraDirectionBack(1);

        private final int value;

        AoqCameraDirection(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * The only constant; AoqVideoCanvas.renderMode has no initializer, so it stays null unless the
     * caller sets it.
     */
    public enum AoqRenderMode {
        AoqRenderModeAuto(0);

        private final int value;

        AoqRenderMode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * AoqVideoCodecConfig defaults to Disabled; AoqVideoObserverConfig uses its own mirrorApplied
     * flag instead of this enum.
     */
    public enum AoqVideoMirrorMode {
        AoqVideoMirrorModeDisabled(0),
        AoqVideoMirrorModeEnabled(1);

        private final int value;

        AoqVideoMirrorMode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public enum AoqVideoOrientationMode {
        AoqVideoOrientationModeAdaptive(0);

        private final int value;

        AoqVideoOrientationMode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public enum AoqVideoPixelFormat {
        AoqVideoPixelFormatTextureOES(0);

        private final int value;

        AoqVideoPixelFormat(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Point in the video pipeline a video frame observer taps.
     */
    public enum AoqVideoSource {
        AoqVideoSourceCaptured(0);

        private final int value;

        AoqVideoSource(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public enum AoqVideoObserverAlignment {
        AoqVideoObserverAlignmentDefault(0);

        private final int value;

        AoqVideoObserverAlignment(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public enum AoqVideoObserverMode {
        AoqVideoObserverModeReadOnly(0);

        private final int value;

        AoqVideoObserverMode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * States reported through {@link AoqClientListener#onScreenCaptureStateChanged}.
     */
    public enum AoqScreenCaptureStateCode {
        AoqScreenCaptureStarting(0),
        AoqScreenCaptureStarted(1),
        AoqScreenCaptureStopping(2),
        AoqScreenCaptureStopped(3),
        AoqScreenCaptureFail(4);

        private final int value;

        AoqScreenCaptureStateCode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    // ==================== Configs and data ====================

    public static class AoqCreateConfig {
        /**
         * Unset fields keep Java defaults: null for workDir and extras, false for the flags, and 0
         * for maxEncodedVideoFrameBytes.
         */
        public String workDir;
        public String extras;
        public boolean enableDumpAudio;
        public boolean isBTScoMode;
        public boolean pauseByOtherAppCall;
        public int maxEncodedVideoFrameBytes;
        public boolean enableDropOversizedVideoFrame;
    }

    /**
     * One relay address with two ports; several of them go in AoqConnectConfig.relayEndpoints.
     */
    public static class AoqRelayEndpoint {
        public String endpoint;
        public int port;
        public int tcpPort;
        /**
         * A negative value means "not set": the endpoint's position in the list is used.
         */
        public int routeIndex = -1;
    }

    public static class AoqTrackParam {
        public AoqTrackType trackType;
        /**
         * Null is sent as segment mode.
         */
        public AoqTrackMode trackMode;
    }

    /**
     * Filled by the caller and handed to connect; publishTracks and subscribeTracks are separate
     * AoqTrackParam lists, so the publish and subscribe sides are listed per track type
     * independently.
     */
    public static class AoqConnectConfig {
        public String token;
        public String sid;
        public String certFingerprint;
        public String workspaceIdHash;
        public List<AoqRelayEndpoint> relayEndpoints;
        public List<AoqTrackParam> publishTracks;
        public List<AoqTrackParam> subscribeTracks;
    }

    public static class AoqAudioCaptureConfig {
        public boolean isExternal;
        public boolean isVoipMode;
        public int channel;
    }

    public static class AoqAudioPlaybackConfig {
        public boolean isDefaultSpeaker;
        public boolean isExternal;
        public boolean isVoipMode;
        public int channel;
    }

    /**
     * One holder serves both setAudioEncoderConfig and setAudioDecoderConfig, and names the track
     * it concerns in trackType.
     */
    public static class AoqAudioCodecConfig {
        public AoqTrackType trackType;
        public AoqEncoderType codecType;
        public int sampleRate;
        public int channel;
        public int bitrate;
    }

    public static class AoqAudioFileMixConfig {
        public String fileName;
        public int cycles;
        public long startPosMs;
        public int publishVolume;
        public int playoutVolume;
    }

    /**
     * Passed to addAudioExternalStream; its playoutVolume and publishVolume correspond to the two
     * AoqAudioStreamDirection values used by the stream volume calls.
     */
    public static class AoqAudioExternalStreamConfig {
        public AoqTrackType trackType;
        public AoqEncoderType codecType;
        public int channels;
        public int sampleRate;
        public int playoutVolume;
        public int publishVolume;
        public int maxBufferDuration;
        public boolean enable3A;
    }

    /**
     * PCM audio: dataSize bytes of dataPtr hold numOfSamples samples per channel.
     */
    public static class AoqAudioFrameData {
        /**
         * For 16-bit stereo at samplesPerSec 48000, a 10 ms frame has numOfSamples 480,
         * bytesPerSample 2 and numOfChannels 2, so dataSize is 480 × 2 × 2 = 1920 bytes.
         */
        public byte[] dataPtr;
        public int dataSize;
        public int numOfSamples;
        public int bytesPerSample;
        public int numOfChannels;
        public int samplesPerSec;
        public int pushSequence;
        public long timeStamp;
    }

    public static class AoqAudioObserverConfig {
        public int sampleRate;
        public int channels;
        public AoqAudioObserverMode mode = AoqAudioObserverMode.AoqAudioObserverModeReadOnly;
    }

    public static class AoqAudioVolumeIndicationConfig {
        public boolean reportSpeech;
        public int sensitivity;
        public int interval;
        public int smooth;
    }

    public static class AoqVideoCaptureConfig {
        public int width;
        public int height;
        public int fps;
        public boolean isExternal;
        public AoqCameraDirection cameraDirection = AoqCameraDirection.AoqCameraDirectionFront;
    }

    /**
     * A null view unbinds the track. Otherwise the view must be a SurfaceView or TextureView.
     */
    public static class AoqVideoCanvas {
        /**
         * AoqRenderViewAdapter.attach follows only these two view types; for any other view its
         * surface stays null and its size 0.
         */
        public View view;
        public AoqRenderMode renderMode;
    }

    /**
     * Serves both setVideoEncoderConfig and setVideoDecoderConfig; mirrorMode and orientationMode
     * start at Disabled and Adaptive, and the other fields start at Java defaults.
     */
    public static class AoqVideoCodecConfig {
        public AoqTrackType trackType;
        public AoqEncoderType codecType;
        public int width;
        public int height;
        public int fps;
        public int bitrate;
        public int minBitrate;
        public int keyframeInterval;
        public AoqVideoMirrorMode mirrorMode = AoqVideoMirrorMode.AoqVideoMirrorModeDisabled;
        public AoqVideoOrientationMode orientationMode = AoqVideoOrientationMode.AoqVideoOrientationModeAdaptive;
        public boolean isExternal;
    }

    /**
     * A raw frame fills data or the plane buffers; a texture frame fills textureId,
     * transformMatrix and eglContext.
     */
    public static class AoqVideoFrame {
        public AoqVideoPixelFormat format;
        public int width;
        public int height;
        public byte[] data;
        public byte[] dataY;
        public byte[] dataU;
        public byte[] dataV;
        public int strideY;
        public int strideU;
        public int strideV;
        public int textureId;
        public float[] transformMatrix;
        public EGLContext eglContext;
        public long timeStamp;
    }

    /**
     * Pushed through pushExternalVideoEncodedFrame; data holds the encoded bytes and codec uses
     * the same enum as the codec configs.
     */
    public static class AoqVideoEncodedFrame {
        public AoqEncoderType codec;
        public int width;
        public int height;
        public byte[] data;
        public long timeStamp;
    }

    /**
     * alignment and mode start at their only constants; trackType and format have no default and
     * stay null until set.
     */
    public static class AoqVideoObserverConfig {
        public AoqTrackType trackType;
        public AoqVideoPixelFormat format;
        public AoqVideoObserverAlignment alignment = AoqVideoObserverAlignment.AoqVideoObserverAlignmentDefault;
        public AoqVideoObserverMode mode = AoqVideoObserverMode.AoqVideoObserverModeReadOnly;
        public boolean mirrorApplied;
    }

    /**
     * Builds the notification of the foreground service that internal screen capture runs under.
     */
    public interface AoqNotificationFactory {
        Notification createNotification(Context context);
    }

    /**
     * External capture pushes its own frames. Internal capture records the screen: with a
     * mediaProjectionIntent (the result data of a granted projection request) it starts at once,
     * otherwise it asks the user first. Internal capture needs notificationFactory.
     */
    public static class AoqScreenCaptureConfig {
        public boolean isExternal;
        public Intent mediaProjectionIntent;
        public AoqNotificationFactory notificationFactory;
    }

    /**
     * Handed to AoqClientListener.onScreenCaptureStateChanged.
     */
    public static class AoqScreenCaptureState {
        public AoqScreenCaptureStateCode state;
        /**
         * 0, or the error code that ended the capture.
         */
        public int reason;
    }

    /**
     * The same holder goes out through sendDataMsg and comes in through
     * AoqClientListener.onDataMsg.
     */
    public static class AoqDataMsg {
        public byte[] data;
    }
}
