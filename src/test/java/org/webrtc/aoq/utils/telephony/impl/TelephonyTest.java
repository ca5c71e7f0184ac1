/*
 * Drives both ITelephony implementations through a simulated call on the shadow TelephonyManager
 * and records which call-state callbacks reach the listener. TelephonyCallbackImpl passes states
 * on only once READ_PHONE_STATE is granted. TelephonyPhoneStateImpl passes them on when it is
 * built while SDK_INT reads Android R, and stays silent at the test's default SDK level.
 */
package org.webrtc.aoq.utils.telephony.impl;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Build;
import android.os.Looper;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.util.ReflectionHelpers;
import org.webrtc.aoq.utils.telephony.ITelephony;
import org.webrtc.aoq.utils.telephony.TelephonyListener;

@RunWith(RobolectricTestRunner.class)
public class TelephonyTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The shadow lets the test set the call state directly; each change is offered to whatever
     * listener is registered at that moment.
     */
    private final ShadowTelephonyManager phone = shadowOf(app.getSystemService(TelephonyManager.class));
    private final List<String> states = new ArrayList<>();
    /**
     * Each callback appends its own label, so the list keeps the order in which states arrived.
     */
    private final TelephonyListener listener = new TelephonyListener() {
        public void onCallStateIdle() { states.add("idle"); }
        public void onCallStateRinging() { states.add("ringing"); }
        public void onCallStateOffHook() { states.add("offhook"); }
    };

    /** Registers, rings, answers, hangs up, unregisters, rings again. */
    private List<String> call(ITelephony telephony) {
        // The shared list is cleared so that each result holds a single run, and a copy is
        // returned so that later runs cannot change it.
        states.clear();
        telephony.register(app, listener);
        phone.setCallState(TelephonyManager.CALL_STATE_RINGING);
        phone.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
        // Callbacks are queued on the main looper. Idling it here delivers them while still
        // registered, so the states set after unregister can only show up if the listener was not
        // removed.
        shadowOf(Looper.getMainLooper()).idle();
        telephony.unregister();
        phone.setCallState(TelephonyManager.CALL_STATE_RINGING);
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
        shadowOf(Looper.getMainLooper()).idle();
        return new ArrayList<>(states);
    }

    @Test
    public void callbackImplPassesCallStatesWithPermission() {
        // With the permission, the leading "idle" is the state reported when registering, before
        // the three changes.
        assertEquals(List.of(), call(new TelephonyCallbackImpl()));
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        assertEquals(List.of("idle", "ringing", "offhook", "idle"), call(new TelephonyCallbackImpl()));
    }

    @Test
    public void phoneStateImplListensBeforeAndroidSOnly() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        assertEquals(List.of(), call(new TelephonyPhoneStateImpl()));
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is changed only around the constructor and restored at once. The instance
        // therefore keeps the behaviour it chose when built, while the rest of the test runs at
        // the original level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.R);
        TelephonyPhoneStateImpl older = new TelephonyPhoneStateImpl();
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        assertEquals(List.of("idle", "ringing", "offhook", "idle"), call(older));
        // The listener is gone after unregister, so the same instance stays silent.
        assertEquals(List.of(), call(older));
    }
}
