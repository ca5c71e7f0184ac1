/*
 * Tests WebRtcAudioManager under Robolectric with its native methods shadowed so that each call is
 * logged as a string, and the assertions compare the sequence of values handed to native code.
 * Non-public methods are called by reflection the way native code calls them. Broadcasts simulate
 * headset, SCO and volume events, and the main looper is idled after each step so that posted work
 * and receivers run before anything is checked. A stub earback implementation is placed in the
 * HardwareEarbackManager singleton before each test and removed afterwards.
 */
package org.webrtc.aoq.voiceengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.os.Looper;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.util.ReflectionHelpers;
import org.webrtc.aoq.ContextUtils;
import org.webrtc.aoq.voiceengine.audio.HardwareEarbackManager;
import org.webrtc.aoq.voiceengine.audio.IHardwareEarback;

/**
 * The native shadow applies to every test in the class; recordBufferFallbacks adds the min-buffer
 * shadow on top of it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebRtcAudioManagerTest.ShadowNatives.class)
public class WebRtcAudioManagerTest {
    /** Records what the manager hands to native code. */
    @Implements(WebRtcAudioManager.class)
    public static class ShadowNatives {
        /**
         * Static and shared by all tests, so setUp clears it; the trailing handle argument of each
         * native method is not recorded.
         */
        static final List<String> calls = new ArrayList<>();
        @Implementation protected void nativeCacheAudioRecordParameters(int rate, int ch, int size, long h) { calls.add("record " + rate + " " + ch + " " + size); }
        @Implementation protected void nativeCacheAudioPlayoutParameters(int rate, int ch, int size, long h) { calls.add("playout " + rate + " " + ch + " " + size); }
        @Implementation protected void nativeOnAudioRouteChanged(int type, long h) { calls.add("route " + type); }
        @Implementation protected void nativeOnAudioFocusChanged(int focus, long h) { calls.add("focus " + focus); }
        @Implementation protected void nativeOnAudioInterrupted(boolean on, long h) { calls.add("interrupted " + on); }
        @Implementation protected void nativeOnAudioModeChanged(int mode, long h) { calls.add("mode " + mode); }
        @Implementation protected void nativeOnAudioVolumeChanged(int music, int voice, long h) { calls.add("volume " + music + " " + voice); }
    }

    /** AudioRecord minimum buffer sizes per sample rate; rates not listed fail with ERROR_BAD_VALUE. */
    @Implements(AudioRecord.class)
    public static class ShadowMinBuffer {
        static final Map<Integer, Integer> sizes = new HashMap<>();
        /**
         * An unlisted rate returns -2, so clearing the map makes every rate fail.
         */
        @Implementation protected static int getMinBufferSize(int rate, int channelConfig, int format) { return sizes.getOrDefault(rate, -2); }
    }

    private Application app;
    private AudioManager audio;
    private final List<String> earback = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ContextUtils.initialize(app);
        audio = (AudioManager) app.getSystemService(AudioManager.class);
        // The package manager is made to report telephony before any manager is created.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        ShadowNatives.calls.clear();
        // The stub logs init, enable and destroy into the test's list, reports support, and
        // returns 0 from the setters so that earback calls never fail.
        setEarback(new IHardwareEarback() {
            public void init() { earback.add("init"); }
            public boolean isHardwareEarbackSupported() { return true; }
            public int enableEarbackFeature(boolean enable) { earback.add("enable " + enable); return 0; }
            public int setHardwareEarbackVolume(int volume) { return 0; }
            public void destroy() { earback.add("destroy"); }
        });
    }

    @After
    public void tearDown() {
        // The UI callback switch is static, so a test that turns it off would otherwise silence
        // later tests.
        WebRtcAudioManager.mUiCallbackEnable = true;
        setEarback(null);
    }

    private void setEarback(IHardwareEarback earback) {
        // The singleton outlives each test, so its implementation field is swapped directly rather
        // than built per test.
        ReflectionHelpers.setField(HardwareEarbackManager.getInstance(app), "mHardwareEarback", earback);
    }

    /** Calls a method the way native code does, whatever its visibility. */
    private static Object call(Object target, String name, Object... args) throws Exception {
        // The first declared method with a matching name and argument count is invoked; the
        // arguments are passed boxed and unboxed by invoke. An overload with the same count would
        // make the choice depend on reflection order.
        for (Method m : target.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private WebRtcAudioManager create(boolean newFocus) {
        // The looper is idled right after construction so that anything the constructor posts to
        // the main thread has run before the test acts.
        WebRtcAudioManager m = new WebRtcAudioManager(7, 0, false, false, newFocus, AudioAttributes.USAGE_VOICE_COMMUNICATION);
        idle();
        return m;
    }

    private void headset(int state) {
        // The state extra is 1 for plugged and 0 for unplugged; idling delivers the broadcast to
        // any registered receiver.
        app.sendBroadcast(new Intent(AudioManager.ACTION_HEADSET_PLUG).putExtra("state", state));
        idle();
    }

    @Test
    public void parametersVolumeAndFocus() throws Exception {
        WebRtcAudioManager m = create(true);
        assertEquals(true, call(m, "init"));
        // The record and playout queries push their results to native code instead of returning
        // them, which is why only the shadow log is checked.
        call(m, "updateAudioParameters", false, false);
        call(m, "getAudioRecordParameters", true, 1, 48000);
        call(m, "getAudioPlayoutParameters", false, 1);
        // 256 frames at the 16 kHz default are 16 ms, above the 10 ms floor.
        assertEquals(List.of("record 48000 1 12000", "playout 16000 1 256"), ShadowNatives.calls);

        // Music starts at 2, below the new threshold of 5, and the manager raises the stream; the
        // test expects the level to become 7.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 2, 0);
        m.setMinVolumeThreshold(5);
        idle();
        assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        ShadowNatives.calls.clear();
        // The call to native code for the focus request is cleared first, so that the log below
        // holds only the focus changes.
        m.RequestAudioFocus();
        idle();
        ShadowAudioManager.AudioFocusRequest request = shadowOf(audio).getLastAudioFocusRequest();
        assertEquals(AudioAttributes.USAGE_VOICE_COMMUNICATION, request.audioFocusRequest.getAudioAttributes().getUsage());
        AudioManager.OnAudioFocusChangeListener focus = request.audioFocusRequest.getOnAudioFocusChangeListener();
        // Native code receives the raw focus constants, -2 for transient loss and 1 for gain, and
        // each is followed by an interruption flag that is true on loss and false on regaining
        // focus.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(List.of("focus -2", "interrupted true", "focus 1", "interrupted false"), ShadowNatives.calls);
        m.AbandonAudioFocus();
        idle();
        // Abandoning hands back the same request object that was used to gain focus.
        assertEquals(request.audioFocusRequest, shadowOf(audio).getLastAbandonedAudioFocusRequest());
    }

    @Test
    public void routesAndDeviceEvents() throws Exception {
        audio.setMode(AudioManager.MODE_NORMAL);
        audio.setSpeakerphoneOn(false);
        WebRtcAudioManager m = create(false);
        call(m, "init");
        // With the speaker as the default route, starting the router turns the speakerphone on and
        // switches the mode to in-communication.
        call(m, "setDefaultAudioRouteToSpeakerphone", true);
        call(m, "startAudioRouter");
        idle();
        assertTrue(audio.isSpeakerphoneOn());
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        call(m, "enableSpeakerphone", false);
        idle();
        headset(1);
        shadowOf(audio).setIsBluetoothScoAvailableOffCall(true);
        // SCO is reported available off-call so that enabling it is allowed; the connected-state
        // broadcast then completes the switch to Bluetooth.
        call(m, "enableBluetoothSCOMode", true);
        app.sendBroadcast(new Intent(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)
                .putExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_CONNECTED));
        idle();
        assertTrue(audio.isBluetoothScoOn());
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 9, 0);
        audio.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 5, 0);
        // The volume broadcast makes the manager read both streams and report music first, then
        // voice call.
        app.sendBroadcast(new Intent("android.media.VOLUME_CHANGED_ACTION"));
        m.setAudioMode(AudioManager.MODE_NORMAL);
        idle();
        // speaker, earpiece, wired headset, Bluetooth; then volume and mode.
        assertEquals(List.of("route 2", "route 0", "route 1", "route 3", "volume 9 5", "mode 0"), ShadowNatives.calls);

        audio.setMode(AudioManager.MODE_IN_COMMUNICATION);
        // Dispose puts the mode back to normal and turns SCO and the speaker off, even though the
        // test switched to in-communication just before.
        call(m, "dispose");
        idle();
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        assertTrue(!audio.isBluetoothScoOn() && !audio.isSpeakerphoneOn());
        ShadowNatives.calls.clear();
        headset(0);
        // After dispose the headset receiver no longer reaches native code.
        assertEquals(List.of(), ShadowNatives.calls);
    }

    @Test
    @Config(shadows = ShadowMinBuffer.class)
    public void recordBufferFallbacks() throws Exception {
        WebRtcAudioManager m = create(false);
        // Only 8 kHz answers: the preferred and native rates fail, so the rates are probed.
        ShadowMinBuffer.sizes.put(8000, 640);
        call(m, "getAudioRecordParameters", false, 1, 44100);
        ShadowMinBuffer.sizes.clear();
        // Nothing answers: mono gives -1 frames and stereo 0, each replaced by the default.
        call(m, "getAudioRecordParameters", false, 1, 0);
        call(m, "getAudioRecordParameters", false, 2, 0);
        assertEquals(List.of("record 8000 1 320", "record 16000 1 4096", "record 16000 2 4096"), ShadowNatives.calls);
    }

    @Test
    public void eventsPassOnlyBetweenInitAndDisposeWhileEnabled() throws Exception {
        WebRtcAudioManager m = create(false);
        call(m, "startAudioRouter");
        idle();
        // This plug happens after the router is started but before init, and it is not logged.
        headset(1);
        call(m, "init");
        WebRtcAudioManager.mUiCallbackEnable = false;
        // With the switch off, the unplug is dropped even after init.
        headset(0);
        WebRtcAudioManager.mUiCallbackEnable = true;
        // Only this plug, made after init with the switch on, reaches native code as route 1.
        headset(1);
        assertEquals(List.of("route 1"), ShadowNatives.calls);
    }

    @Test
    public void earbackReappliedAfterRouteOne() throws Exception {
        WebRtcAudioManager m = create(false);
        call(m, "init");
        call(m, "startAudioRouter");
        idle();
        headset(1);
        // The hardware earback is enabled while the wired headset is the route.
        call(m, "enableHardwareEarback", true);
        idle();
        call(m, "enableSpeakerphone", true);
        idle();
        call(m, "enableSpeakerphone", false);
        idle();
        // The vendor stub sees two enables and no disable: the explicit one, plus one more as the
        // route moves to the speaker and back to the headset.
        assertEquals(List.of("init", "enable true", "enable true"), earback);
    }
}
