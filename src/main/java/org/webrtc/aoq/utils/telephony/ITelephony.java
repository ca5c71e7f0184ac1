package org.webrtc.aoq.utils.telephony;

import android.content.Context;

/**
 * A source of call-state changes.
 */
public interface ITelephony {
    /**
     * Starts passing call states to the listener.
     */
    void register(Context context, TelephonyListener telephonyListener);

    /**
     * Stops passing call states and drops the listener.
     */
    void unregister();
}
