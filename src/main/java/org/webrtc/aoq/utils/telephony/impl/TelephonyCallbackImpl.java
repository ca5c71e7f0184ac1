/*
 * Forwards system call-state changes to a TelephonyListener through the callback-object telephony
 * API. register stores the context and listener, then registers this object on the
 * TelephonyManager. unregister removes it and then clears both fields. Each onCallStateChanged
 * becomes one of three listener calls. Registration needs READ_PHONE_STATE; without it, or with no
 * context, register and unregister change nothing.
 */
package org.webrtc.aoq.utils.telephony.impl;

import android.Manifest;
import android.content.Context;
import android.telephony.TelephonyCallback;
import android.telephony.TelephonyManager;
import android.util.Log;

import org.webrtc.aoq.utils.PermissionUtil;
import org.webrtc.aoq.utils.telephony.ITelephony;
import org.webrtc.aoq.utils.telephony.TelephonyListener;

public class TelephonyCallbackImpl
        extends TelephonyCallback
        implements
        ITelephony,
        TelephonyCallback.CallStateListener {
    private static final String TAG = "TelephonyCallbackImpl";

    private Context mContext = null;
    private TelephonyListener mTelephonyListener = null;

    @Override
    public void register(Context context, TelephonyListener telephonyListener) {
        // Both fields are set before registering because registerTelephonyWithFlag reads mContext,
        // and callbacks may start arriving as soon as registration succeeds.
        mContext = context;
        mTelephonyListener = telephonyListener;
        registerTelephonyWithFlag(true);
    }

    @Override
    public void unregister() {
        // Unregistering runs while mContext is still set; clearing the fields first would make the
        // helper return early and leave the callback registered.
        registerTelephonyWithFlag(false);
        mContext = null;
        mTelephonyListener = null;
    }

    /**
     * flag true registers and false unregisters; every early return leaves the registration as it
     * was, and only the missing-permission case logs.
     */
    private void registerTelephonyWithFlag(boolean flag) {
        if (mContext == null) return;
        if (!PermissionUtil.hasPermission(mContext, Manifest.permission.READ_PHONE_STATE)) {
            Log.e(TAG, "lack of READ_PHONE_STATE permission");
            return;
        }
        TelephonyManager tm = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) return;
        if (flag) {
            // With the main executor, call-state callbacks run on the application's main thread.
            tm.registerTelephonyCallback(mContext.getMainExecutor(), this);
        } else {
            tm.unregisterTelephonyCallback(this);
        }
    }

    @Override
    public void onCallStateChanged(int state) {
        callbackWithState(state);
    }

    private void callbackWithState(int state) {
        // Callbacks that arrive after unregister find a null listener and are dropped; state
        // values other than the three constants are ignored.
        if (mTelephonyListener == null) return;
        switch (state) {
            case TelephonyManager.CALL_STATE_IDLE:
                mTelephonyListener.onCallStateIdle();
                break;
            case TelephonyManager.CALL_STATE_RINGING:
                mTelephonyListener.onCallStateRinging();
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                mTelephonyListener.onCallStateOffHook();
                break;
        }
    }

}
