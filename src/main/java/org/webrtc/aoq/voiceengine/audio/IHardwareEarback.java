package org.webrtc.aoq.voiceengine.audio;

/**
 * A vendor's hardware earback (the device plays the microphone back into the headset).
 */
public interface IHardwareEarback {
	void init();

	boolean isHardwareEarbackSupported();

	/**
	 * Returns 0 on success, a negative value on failure.
	 */
	int enableEarbackFeature(boolean enable);

	/**
	 * Returns 0 on success, a negative value on failure.
	 */
	int setHardwareEarbackVolume(int volume);

	void destroy();
}
