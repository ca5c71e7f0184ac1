/*
 * Drives a karaoke-style earback through AudioManager "key=value" parameter strings. Construction
 * runs init, which fetches the audio service, turns KTV mode on and sets a starting volume of 10.
 * The other methods act only while the cached AudioManager is set. Without it, the support check
 * returns false, enable returns -1, and the volume write is skipped but still returns 0.
 */
package org.webrtc.aoq.voiceengine.audio;

import android.content.Context;
import android.media.AudioManager;

public class MiHardwareEarback implements IHardwareEarback {
	private static final String TAG = "MiHardwareEarback";
	private static final String KARAOKE_SUPPORT = "audio_karaoke_support";
	private static final String KARAOKE_ENABLE = "audio_karaoke_enable";
	private static final String KARAOKE_VOLUME = "audio_karaoke_volume";
	private static final String KARAOKE_KTVMODE = "audio_karaoke_ktvmode";

	private AudioManager mAudioManager = null;
	private Context mContext;

	MiHardwareEarback(Context context) {
		mContext = context;
		// Because init runs here, an explicit init call through the interface sends the KTV mode
		// and volume parameters a second time.
		init();
	}

	@Override
	public void init() {
		if (mContext != null) {
			mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
			mAudioManager.setParameters(KARAOKE_KTVMODE + "=" + "enable");
			mAudioManager.setParameters(KARAOKE_VOLUME + "=" + 10);
		}
	}
	
	@Override
	public boolean isHardwareEarbackSupported() {
		if (mAudioManager != null) {
			String supports = mAudioManager.getParameters(KARAOKE_SUPPORT);
			// Support is a substring test on the returned string, so any reply that contains
			// "true" counts as supported.
			return supports.contains("true");
		}

		return false;
	}

	@Override
	public int enableEarbackFeature(boolean enable) {
		if (mAudioManager != null) {
			 mAudioManager.setParameters(KARAOKE_ENABLE+ "=" + (enable ? "enable" : "disable"));
			return 0;
		}
		
		return -1;
	}

	@Override
	public int setHardwareEarbackVolume(int volume) {
		// The volume is clamped into 0..15 before it is sent; for example, 20 is sent as
		// "audio_karaoke_volume=15" and -3 as "audio_karaoke_volume=0".
		if(volume<0) {
			volume = 0;
		}
		if(volume>15) {
			volume = 15;
		}
		if (mAudioManager != null) {			
			mAudioManager.setParameters(KARAOKE_VOLUME + "=" + volume);
		}
		return 0;
	}

	@Override
	public void destroy() {
		// After both references are cleared, init finds mContext null and does nothing, so every
		// later call takes its no-AudioManager result.
		if (mAudioManager != null) {
			mAudioManager = null;
		}
		if (mContext != null) {
			mContext = null;
		}
	}
}
