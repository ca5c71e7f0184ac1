/*
 * Bridges a native audio manager, known only by a long handle, to Android's audio services. The
 * constructor looks up the system AudioManager, builds an AliRtcAudioManager and registers itself
 * as its device-event listener. Most routing, focus, Bluetooth and hardware-earback work is posted
 * to a main-looper Handler. Such methods return as soon as the work is queued, so a return of 0
 * only means it was scheduled. Query methods work out sample rates, frame counts and device
 * features and push them into native code through the nativeCache* calls. The listener callbacks
 * forward route, interruption, focus, mode and volume events to native code only while initialized
 * is true and the static mUiCallbackEnable is set; init and dispose switch initialized on and off.
 */
package org.webrtc.aoq.voiceengine;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import org.webrtc.aoq.AlivcBusiness;
import org.webrtc.aoq.ContextUtils;
import org.webrtc.aoq.utils.AlivcLog;
import org.webrtc.aoq.voiceengine.audio.HardwareEarbackManager;

public class WebRtcAudioManager implements AliRtcAudioManager.IAudioDeviceEventListener
{
    /**
     * Floor for the native playout buffer in getMinNativeOutputFramesPerBuffer; at 48000 Hz, 10 ms
     * is 480 frames.
     */
    private static final int MIN_NATIVE_OUTPUT_BUFFER_IN_MS = 10;

    private static final String TAG = "WebRtcAudioManager";

    /**
     * Opaque handle passed back as the last argument of every native call; this class only stores
     * and forwards it.
     */
    private final long nativeAudioManager;
    private final AudioManager audioManager;
    /**
     * Set by init and cleared by dispose. The listener callbacks drop events while it is false,
     * but the parameter getters only log a warning and carry on.
     */
    private boolean initialized = false;


    /**
     * Both buffer sizes are counted in frames, not bytes, as produced by the getMin*FrameSize and
     * *FramesPerBuffer helpers.
     */
    private int inputBufferSize;
    private int outputBufferSize;
    private int inputChannels;
    private int outputChannels;

    private final AliRtcAudioManager aliRtcAudioManager;

    private static final int BITS_PER_SAMPLE = 16;
    private static final int DEFAULT_FRAME_PER_BUFFER = 256;
    private static final int DEFAULT_MIN_BUFFER_SIZE = 4096;



    /**
     * Static, so one switch covers every instance; when false, each listener callback returns
     * before any native call.
     */
    public static boolean mUiCallbackEnable = true;

    // Native cache audio parameters
    private int sampleRate;
    /**
     * Filled by updateAudioParameters and handed to native code in a single
     * nativeCacheAudioFeatures call.
     */
    private boolean hardwareAEC;
    private boolean hardwareAGC;
    private boolean hardwareNS;
    private boolean lowLatencyOutput;
    private boolean lowLatencyInput;
    private boolean proAudio;

    /**
     * Written only inside runnables on the main thread. resetHardwareEarback's runnable and
     * onAudioRouteChanged read it to decide whether earback must be re-applied.
     */
    private boolean enableHardwareEarback = false;

    // set playback volume when maxvolume * threshhold
    private float min_volume_threshold = 0;

    private AlivcBusiness alivcBusiness;

    /**
     * Main-looper Handler; runnables posted to it run one at a time in posting order, so the
     * earback init queued by the constructor runs before any later earback task.
     */
    private Handler mHandler ;

    /**
     * Chooses whether enableBluetoothSCOMode runs on the calling thread (false) or is posted to
     * the main thread (true).
     */
    private boolean delayStartBluetooth = false;

    /**
     * Used only for the log line in init; an unrecognised mode keeps its number, for example
     * "MODE_UNKNOWN(5)".
     */
    private static String audioModeToString(int mode) {
        switch (mode) {
            case AudioManager.MODE_NORMAL:
                return "MODE_NORMAL";
            case AudioManager.MODE_RINGTONE:
                return "MODE_RINGTONE";
            case AudioManager.MODE_IN_CALL:
                return "MODE_IN_CALL";
            case AudioManager.MODE_IN_COMMUNICATION:
                return "MODE_IN_COMMUNICATION";
            default:
                return "MODE_UNKNOWN(" + mode + ")";
        }

    }



    /**
     * pAlivcBusiness is an index into AlivcBusiness.values(), so a value outside that range throws
     * ArrayIndexOutOfBoundsException before the AliRtcAudioManager is built.
     */
    WebRtcAudioManager(long nativeAudioManager,int pAlivcBusiness,
                       boolean useASyncSetSpeaker,
                       boolean delayBluetooth,
                       boolean newFocus,
                       int focusUsage)
    {
        AlivcLog.i(TAG,"[audio]::WebRtcAudioManager ctor" + WebRtcAudioUtils.getThreadInfo() +",alivcBusiness:"+pAlivcBusiness);
        this.delayStartBluetooth = delayBluetooth;
        this.nativeAudioManager = nativeAudioManager;
        this.audioManager = ((AudioManager) ContextUtils.getApplicationContext().getSystemService(Context.AUDIO_SERVICE));
        this.alivcBusiness = AlivcBusiness.values()[pAlivcBusiness];
        this.aliRtcAudioManager = new org.webrtc.aoq.voiceengine.AliRtcAudioManager(this.alivcBusiness,useASyncSetSpeaker, delayBluetooth,newFocus,focusUsage);
        // From here on, device events from aliRtcAudioManager arrive in the on* methods below;
        // dispose undoes this by setting the listener to null.
        this.aliRtcAudioManager.setAudioDeviceEventListener(this);
        this.mHandler = new Handler(Looper.getMainLooper());

        // Runs last, after the listener is in place; only the flag reset happens now, and the
        // manager init waits for the main thread.
        initHardwareEarback();
    }

    /**
     * Clears the flag on the calling thread and defers HardwareEarbackManager init to the main
     * thread; any exception there is logged, not rethrown.
     */
    private void initHardwareEarback(){
        enableHardwareEarback = false;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    HardwareEarbackManager.getInstance(ContextUtils.getApplicationContext()).init();
                } catch (Exception e) {
                    AlivcLog.e(TAG, "[audio]::init HardwareEarbackManager Init error: " + e.getMessage());
                }
            }
        });
    }

    /**
     * Unlike the other earback helpers, this asks HardwareEarbackManager directly on the calling
     * thread.
     */
    private boolean isHardwareEarbackSupported() {
        return HardwareEarbackManager.getInstance(ContextUtils.getApplicationContext()).isHardwareEarbackSupported();
    }

    /**
     * The flag and the manager both change inside the posted runnable, so 0 is returned before
     * either is applied. A failure is only logged, and the flag keeps the new value only if the
     * assignment ran before the exception.
     */
    private int enableHardwareEarback(boolean enable) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    enableHardwareEarback = enable;
                    HardwareEarbackManager.getInstance(ContextUtils.getApplicationContext()).enableHardwareEarback(enable);

                } catch (Exception e) {
                    AlivcLog.e(TAG, "[audio]::init HardwareEarbackManager enableHardwareEarback error: " + e.getMessage());
                }
            }
        });

        return 0;

    }

    /**
     * Posted like the other earback calls; the 0 result says nothing about whether the volume was
     * accepted.
     */
    private int setHardwareEarbackVolume(int volume) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    HardwareEarbackManager.getInstance(ContextUtils.getApplicationContext()).setHardwareEarbackVolume(volume);
                } catch (Exception e) {
                    AlivcLog.e(TAG, "[audio]::init HardwareEarbackManager setHardwareEarbackVolume error: " + e.getMessage());
                }
            }
        });
        return 0;

    }

    /**
     * Re-applies earback by switching it off and then on, but only if the flag says it is on;
     * otherwise the runnable does nothing.
     */
    private int resetHardwareEarback() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (enableHardwareEarback) {
                        HardwareEarbackManager.getInstance(ContextUtils.getApplicationContext()).enableHardwareEarback(false);
                        HardwareEarbackManager.getInstance(ContextUtils.getApplicationContext()).enableHardwareEarback(true);
                    }

                } catch (Exception e) {
                    AlivcLog.e(TAG, "[audio]::init HardwareEarbackManager resetHardwareEarback error: " + e.getMessage());
                }
            }
        });
        return 0;
    }

    /**
     * Posted behind any earback tasks already queued, so earlier enable or volume changes run
     * before destroy.
     */
    private void destroyHardwareEarback(){
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    HardwareEarbackManager.getInstance(ContextUtils.getApplicationContext()).destroy();
                } catch (Exception e) {
                    AlivcLog.e(TAG, "init HardwareEarbackManager Destroy error: " + e.getMessage());
                }
            }
        });
    }

    /**
     * value is in tenths of the maximum stream volume; the work runs later on the main thread, so
     * the "end" log line can appear before it is done.
     */
    public void setMinVolumeThreshold(final int value) {
        AlivcLog.i(TAG, "[audio]::setMinVolumeThreshold start, value " + value);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    InternalSetMinVolumeThreshold(value);
                } catch (Exception e) {
                    AlivcLog.e(TAG, "[audio]::setMinVolumeThreshold error: " + e.getMessage());
                }

            }
        });
        AlivcLog.i(TAG, "[audio]::setMinVolumeThreshold end");
    }

    private void InternalSetMinVolumeThreshold(int value) {
        AlivcLog.i(TAG, "[audio]::InternalSetMinVolumeThreshold start, value " + value);
        // Stored before the null check, so the threshold is kept even when the volume cannot be
        // applied. Example: value 3 gives 0.3; with a maximum of 15, setVolume is (int)(15 * 0.3)
        // = 4, so a current volume of 2 is raised to 4 and 6 stays at 6.
        min_volume_threshold = (float) (value * 0.1);
        if (audioManager == null)
            return;

        // The mode is read when the runnable runs, not when setMinVolumeThreshold was called.
        int mode = audioManager.getMode();
        int maxvolume;
        int currentVolume;
        int setVolume;
        // MODE_NORMAL adjusts STREAM_MUSIC, and any other mode adjusts STREAM_VOICE_CALL. Volume
        // is only ever raised to the floor, never lowered. Flags of 0 mean no system volume UI is
        // shown.
        if (mode == AudioManager.MODE_NORMAL) {
            maxvolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            setVolume = (int) (maxvolume * min_volume_threshold);
            AlivcLog.i(TAG, "[audio]::STREAM_MUSIC, maxVolume = " + maxvolume + ", currentVolume = " + currentVolume + "，setVolume = " + setVolume);
            if (currentVolume < setVolume) {
                currentVolume = setVolume;
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, 0);
            }

        } else { // 系统音量是STREAM_VOICE_CALL 模式
            maxvolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
            currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
            setVolume = (int) (maxvolume * min_volume_threshold);
            AlivcLog.i(TAG, "::audio::STREAM_VOICE_CALL,  maxVolume = " + maxvolume + ", currentVolume = " + currentVolume + ", setVolume = " + setVolume);
            if (currentVolume < setVolume) {
                currentVolume = setVolume;
                audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, currentVolume, 0);
            }
        }
        AlivcLog.i(TAG, "[audio]::InternalSetMinVolumeThreshold end");
    }

    /**
     * Passes the mode to aliRtcAudioManager on the calling thread, without posting; the return
     * value is -1 whether or not it was passed on.
     */
    public int setAudioMode(int mode){
        AlivcLog.i(TAG, "[audio]::setMode start, mode " + mode);
        if( this.aliRtcAudioManager!=null ) {
            this.aliRtcAudioManager.setTargetAudioMode(mode);
        }
        return -1;
    }

    /**
     * Registration of the focus listener happens on the main thread; 0 only means the request was
     * queued.
     */
    public int RequestAudioFocus()
    {
        AlivcLog.i(TAG, "[audio]::RequestAudioFocus, AlivcBusiness=" + this.alivcBusiness.ordinal());
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    aliRtcAudioManager.registerAudioFocusChangeListener();

                } catch (Exception e) {
                    AlivcLog.e(TAG, "registerAudioFocusChangeListener error: " + e.getMessage());
                }
            }
        });
        return 0;
    }

    /**
     * Mirror of RequestAudioFocus: unregistering is posted, and errors are only logged.
     */
    public int AbandonAudioFocus()
    {
        AlivcLog.i(TAG, "[audio]::AbandonAudioFocus , AlivcBusiness=" + this.alivcBusiness.ordinal());
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    aliRtcAudioManager.unRegisterAudioFocusChangeListener();
                } catch (Exception e) {
                    AlivcLog.e(TAG, "unRegisterAudioFocusChangeListener error: " + e.getMessage());
                }
            }
        });
        return 0;
    }

    /**
     * Reads the speakerphone state when the runnable runs and sets the matching device
     * (speakerphone or earpiece) as the default, with true as the second argument.
     */
    private void resetSpeakerphone() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                boolean onSpeakerPhone = audioManager.isSpeakerphoneOn();

                if (onSpeakerPhone) {
                    aliRtcAudioManager.setDefaultAudioDevice(AliRtcAudioManager.AudioDevice.SPEAKER_PHONE, true);
                } else {
                    aliRtcAudioManager.setDefaultAudioDevice(AliRtcAudioManager.AudioDevice.EARPIECE, true);
                }
            }
        });
    }

    /**
     * For brand "alps", every feature stays false. Otherwise noise suppression, low-latency input
     * and output and pro audio follow the device checks, and hardware AEC also needs
     * isManualConfigAEC. AGC is always reported as false.
     */
    private void updateAudioParameters(boolean isManualConfigAEC, boolean isUseHardwareAEC)
    {
        final String brand = Build.BRAND;
        this.hardwareAEC = isManualConfigAEC && !brand.equals("alps") && isAcousticEchoCancelerSupported();
        this.hardwareAGC = false;
        this.hardwareNS = false;
        this.lowLatencyOutput = false;
        this.lowLatencyInput = false;
        this.proAudio = false;
        if (!brand.equals("alps")) {
            this.hardwareNS = isNoiseSuppressorSupported();
            this.lowLatencyOutput = isLowLatencyOutputSupported();
            this.lowLatencyInput = isLowLatencyInputSupported();
            this.proAudio = isProAudioSupported();
        }

        // The flags go to native code in one call; lowLatencyInput and lowLatencyOutput also steer
        // the buffer-size choice in the two parameter getters below.
        nativeCacheAudioFeatures(hardwareAEC, hardwareAGC, hardwareNS, lowLatencyOutput, lowLatencyInput, proAudio, nativeAudioManager);

    }

    /**
     * Sets a default device with false as the second argument, whereas enableSpeakerphone selects
     * a device with true.
     */
    private void setDefaultAudioRouteToSpeakerphone(final boolean defaultToSpeakerphone) {

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (aliRtcAudioManager != null) {
                    if (defaultToSpeakerphone) {
                        aliRtcAudioManager.setDefaultAudioDevice(org.webrtc.aoq.voiceengine.AliRtcAudioManager.AudioDevice.SPEAKER_PHONE, false);

                    } else {
                        aliRtcAudioManager.setDefaultAudioDevice(org.webrtc.aoq.voiceengine.AliRtcAudioManager.AudioDevice.EARPIECE, false);

                    }
                }
            }
        });
    }

    /**
     * Selects speakerphone when enable is true and earpiece otherwise, on the main thread; nothing
     * happens if aliRtcAudioManager is null.
     */
    private void enableSpeakerphone(final boolean enable) {

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (aliRtcAudioManager != null) {
                    if (enable) {
                        aliRtcAudioManager.selectAudioDevice(org.webrtc.aoq.voiceengine.AliRtcAudioManager.AudioDevice.SPEAKER_PHONE, true);
                    } else {
                        aliRtcAudioManager.selectAudioDevice(org.webrtc.aoq.voiceengine.AliRtcAudioManager.AudioDevice.EARPIECE, true);
                    }
                }
            }
        });
    }

    private void enableBluetoothSCOMode(final boolean enable) {

        Runnable fun = new Runnable() {
            @Override
            public void run() {
                if (aliRtcAudioManager != null) {
                    AlivcLog.i(TAG, "[audio]::enableBluetoothSCOMode " + enable);
                    aliRtcAudioManager.enableBluetoothSCO(enable);
                } else {
                    AlivcLog.e(TAG, "[audio]::enableBluetoothSCOMode failed. enable: " + enable);
                }
            }
        };

        // With delayStartBluetooth false, SCO is switched on the calling thread before this method
        // returns; otherwise it is queued behind any earlier main-thread tasks.
        if( !this.delayStartBluetooth ) {
            fun.run();
        }else{
            mHandler.post(fun);
        }

    }

    /**
     * Starts device monitoring on the main thread; exceptions are logged and the method still
     * returns 0.
     */
    private int startAudioRouter()
    {
        AlivcLog.i(TAG, "[audio]::startAudioRouter" + WebRtcAudioUtils.getThreadInfo());

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    aliRtcAudioManager.startMonitor();
                } catch (Exception e) {
                    AlivcLog.e(TAG, "[audio]::startAudioRouter error: " + e.getMessage());
                }
            }
        });
        return 0;
    }

    /**
     * restoreState runs before stopMonitor, in the same runnable, the same order dispose uses.
     */
    private int stopAudioRouter()
    {
        AlivcLog.i(TAG, "[audio]::stopAudioRouter" + WebRtcAudioUtils.getThreadInfo());

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    aliRtcAudioManager.restoreState();
                    aliRtcAudioManager.stopMonitor();
                } catch (Exception e) {
                    AlivcLog.e(TAG, "[audio]::stopAudioRouter error: " + e.getMessage());
                }
            }
        });
        return 0;
    }

    /**
     * Repeat calls return true at once; the first call only logs the current mode and sets
     * initialized.
     */
    private boolean init()
    {
        AlivcLog.i(TAG, "[audio]::init" + WebRtcAudioUtils.getThreadInfo()+", AlivcBusiness=" + this.alivcBusiness.ordinal());
        if (this.initialized) {
            return true;
        }

        final int audioMode = this.audioManager.getMode();
        AlivcLog.i(TAG, "[audio]::audio mode is: " + audioModeToString(audioMode));

        this.initialized = true;
        return true;
    }

    /**
     * Does nothing unless init ran first.
     */
    private void dispose()
    {
        AlivcLog.i(TAG, "[audio]::dispose" + WebRtcAudioUtils.getThreadInfo()+", AlivcBusiness=" + this.alivcBusiness.ordinal());
        if (!this.initialized) {
            return;
        }

        // Cleared before the listener is removed, so a callback already in flight is also rejected
        // by its initialized check.
        this.initialized = false;
        // after this call, will not receive any java callback
        this.aliRtcAudioManager.setAudioDeviceEventListener(null);
        // restoreState runs at once on the calling thread, while stopMonitor and the earback
        // destroy are posted and run later in that order.
        this.aliRtcAudioManager.restoreState();

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    aliRtcAudioManager.stopMonitor();
                } catch (Exception e) {
                    AlivcLog.e(TAG, "[audio]::stopAudioRouter error: " + e.getMessage());
                }
            }
        });

        destroyHardwareEarback();
    }

    private boolean hasAudioRecordPermission()
    {
        return WebRtcAudioUtils.hasPermission(ContextUtils.getApplicationContext(), "android.permission.RECORD_AUDIO");
    }

    /**
     * Chooses the recording sample rate and frame count, then caches them natively. A preferred
     * rate is kept only if AudioRecord gives it a positive frame size; otherwise the native output
     * rate is used.
     */
    private void getAudioRecordParameters(boolean isUseJavaAudioClass, int inputChannels, int preferredSampleRate)
    {
        if (!this.initialized) {
            AlivcLog.w(TAG, "[audio]::getAudioRecordParameters virtualAudioRecord ,without init");
        }
        this.inputChannels = inputChannels;

        if( preferredSampleRate > 0 ){
            this.inputBufferSize = WebRtcAudioManager.getMinInputFrameSize(preferredSampleRate, inputChannels);
            if( this.inputBufferSize<=0 ){
                preferredSampleRate = 0;
            }
        }
        // The frame size worked out for the preferred rate above is only a test; the next line
        // computes it again.
        this.sampleRate = preferredSampleRate>0?preferredSampleRate:getNativeOutputSampleRate();



        // In low-latency mode the input size comes from the output frames-per-buffer property, not
        // from AudioRecord.
        this.inputBufferSize = this.lowLatencyInput ? getLowLatencyInputFramesPerBuffer() : WebRtcAudioManager.getMinInputFrameSize(this.sampleRate, this.inputChannels);

        if (this.inputBufferSize <= 0 || this.sampleRate <= 0) {

            // Tried from highest to lowest; the first rate with a positive frame size wins. If
            // none gives one, sampleRate keeps the value set above.
            int[] sampleRates =  {48000, 44100, 16000, 8000};
            for( int sampleRate: sampleRates ){
                this.inputBufferSize = WebRtcAudioManager.getMinInputFrameSize(sampleRate, inputChannels);
                if( this.inputBufferSize>0 ){
                    this.sampleRate = sampleRate;
                    break;
                }
            }
        }
        // A size of 0 or below, which a failed stereo query produces, is replaced with the
        // default.
        if (this.inputBufferSize <= 0) {

            this.inputBufferSize = DEFAULT_MIN_BUFFER_SIZE;
        }
        nativeCacheAudioRecordParameters(this.sampleRate, this.inputChannels, this.inputBufferSize, nativeAudioManager);
    }

    /**
     * Overwrites the shared sampleRate field with the native output rate, so after both getters
     * run the playout call sets it last. The Java-class path uses the low-latency property or the
     * AudioTrack minimum; otherwise the 10 ms floor applies.
     */
    private void getAudioPlayoutParameters(boolean isUseJavaAudioClass, int outputChannels)
    {
        if (!this.initialized) {
            AlivcLog.w(TAG, "[audio]::getAudioPlayoutParameters virtualAudioPlay ,without init");
        }
        this.outputChannels = outputChannels;

        this.sampleRate = getNativeOutputSampleRate();
        if (isUseJavaAudioClass) {
            this.outputBufferSize = this.lowLatencyOutput ? getLowLatencyOutputFramesPerBuffer() : WebRtcAudioManager.getMinOutputFrameSize(this.sampleRate, this.outputChannels);
        }
        else {

        this.outputBufferSize = getMinNativeOutputFramesPerBuffer(this.sampleRate);
        }
        nativeCacheAudioPlayoutParameters(this.sampleRate, this.outputChannels, this.outputBufferSize, nativeAudioManager);
    }

    /**
     * Checks the system feature flag for low-latency audio.
     */
    private boolean isLowLatencyOutputSupported()
    {
        return ContextUtils.getApplicationContext().getPackageManager().hasSystemFeature("android.hardware.audio.low_latency");
    }

    /**
     * Needs Lollipop or higher in addition to the low-latency output feature.
     */
    public boolean isLowLatencyInputSupported()
    {
        return WebRtcAudioUtils.runningOnLollipopOrHigher() && this.isLowLatencyOutputSupported();
    }

    /**
     * Needs Marshmallow or higher and the pro audio system feature.
     */
    private boolean isProAudioSupported()
    {
        return WebRtcAudioUtils.runningOnMarshmallowOrHigher() && ContextUtils.getApplicationContext().getPackageManager().hasSystemFeature("android.hardware.audio.pro");
    }

    /**
     * An override set through WebRtcAudioUtils wins. Otherwise the OUTPUT_SAMPLE_RATE property is
     * read on JellyBean MR1 and higher, and the default rate is used on older releases.
     */
    private int getNativeOutputSampleRate()
    {
        if (WebRtcAudioUtils.isDefaultSampleRateOverridden()) {
            AlivcLog.i(TAG, "[audio]::Default sample rate is overriden to " + WebRtcAudioUtils.getDefaultSampleRateHz() + " Hz");
            return WebRtcAudioUtils.getDefaultSampleRateHz();
        }
        int sampleRateHz;
        if (WebRtcAudioUtils.runningOnJellyBeanMR1OrHigher()) {
            sampleRateHz = getSampleRateOnJellyBeanMR10OrHigher();
        } else {
            sampleRateHz = WebRtcAudioUtils.getDefaultSampleRateHz();
        }
        AlivcLog.i(TAG, "[audio]::Sample rate is set to " + sampleRateHz + " Hz");
        return sampleRateHz;

    }

    /**
     * Falls back to 256 frames on older releases or when the property is missing; a non-numeric
     * property makes Integer.parseInt throw NumberFormatException.
     */
    private int getNativeOutputFramesPerBuffer()
    {
        if (!WebRtcAudioUtils.runningOnJellyBeanMR1OrHigher()) {
            return DEFAULT_FRAME_PER_BUFFER;
        }
        String framesPerBuffer = this.audioManager.getProperty("android.media.property.OUTPUT_FRAMES_PER_BUFFER");
        return framesPerBuffer == null ? DEFAULT_FRAME_PER_BUFFER : Integer.parseInt(framesPerBuffer);
    }

    /**
     * Raises the buffer to at least 10 ms. Example: 192 frames at 48000 Hz is 4 ms, so it becomes
     * 48000 * 10 / 1000 = 480; 960 frames is 20 ms and stays 960.
     */
    private int getMinNativeOutputFramesPerBuffer(int sampleRateInHz)
    {
        WebRtcAudioUtils.assertTrue(sampleRateInHz > 0);
        int outputFramesPerBuffer = getNativeOutputFramesPerBuffer();
        // Float division keeps the fraction of a millisecond; integer division would turn 9.9 ms
        // into 9.
        if (outputFramesPerBuffer * 1000.0F / sampleRateInHz < MIN_NATIVE_OUTPUT_BUFFER_IN_MS) {
            outputFramesPerBuffer = sampleRateInHz * MIN_NATIVE_OUTPUT_BUFFER_IN_MS / 1000;
        }
        return outputFramesPerBuffer;
    }

    private int getSampleRateOnJellyBeanMR10OrHigher()
    {
        // Falls back to the default rate when the property is missing; a non-numeric value makes
        // Integer.parseInt throw.
        String sampleRateString = this.audioManager.getProperty("android.media.property.OUTPUT_SAMPLE_RATE");
        return sampleRateString == null ? WebRtcAudioUtils.getDefaultSampleRateHz() : Integer.parseInt(sampleRateString);
    }

    /**
     * Same property lookup as getNativeOutputFramesPerBuffer, but guarded by an assertion that
     * low-latency output is supported.
     */
    private int getLowLatencyOutputFramesPerBuffer()
    {
        WebRtcAudioUtils.assertTrue(isLowLatencyOutputSupported());
        if (!WebRtcAudioUtils.runningOnJellyBeanMR1OrHigher()) {
            return DEFAULT_FRAME_PER_BUFFER;
        }
        String framesPerBuffer = this.audioManager.getProperty("android.media.property.OUTPUT_FRAMES_PER_BUFFER");
        return framesPerBuffer == null ? DEFAULT_FRAME_PER_BUFFER : Integer.parseInt(framesPerBuffer);
    }

    /**
     * Both static helpers only pass through WebRtcAudioEffects' answers about whether the echo
     * canceller and noise suppressor can be used.
     */
    private static boolean isAcousticEchoCancelerSupported()
    {
        return WebRtcAudioEffects.canUseAcousticEchoCanceler();
    }

    private static boolean isNoiseSuppressorSupported()
    {
        return WebRtcAudioEffects.canUseNoiseSuppressor();
    }

    private static int getMinOutputFrameSize(int sampleRateInHz, int numChannels)
    {
        // Same byte-to-frame conversion for AudioTrack. For example, a 3840-byte stereo minimum at 4
        // bytes per frame gives 960 frames.
        int bytesPerFrame = numChannels * BITS_PER_SAMPLE / 8;
        int channelConfig = numChannels == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
        return AudioTrack.getMinBufferSize(sampleRateInHz, channelConfig, AudioFormat.ENCODING_PCM_16BIT) / bytesPerFrame;
    }

    /**
     * Input reuses the output frames-per-buffer value; the assertion also covers the Lollipop
     * check in isLowLatencyInputSupported.
     */
    private int getLowLatencyInputFramesPerBuffer()
    {
        WebRtcAudioUtils.assertTrue(this.isLowLatencyInputSupported());
        return this.getLowLatencyOutputFramesPerBuffer();
    }

    private static int getMinInputFrameSize(int sampleRateInHz, int numChannels)
    {
        // Converts the byte size from AudioRecord.getMinBufferSize into frames, at 2 bytes per
        // sample (16-bit PCM), with the input channel masks for mono and stereo. An error
        // code also passes through the division: -2 / 2 = -1 for mono, but -2 / 4 = 0 for stereo.
        // Callers therefore test for <= 0, not < 0.
        int bytesPerFrame = numChannels * BITS_PER_SAMPLE / 8;
        int channelConfig = numChannels == 1 ? AudioFormat.CHANNEL_IN_MONO : AudioFormat.CHANNEL_IN_STEREO;
        return AudioRecord.getMinBufferSize(sampleRateInHz, channelConfig, AudioFormat.ENCODING_PCM_16BIT) / bytesPerFrame;
    }


    /**
     * audioDeviceType is an AliRtcAudioManager.AudioDevice ordinal. The event is dropped unless
     * initialized is true and mUiCallbackEnable is set; otherwise it is forwarded to native code
     * first.
     */
    @Override
    public void onAudioRouteChanged(int audioDeviceType)
    {
        if (!this.initialized) {
            AlivcLog.e(TAG, "[audio]::onAudioRouteChanged failed ,without init");
            return;
        }

        if (!WebRtcAudioManager.mUiCallbackEnable) {
            AlivcLog.e(TAG, "[audio]::onAudioRouteChanged failed ,can not callback native");
            return;
        }

        AlivcLog.i(TAG, "[audio]::onAudioRouteChanged, audioDeviceType: " + audioDeviceType);

        nativeOnAudioRouteChanged(audioDeviceType, this.nativeAudioManager);
        // After the route changes to a wired headset, earback is re-applied if it was last enabled.
        // The flag is only updated on the main thread, so an enable still queued there is not yet
        // visible here.
        if( audioDeviceType == AliRtcAudioManager.AudioDevice.WIRED_HEADSET.ordinal() && this.enableHardwareEarback ){
            // Queues another enable with the current flag value, so earback is re-applied on the
            // new headset route.
            enableHardwareEarback(this.enableHardwareEarback);
        }
    }

    /**
     * Same two guards as the other callbacks; the interruption flag is forwarded unchanged.
     */
    @Override
    public void onAudioInterrupted(boolean bInterruptedEvent)
    {
        if (!this.initialized) {
            AlivcLog.e(TAG, "[audio]::onAudioInterrupted failed ,without init");
            return;
        }
        if (!WebRtcAudioManager.mUiCallbackEnable) {
            AlivcLog.e(TAG, "[audio]::onAudioInterrupted failed ,can not callback native");
            return;
        }
        AlivcLog.i(TAG, "[audio]::onAudioInterrupted, Interrupted: " + bInterruptedEvent);

        nativeOnAudioInterrupted(bInterruptedEvent, this.nativeAudioManager);
    }

    /**
     * The focus-change code from aliRtcAudioManager is passed to native code unchanged, once both
     * guards pass.
     */
    @Override
    public void onAudioFocusChanged(int audioFocusChanged)
    {
        if (!this.initialized) {
            AlivcLog.e(TAG, "[audio]::onAudioFocusChanged failed ,without init");
            return;
        }
        if (!WebRtcAudioManager.mUiCallbackEnable) {
            AlivcLog.e(TAG, "[audio]::onAudioFocusChanged failed ,can not callback native");
            return;
        }

        AlivcLog.i(TAG, "[audio]::onAudioFocusChanged, audioFocusChanged: " + audioFocusChanged);

        nativeOnAudioFocusChanged(audioFocusChanged, nativeAudioManager);
    }

    /**
     * The mode number is forwarded as is; audioModeToString is not used for it.
     */
    @Override
    public void onAudioModeChanged(int audioModeChanged)
    {
        if (!this.initialized) {
            AlivcLog.e(TAG, "[audio]::onAudioModeChanged failed ,without init");
            return;
        }
        if (!WebRtcAudioManager.mUiCallbackEnable) {
            AlivcLog.e(TAG, "[audio]::onAudioModeChanged failed ,can not callback native");
            return;
        }

        AlivcLog.i(TAG, "[audio]::onAudioModeChanged, audioModeChanged: " + audioModeChanged);

        nativeOnAudioModeChanged(audioModeChanged, nativeAudioManager);
    }

    /**
     * Both stream volumes are forwarded in one native call, music first and voice-call second,
     * matching the nativeOnAudioVolumeChanged parameter order.
     */
    @Override
    public void onAudioVolumeChanged(int streamMusic, int streamVoiceCall)
    {
        if (!this.initialized) {
            AlivcLog.e(TAG, "[audio]::onAudioVolumeChanged failed ,without init");
            return;
        }
        if (!WebRtcAudioManager.mUiCallbackEnable) {
            AlivcLog.e(TAG, "[audio]::onAudioVolumeChanged failed ,can not callback native");
            return;
        }

        AlivcLog.i(TAG, "[audio]::onAudioVolumeChanged, mediaVolume: " + streamMusic + " voiceVolume: " + streamVoiceCall);

        nativeOnAudioVolumeChanged(streamMusic, streamVoiceCall, nativeAudioManager);
    }

    /**
     * Every native entry point takes the nativeAudioManager handle as its last argument.
     */
    private native void nativeCacheAudioFeatures(boolean hardwareAEC, boolean hardwareAGC, boolean hardwareNS, boolean lowLatencyOutput, boolean lowLatencyInput, boolean proAudio, long nativeAudioManager);
    private native void nativeCacheAudioPlayoutParameters(int sampleRate, int outputChannels, int outputBufferSize, long nativeAudioManager);
    private native void nativeCacheAudioRecordParameters(int sampleRate, int inputChannels, int inputBufferSize, long nativeAudioManager);
    private native void nativeOnAudioFocusChanged(int audioFocusChanged, long nativeAudioManager);
    private native void nativeOnAudioInterrupted(boolean bInterrupted, long nativeAudioManager);
    private native void nativeOnAudioModeChanged(int audioModeChanged, long nativeAudioManager);
    private native void nativeOnAudioRouteChanged(int audioDeviceType, long nativeAudioManager);
    private native void nativeOnAudioVolumeChanged(int mediaVolume, int voiceVolume, long nativeAudioManager);

}
