package org.webrtc.aoq.voiceengine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.webrtc.aoq.AlivcBusiness;
import org.webrtc.aoq.ContextUtils;
import org.webrtc.aoq.utils.AlivcLog;

/**
 * Routes the engine's audio (speaker, earpiece, wired headset, Bluetooth SCO), holds audio focus
 * and the audio mode, and reports device events to one listener.
 * <p>
 * Route choice: a selected speakerphone wins; otherwise a connected Bluetooth SCO link, then a
 * wired headset, then a selected earpiece, then the default device. On a device without telephony
 * the earpiece is replaced by the speakerphone.
 */
public class AliRtcAudioManager {
    private static final String TAG = "AliRtcAudioManager";

    /**
     * Sent with volume changes; the framework does not publish the name.
     */
    private static final String VOLUME_CHANGED_ACTION = "android.media.VOLUME_CHANGED_ACTION";

    /**
     * Speakerphone switches can block on some devices; with useASyncSetSpeaker they run here, one
     * after another.
     */
    private static Executor speakerExecutor;

    /**
     * The ordinal is the route type passed to onAudioRouteChanged, so the order must not change.
     */
    public enum AudioDevice {
        EARPIECE,
        WIRED_HEADSET,
        SPEAKER_PHONE,
        BLUETOOTH
    }

    public interface IAudioDeviceEventListener {
        /**
         * audioDeviceType is the ordinal of the new {@link AudioDevice}.
         */
        void onAudioRouteChanged(int audioDeviceType);

        /**
         * True when another app takes the audio focus away, false when it comes back.
         */
        void onAudioInterrupted(boolean bInterruptedEvent);

        /**
         * An AudioManager.AUDIOFOCUS_* value.
         */
        void onAudioFocusChanged(int audioFocusChanged);

        void onAudioModeChanged(int audioModeChanged);

        void onAudioVolumeChanged(int streamMusic, int streamVoiceCall);
    }

    private final Context context;
    private final AudioManager audioManager;
    private final AlivcBusiness alivcBusiness;
    private final boolean useASyncSetSpeaker;
    private final boolean delayBluetooth;
    private final boolean newFocus;
    private final int focusUsage;

    private volatile IAudioDeviceEventListener listener;

    private int targetAudioMode;
    private AudioDevice defaultDevice = AudioDevice.SPEAKER_PHONE;
    private AudioDevice selectedDevice;
    private AudioDevice currentDevice;

    private boolean monitoring;
    private boolean wiredHeadsetConnected;
    private boolean bluetoothScoWanted;
    private boolean bluetoothScoStarted;
    private boolean bluetoothScoConnected;

    private boolean stateSaved;
    private int savedAudioMode;
    private boolean savedSpeakerphoneOn;

    private AudioFocusRequest audioFocusRequest;
    private boolean focusRegistered;
    private boolean interrupted;

    private final AudioManager.OnAudioFocusChangeListener focusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            onFocusChange(focusChange);
        }
    };

    private final BroadcastReceiver deviceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onDeviceBroadcast(intent);
        }
    };

    private AudioManager.OnModeChangedListener modeChangedListener;

    /**
     * @param useASyncSetSpeaker switch the speakerphone off the calling thread
     * @param delayBluetooth     hold a Bluetooth SCO start until the monitor runs
     * @param newFocus           request focus with an AudioFocusRequest (Android O and later)
     * @param focusUsage         the AudioAttributes usage of that request
     */
    public AliRtcAudioManager(AlivcBusiness alivcBusiness, boolean useASyncSetSpeaker, boolean delayBluetooth,
                              boolean newFocus, int focusUsage) {
        this.context = ContextUtils.getApplicationContext();
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.alivcBusiness = alivcBusiness;
        this.useASyncSetSpeaker = useASyncSetSpeaker;
        this.delayBluetooth = delayBluetooth;
        this.newFocus = newFocus;
        this.focusUsage = focusUsage;
        // A call talks in communication mode; one-way playback stays in the normal mode.
        this.targetAudioMode = alivcBusiness == AlivcBusiness.AlivcBusinessRtc
                ? AudioManager.MODE_IN_COMMUNICATION : AudioManager.MODE_NORMAL;
        AlivcLog.i(TAG, "[audio]::AliRtcAudioManager ctor, business: " + alivcBusiness
                + ", asyncSpeaker: " + useASyncSetSpeaker + ", delayBluetooth: " + delayBluetooth
                + ", newFocus: " + newFocus + ", focusUsage: " + focusUsage);
    }

    /**
     * Null stops all events.
     */
    public void setAudioDeviceEventListener(IAudioDeviceEventListener listener) {
        this.listener = listener;
    }

    /**
     * The mode held while the monitor runs; applied at once when it already runs.
     */
    public synchronized void setTargetAudioMode(int mode) {
        AlivcLog.i(TAG, "[audio]::setTargetAudioMode " + mode + ", monitoring: " + monitoring);
        targetAudioMode = mode;
        if (monitoring) {
            audioManager.setMode(mode);
        }
    }

    /**
     * Requests transient audio focus. A second call while it is held does nothing.
     */
    public synchronized void registerAudioFocusChangeListener() {
        if (focusRegistered) {
            return;
        }
        int result;
        if (newFocus && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AudioAttributes attributes = new AudioAttributes.Builder()
                    .setUsage(focusUsage)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build();
            audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                    .setAudioAttributes(attributes)
                    .setOnAudioFocusChangeListener(focusChangeListener)
                    .build();
            result = audioManager.requestAudioFocus(audioFocusRequest);
        } else {
            int stream = alivcBusiness == AlivcBusiness.AlivcBusinessRtc
                    ? AudioManager.STREAM_VOICE_CALL : AudioManager.STREAM_MUSIC;
            result = audioManager.requestAudioFocus(focusChangeListener, stream, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        }
        focusRegistered = true;
        AlivcLog.i(TAG, "[audio]::requestAudioFocus result: " + result);
    }

    public synchronized void unRegisterAudioFocusChangeListener() {
        if (!focusRegistered) {
            return;
        }
        if (audioFocusRequest != null) {
            audioManager.abandonAudioFocusRequest(audioFocusRequest);
            audioFocusRequest = null;
        } else {
            audioManager.abandonAudioFocus(focusChangeListener);
        }
        focusRegistered = false;
        interrupted = false;
    }

    private void onFocusChange(int focusChange) {
        IAudioDeviceEventListener l = listener;
        AlivcLog.i(TAG, "[audio]::onAudioFocusChange " + focusChange);
        if (l != null) {
            l.onAudioFocusChanged(focusChange);
        }
        boolean lost = focusChange == AudioManager.AUDIOFOCUS_LOSS
                || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT;
        boolean gained = focusChange == AudioManager.AUDIOFOCUS_GAIN;
        synchronized (this) {
            if (lost == interrupted || (!lost && !gained)) {
                return;
            }
            interrupted = lost;
        }
        if (l != null) {
            l.onAudioInterrupted(lost);
        }
    }

    /**
     * The device used when nothing else is connected or selected. Applied at once when applyNow is
     * set, else at the next route change.
     */
    public synchronized void setDefaultAudioDevice(AudioDevice device, boolean applyNow) {
        AlivcLog.i(TAG, "[audio]::setDefaultAudioDevice " + device + ", applyNow: " + applyNow);
        defaultDevice = device;
        if (applyNow) {
            updateAudioRoute();
        }
    }

    /**
     * The user's choice: SPEAKER_PHONE overrides headsets, EARPIECE only the default device.
     */
    public synchronized void selectAudioDevice(AudioDevice device, boolean applyNow) {
        AlivcLog.i(TAG, "[audio]::selectAudioDevice " + device + ", applyNow: " + applyNow);
        selectedDevice = device;
        if (applyNow) {
            updateAudioRoute();
        }
    }

    /**
     * Starts or stops the Bluetooth SCO link. The route moves to Bluetooth once the link reports
     * connected.
     */
    public synchronized void enableBluetoothSCO(boolean enable) {
        bluetoothScoWanted = enable;
        if (!enable) {
            stopBluetoothSco();
            updateAudioRoute();
        } else if (monitoring || !delayBluetooth) {
            startBluetoothSco();
        }
    }

    private void startBluetoothSco() {
        if (bluetoothScoStarted) {
            return;
        }
        if (!audioManager.isBluetoothScoAvailableOffCall()) {
            AlivcLog.w(TAG, "[audio]::Bluetooth SCO is not available off call");
            return;
        }
        AlivcLog.i(TAG, "[audio]::startBluetoothSco");
        audioManager.startBluetoothSco();
        audioManager.setBluetoothScoOn(true);
        bluetoothScoStarted = true;
    }

    private void stopBluetoothSco() {
        if (!bluetoothScoStarted) {
            return;
        }
        AlivcLog.i(TAG, "[audio]::stopBluetoothSco");
        audioManager.setBluetoothScoOn(false);
        audioManager.stopBluetoothSco();
        bluetoothScoStarted = false;
        bluetoothScoConnected = false;
    }

    /**
     * Saves the mode and speakerphone state for restoreState(), applies the target mode and the
     * route, and starts watching headsets, Bluetooth SCO, volume and mode.
     */
    public synchronized void startMonitor() {
        if (monitoring) {
            return;
        }
        AlivcLog.i(TAG, "[audio]::startMonitor");
        if (!stateSaved) {
            savedAudioMode = audioManager.getMode();
            savedSpeakerphoneOn = audioManager.isSpeakerphoneOn();
            stateSaved = true;
        }
        audioManager.setMode(targetAudioMode);
        wiredHeadsetConnected = audioManager.isWiredHeadsetOn();
        monitoring = true;

        IntentFilter filter = new IntentFilter();
        filter.addAction(AudioManager.ACTION_HEADSET_PLUG);
        filter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
        filter.addAction(VOLUME_CHANGED_ACTION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(deviceReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(deviceReceiver, filter);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            modeChangedListener = new AudioManager.OnModeChangedListener() {
                @Override
                public void onModeChanged(int mode) {
                    IAudioDeviceEventListener l = listener;
                    if (l != null) {
                        l.onAudioModeChanged(mode);
                    }
                }
            };
            audioManager.addOnModeChangedListener(context.getMainExecutor(), modeChangedListener);
        }
        if (bluetoothScoWanted) {
            startBluetoothSco();
        }
        updateAudioRoute();
    }

    public synchronized void stopMonitor() {
        if (!monitoring) {
            return;
        }
        AlivcLog.i(TAG, "[audio]::stopMonitor");
        context.unregisterReceiver(deviceReceiver);
        if (modeChangedListener != null) {
            audioManager.removeOnModeChangedListener(modeChangedListener);
            modeChangedListener = null;
        }
        monitoring = false;
        currentDevice = null;
    }

    /**
     * Puts back the mode and speakerphone state saved by startMonitor() and stops a Bluetooth SCO
     * link started here. Does nothing when nothing was saved.
     */
    public synchronized void restoreState() {
        stopBluetoothSco();
        if (!stateSaved) {
            return;
        }
        AlivcLog.i(TAG, "[audio]::restoreState mode: " + savedAudioMode + ", speakerphone: " + savedSpeakerphoneOn);
        stateSaved = false;
        audioManager.setMode(savedAudioMode);
        setSpeakerphoneOn(savedSpeakerphoneOn);
    }

    private void onDeviceBroadcast(Intent intent) {
        String action = intent.getAction();
        if (AudioManager.ACTION_HEADSET_PLUG.equals(action)) {
            synchronized (this) {
                wiredHeadsetConnected = intent.getIntExtra("state", 0) == 1;
                AlivcLog.i(TAG, "[audio]::wired headset connected: " + wiredHeadsetConnected);
                updateAudioRoute();
            }
        } else if (AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED.equals(action)) {
            int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_DISCONNECTED);
            synchronized (this) {
                AlivcLog.i(TAG, "[audio]::Bluetooth SCO state: " + state);
                if (state == AudioManager.SCO_AUDIO_STATE_CONNECTED) {
                    bluetoothScoConnected = bluetoothScoStarted;
                } else if (state == AudioManager.SCO_AUDIO_STATE_DISCONNECTED) {
                    bluetoothScoConnected = false;
                }
                updateAudioRoute();
            }
        } else if (VOLUME_CHANGED_ACTION.equals(action)) {
            IAudioDeviceEventListener l = listener;
            if (l != null) {
                l.onAudioVolumeChanged(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC),
                        audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
            }
        }
    }

    private boolean hasEarpiece() {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    private void updateAudioRoute() {
        AudioDevice device;
        if (selectedDevice == AudioDevice.SPEAKER_PHONE) {
            device = AudioDevice.SPEAKER_PHONE;
        } else if (bluetoothScoConnected) {
            device = AudioDevice.BLUETOOTH;
        } else if (wiredHeadsetConnected) {
            device = AudioDevice.WIRED_HEADSET;
        } else if (selectedDevice == AudioDevice.EARPIECE) {
            device = AudioDevice.EARPIECE;
        } else {
            device = defaultDevice;
        }
        if (device == AudioDevice.EARPIECE && !hasEarpiece()) {
            device = AudioDevice.SPEAKER_PHONE;
        }
        setSpeakerphoneOn(device == AudioDevice.SPEAKER_PHONE);
        if (device == currentDevice) {
            return;
        }
        AlivcLog.i(TAG, "[audio]::audio route " + currentDevice + " -> " + device);
        currentDevice = device;
        IAudioDeviceEventListener l = listener;
        if (l != null) {
            l.onAudioRouteChanged(device.ordinal());
        }
    }

    private void setSpeakerphoneOn(final boolean on) {
        if (!useASyncSetSpeaker) {
            audioManager.setSpeakerphoneOn(on);
            return;
        }
        synchronized (AliRtcAudioManager.class) {
            if (speakerExecutor == null) {
                speakerExecutor = Executors.newSingleThreadExecutor(r -> {
                    Thread thread = new Thread(r, "AliRtcSpeaker");
                    thread.setDaemon(true);
                    return thread;
                });
            }
        }
        speakerExecutor.execute(() -> audioManager.setSpeakerphoneOn(on));
    }
}
