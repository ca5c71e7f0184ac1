package org.webrtc.aoq.utils.telephony;

/**
 * Receives the call states an {@link ITelephony} reports.
 */
public interface TelephonyListener {
    void onCallStateIdle();

    void onCallStateRinging();

    void onCallStateOffHook();
}
