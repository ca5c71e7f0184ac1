/*
 * Forwards call-state changes to a TelephonyListener through the older PhoneStateListener API. The
 * constructor builds an anonymous PhoneStateListener only below Android S. On S and later the
 * listener stays null, registerTelephonyWithFlag returns at once, and nothing is delivered.
 * Registration with LISTEN_CALL_STATE sends each state change to callbackWithState, which maps it
 * onto one of three listener methods.
 */
package org.webrtc.aoq.utils.telephony.impl;

import android.Manifest;
import android.content.Context;
import android.os.Build;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import org.webrtc.aoq.utils.PermissionUtil;
import org.webrtc.aoq.utils.telephony.ITelephony;
import org.webrtc.aoq.utils.telephony.TelephonyListener;

public class TelephonyPhoneStateImpl
        implements
        ITelephony {
    private static final String TAG = "TelephonyPhoneStateImpl";

    private Context mContext = null;
    private TelephonyListener mTelephonyListener = null;
    private PhoneStateListener mPhoneStateListener;

    public TelephonyPhoneStateImpl() {
        PhoneStateListener phoneStateListener = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            phoneStateListener = null;
        } else {
            phoneStateListener = new PhoneStateListener() {
                @Override
                public void onCallStateChanged(int state, String incomingNumber) {
                    // The incoming number is ignored; only the state integer is forwarded.
                    callbackWithState(state);
                }
            };
        }
        mPhoneStateListener = phoneStateListener;
    }

    @Override
    public void register(Context context, TelephonyListener telephonyListener) {
        mContext = context;
        mTelephonyListener = telephonyListener;
        registerTelephonyWithFlag(true);
    }

    @Override
    public void unregister() {
        // Runs while mContext is still set, because the helper returns early on a null context.
        registerTelephonyWithFlag(false);
        mContext = null;
        mTelephonyListener = null;
    }

    private void registerTelephonyWithFlag(boolean flag) {
        if (mContext == null) return;
        // The listener is null on Android S and later and after any unregister, so in either case
        // both register and unregister do nothing.
        if (mPhoneStateListener == null) return;
        if (!PermissionUtil.hasPermission(mContext, Manifest.permission.READ_PHONE_STATE)) {
            Log.e(TAG, "lack of READ_PHONE_STATE permission");
            return;
        }
        TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) return;
        if (flag) {
            tm.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        } else {
            tm.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
            // The listener is only created in the constructor, so once it is dropped this instance
            // can never be registered again; a new instance is needed.
            mPhoneStateListener = null;
        }
    }

    private void callbackWithState(int state) {
        // Events after unregister meet a null listener and are dropped; states other than idle,
        // ringing and off-hook are ignored.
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
