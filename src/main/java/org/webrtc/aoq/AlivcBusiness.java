package org.webrtc.aoq;

/**
 * The kind of business an engine serves. Native code passes the ordinal, so the order of the
 * constants must not change.
 */
public enum AlivcBusiness {
    /**
     * Two-way real-time voice, played as a call.
     */
    AlivcBusinessRtc,
    /**
     * One-way playback, played as media.
     */
    AlivcBusinessLive
}
