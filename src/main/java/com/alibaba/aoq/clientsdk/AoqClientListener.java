package com.alibaba.aoq.clientsdk;

/**
 * Engine events. They arrive on engine threads, so implementations hand work to their own thread.
 */
public interface AoqClientListener {

    void onConnectionStatusChange(AoqClientEngine.AoqConnectionStatus status);

    void onError(int code, String message);

    /**
     * A message received on the data track.
     */
    void onDataMsg(AoqClientEngine.AoqDataMsg msg);

    /**
     * Screen capture state changes, delivered on the main thread.
     */
    default void onScreenCaptureStateChanged(AoqClientEngine.AoqScreenCaptureState state) {
    }

    /**
     * Receives the audio of the sources enabled with enableAudioFrameObserver.
     */
    interface AoqAudioFrameListener {
        void onProcessCapturedAudioFrame(AoqClientEngine.AoqAudioFrameData frame);

        void onPlaybackAudioFrame(AoqClientEngine.AoqAudioFrameData frame);
    }

    /**
     * Handed to the engine with setVideoFrameObserver; the native side calls it back for the
     * sources enabled with enableVideoFrameObserver.
     */
    interface AoqVideoFrameListener {
    }
}
