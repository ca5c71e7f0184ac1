/*
 * Decides which platform audio effects (echo canceler, noise suppressor, gain control) may be used
 * and attaches them to a recording session. Static state filled by init on first use records
 * platform availability and whether each effect is usable. An effect counts as unusable when the
 * device lists its AOSP implementation by UUID, and init always marks AGC unsupported. Each
 * instance keeps per-effect desired flags set through setAEC, setNS and setAGC;
 * enable(audioSession) then creates the effect objects and applies the flags, and release frees
 * them.
 */
package org.webrtc.aoq.voiceengine;

import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;

import java.util.UUID;

import org.webrtc.aoq.utils.AlivcLog;

public class WebRtcAudioEffects {
  private static final String TAG = "WebRtcAudioEffects";

  /**
   * Implementation UUIDs compared with the descriptors from AudioEffect.queryEffects; a match
   * makes that effect unusable.
   */
  private static final UUID AOSP_ACOUSTIC_ECHO_CANCELER =
      UUID.fromString("bb392ec0-8d4d-11e0-a896-0002a5d5c51b");
  private static final UUID AOSP_NOISE_SUPPRESSOR =
      UUID.fromString("c06c8400-8e06-11e0-9cb6-0002a5d5c51b");
  private static final UUID AOSP_AUTOMATIC_GAIN_CONTROL =
      UUID.fromString("aa8130e0-66fc-11e0-bad0-0002a5d5c51b");

  /**
   * Process-wide state shared by every instance; the is*Supported getters return these fields only
   * once initialized is true and query the platform otherwise.
   */
  private static AudioEffect.Descriptor[] cachedEffects = null;
  private static boolean canUseAec = false;
  private static boolean canUseNs = false;
  private static boolean canUseAgc = false;
  private static boolean isAecSupported = false;
  private static boolean isNsSupported = false;
  private static boolean isAgcSupported = false;
  private static boolean initialized = false;

  private AcousticEchoCanceler aec = null;
  private NoiseSuppressor ns = null;
  private AutomaticGainControl agc = null;
  /**
   * Desired on/off states, off by default; they are applied only when enable runs.
   */
  private boolean shouldEnableAec = false;
  private boolean shouldEnableNs = false;
  private boolean shouldEnableAgc = false;

  private WebRtcAudioEffects() {
    AlivcLog.i(TAG, "[audio]::WebRtcAudioEffects ctor" + WebRtcAudioUtils.getThreadInfo());
  }

  /**
   * Public and callable again; each call recomputes every flag, reusing the cached descriptor
   * list. On the first call initialized is false, so the is*Supported calls query the platform
   * instead of reading the fields being computed.
   */
  public static void init() {
    isAecSupported = isAcousticEchoCancelerSupported();
    isNsSupported = isNoiseSuppressorSupported();
    // Platform AGC is never used.
    isAgcSupported = false;
    if (isAecSupported) {
      // Example: AcousticEchoCanceler.isAvailable() returns true, but queryEffects lists an AEC
      // descriptor with the AOSP UUID, so canUseAec becomes false.
      canUseAec = !isAcousticEchoCancelerExcludedByUUID();
    } else {
      canUseAec = false;
    }
    if (isNsSupported) {
      canUseNs = !isNoiseSuppressorExcludedByUUID();
    } else {
      canUseNs = false;
    }
    if (isAgcSupported) {
      canUseAgc = !isAutomaticGainControlExcludedByUUID();
    } else {
      canUseAgc = false;
    }
    AlivcLog.i(TAG, "[audio]::AudioEffect Support aec=" + isAecSupported + " ns=" + isNsSupported + " agc=" + isAgcSupported
            + " canUse aec=" + canUseAec + " ns=" + canUseNs + " agc=" + canUseAgc);
    // Set only after every flag is computed, so the lazy getters keep calling init until a run
    // finishes.
    initialized = true;
  }

  public static boolean canUseAcousticEchoCanceler() {
    // Lazy initialization: the first query about any effect computes the flags for all three.
    if (!initialized) init();
    return canUseAec;
  }

  public static boolean canUseNoiseSuppressor() {
    if (!initialized) init();
    return canUseNs;
  }

  public static boolean canUseAutomaticGainControl() {
    if (!initialized) init();
    return canUseAgc;
  }

  public static boolean isAcousticEchoCancelerSupported() {
    if (initialized)
      return isAecSupported;
    else {
      // isAvailable() may throw; treat that as unsupported.
      try {
        return AcousticEchoCanceler.isAvailable();
      } catch (Exception ex) {
        return false;
      }
    }
  }

  public static boolean isNoiseSuppressorSupported() {
    if (initialized)
      return isNsSupported;
    else {
      // isAvailable() may throw; treat that as unsupported.
      try {
        return NoiseSuppressor.isAvailable();
      } catch (Exception ex) {
        return false;
      }
    }
  }

  public static boolean isAutomaticGainControlSupported() {
    if (initialized)
      return isAgcSupported;
    else {
      // isAvailable() may throw; treat that as unsupported.
      try {
        return AutomaticGainControl.isAvailable();
      } catch (Exception ex) {
        return false;
      }
    }
  }

  // Queries the platform effects once and caches the result.
  private static AudioEffect.Descriptor[] getAvailableEffects() {
    if (cachedEffects != null) {
      return cachedEffects;
    }
    cachedEffects = AudioEffect.queryEffects();
    return cachedEffects;
  }

  private static boolean isAcousticEchoCancelerExcludedByUUID() {
    // True on the first descriptor whose type is AEC and whose implementation UUID is the AOSP
    // one; an empty list gives false.
    for (AudioEffect.Descriptor d : getAvailableEffects()) {
      if (d.type.equals(AudioEffect.EFFECT_TYPE_AEC) && d.uuid.equals(AOSP_ACOUSTIC_ECHO_CANCELER)) {
        return true;
      }
    }
    return false;
  }

  private static boolean isNoiseSuppressorExcludedByUUID() {
    for (AudioEffect.Descriptor d : getAvailableEffects()) {
      if (d.type.equals(AudioEffect.EFFECT_TYPE_NS) && d.uuid.equals(AOSP_NOISE_SUPPRESSOR)) {
        return true;
      }
    }
    return false;
  }

  private static boolean isAutomaticGainControlExcludedByUUID() {
    for (AudioEffect.Descriptor d : getAvailableEffects()) {
      if (d.type.equals(AudioEffect.EFFECT_TYPE_AGC) && d.uuid.equals(AOSP_AUTOMATIC_GAIN_CONTROL)) {
        return true;
      }
    }
    return false;
  }

  // Call this method to create an instance of this class.
  public static WebRtcAudioEffects create() {
    return new WebRtcAudioEffects();
  }

  /**
   * Returns false and clears the flag when the effect is unusable. While an aec object exists,
   * between enable and release, only a call that repeats the current flag succeeds. Example:
   * shouldEnableAec is true and enable has run, so setAEC(false) returns false and the flag stays
   * true.
   */
  public boolean setAEC(boolean enable) {
    AlivcLog.i(TAG, "[audio]::AudioEffect setAEC(" + enable + ")");
    if (!canUseAcousticEchoCanceler()) {
      AlivcLog.w(TAG, "[audio]::AudioEffect Platform AEC is not supported");
      shouldEnableAec = false;
      return false;
    }
    if (aec != null && (enable != shouldEnableAec)) {
      AlivcLog.e(TAG, "[audio]::AudioEffect Platform AEC state can't be modified while recording");
      return false;
    }
    shouldEnableAec = enable;
    return true;
  }

  public boolean setNS(boolean enable) {
    AlivcLog.i(TAG, "[audio]::AudioEffect setNS(" + enable + ")");
    if (!canUseNoiseSuppressor()) {
      AlivcLog.w(TAG, "[audio]::AudioEffect Platform NS is not supported");
      shouldEnableNs = false;
      return false;
    }
    if (ns != null && (enable != shouldEnableNs)) {
      AlivcLog.e(TAG, "[audio]::AudioEffect Platform NS state can't be modified while recording");
      return false;
    }
    shouldEnableNs = enable;
    return true;
  }

  public boolean setAGC(boolean enable) {
    AlivcLog.i(TAG, "[audio]::AudioEffect setAGC(" + enable + ")");
    if (!canUseAutomaticGainControl()) {
      AlivcLog.w(TAG, "[audio]::AudioEffect Platform AGC is not supported");
      shouldEnableAgc = false;
      return false;
    }
    if (agc != null && (enable != shouldEnableAgc)) {
      AlivcLog.e(TAG, "[audio]::AudioEffect Platform AGC state can't be modified while recording");
      return false;
    }
    shouldEnableAgc = enable;
    return true;
  }

  public void enable(int audioSession) {
    AlivcLog.i(TAG, "[audio]::AudioEffect enable start, audioSession: " + audioSession);
    // enable must not run twice without a release in between; these assertions check that no
    // effect object is left over.
    WebRtcAudioUtils.assertTrue(aec == null);
    WebRtcAudioUtils.assertTrue(ns == null);
    WebRtcAudioUtils.assertTrue(agc == null);

    // Creation depends on platform support, not on canUse, so an unusable echo canceler is still
    // created and then explicitly disabled.
    if (isAcousticEchoCancelerSupported()) {
      // Create an AcousticEchoCanceler and attach it to the AudioRecord on
      // the specified audio session.
      aec = AcousticEchoCanceler.create(audioSession);
      if (aec != null) {
        boolean enabled = aec.getEnabled();
        // Example: shouldEnableAec is true but the AOSP echo canceler is present, so canUse is
        // false and the effect is set disabled.
        boolean enable = shouldEnableAec && canUseAcousticEchoCanceler();
        // A nonzero status from setEnabled is only logged; the effect object stays attached and is
        // freed later by release.
        if (aec.setEnabled(enable) != 0) {
          AlivcLog.e(TAG, "[audio]::Failed to set the AcousticEchoCanceler state");
        }
        AlivcLog.i(TAG, "[audio]::AcousticEchoCanceler: was "
            + (enabled ? "enabled" : "disabled") + ", enable: " + enable + ", is now: "
            + (aec.getEnabled() ? "enabled" : "disabled"));
      } else {
        AlivcLog.e(TAG, "[audio]::Failed to create the AcousticEchoCanceler instance");
      }
    }

    if (isNoiseSuppressorSupported()) {
      // Create an NoiseSuppressor and attach it to the AudioRecord on the
      // specified audio session.
      ns = NoiseSuppressor.create(audioSession);
      if (ns != null) {
        boolean enabled = ns.getEnabled();
        boolean enable = shouldEnableNs && canUseNoiseSuppressor();
        if (ns.setEnabled(enable) != 0) {
          AlivcLog.e(TAG, "[audio]::Failed to set the NoiseSuppressor state");
        }
        AlivcLog.i(TAG, "[audio]::NoiseSuppressor: was " + (enabled ? "enabled" : "disabled") + ","
                + " enable: " + enable + ", is now: " + (ns.getEnabled() ? "enabled" : "disabled"));
      } else {
        AlivcLog.e(TAG, "[audio]::Failed to create the NoiseSuppressor instance");
      }
    }

    // Once init has run this returns false, so no AGC object is created and agc stays null.
    if (isAutomaticGainControlSupported()) {
      // Create an AutomaticGainControl and attach it to the AudioRecord on
      // the specified audio session.
      agc = AutomaticGainControl.create(audioSession);
      if (agc != null) {
        boolean enabled = agc.getEnabled();
        boolean enable = shouldEnableAgc && canUseAutomaticGainControl();
        if (agc.setEnabled(enable) != 0) {
          AlivcLog.e(TAG, "[audio]::Failed to set the AutomaticGainControl state");
        }
        AlivcLog.i(TAG, "[audio]::AutomaticGainControl: was " + (enabled ? "enabled" : "disabled") + ","
                + " enable: " + enable + ", is now: " + (agc.getEnabled() ? "enabled" : "disabled"));
      } else {
        AlivcLog.e(TAG, "[audio]::Failed to create the AutomaticGainControl instance");
      }
    }
    AlivcLog.i(TAG, "[audio]::AudioEffect enable end");
  }

  /**
   * Each effect is released and nulled only if present, so repeated calls do nothing more. Nulling
   * lets the setters change flags again and lets enable pass its assertions.
   */
  public void release() {
    AlivcLog.i(TAG, "[audio]::AudioEffect release");
    if (aec != null) {
      aec.release();
      aec = null;
    }
    if (ns != null) {
      ns.release();
      ns = null;
    }
    if (agc != null) {
      agc.release();
      agc = null;
    }
  }

}
