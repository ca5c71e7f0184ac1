package com.alibaba.aoq.clientsdk.screenshare;

/**
 * State machine of the screen capture, one attempt at a time. Each start opens a new generation;
 * callbacks of an attempt carry its generation, and {@link #accepts} tells whether that attempt
 * is still live (starting or started), so results of finished or replaced attempts are dropped.
 * Called only on the manager's control thread.
 *
 * <p>STARTING, then STARTED once the capture runs and the native input confirmed its start.
 * finish() reports STOPPING, stops the native input and releases the capture; the attempt ends
 * with STOPPED, or FAILED with the first error code, once the native input confirmed its stop
 * (at once when no input was started or the stop could not be submitted).
 */
final class AoqScreenCaptureSession {

    enum State { STARTING, STARTED, STOPPING, STOPPED, FAILED }

    interface Delegate {
        /**
         * Submits the native input start; its outcome comes back through inputResult(true, ...).
         */
        int startInput();

        /**
         * Submits the native input stop; its outcome comes back through inputResult(false, ...).
         */
        int stopInput();

        /**
         * Releases projection, service and bindings of the attempt.
         */
        int releaseCapture();

        void onState(State state, int errorCode);
    }

    private final Delegate delegate;
    private long generation;
    private State state = State.STOPPED;
    private boolean inputSubmitted;
    private int finishError;
    private int releaseResult;

    AoqScreenCaptureSession(Delegate delegate) {
        this.delegate = delegate;
    }

    void start() {
        generation++;
        inputSubmitted = false;
        finishError = 0;
        releaseResult = 0;
        setState(State.STARTING, 0);
    }

    long generation() {
        return generation;
    }

    boolean accepts(long generation) {
        return generation == this.generation
                && (state == State.STARTING || state == State.STARTED);
    }

    /**
     * The capture of this attempt runs: starts the native input.
     */
    void started(long generation) {
        if (!accepts(generation) || inputSubmitted) {
            return;
        }
        int result = delegate.startInput();
        if (result != 0) {
            finish(generation, result);
            return;
        }
        inputSubmitted = true;
    }

    void inputResult(boolean start, int result) {
        if (start) {
            // A start result after a stop was requested is superseded by the stop result.
            if (state != State.STARTING || !inputSubmitted) {
                return;
            }
            if (result == 0) {
                setState(State.STARTED, 0);
            } else {
                finish(generation, result);
            }
        } else if (state == State.STOPPING) {
            complete(result);
        }
    }

    void finish(long generation, int errorCode) {
        if (!accepts(generation)) {
            return;
        }
        finishError = errorCode;
        setState(State.STOPPING, errorCode);
        int stopResult = inputSubmitted ? delegate.stopInput() : 0;
        // Released at once, so nothing is left running even if the stop result never arrives.
        releaseResult = delegate.releaseCapture();
        if (!inputSubmitted || stopResult != 0) {
            complete(stopResult);
        }
    }

    /**
     * Starting, started or stopping.
     */
    boolean isActive() {
        return state == State.STARTING || state == State.STARTED || state == State.STOPPING;
    }

    boolean isStarted() {
        return state == State.STARTED;
    }

    private void complete(int stopResult) {
        int code = finishError != 0 ? finishError : stopResult != 0 ? stopResult : releaseResult;
        setState(code == 0 ? State.STOPPED : State.FAILED, code);
    }

    private void setState(State newState, int errorCode) {
        state = newState;
        delegate.onState(newState, errorCode);
    }
}
