/*
 * Gives callers one shared entry point for hardware earback and forwards each call to an
 * IHardwareEarback backend kept in mHardwareEarback. The constructor reads the device brand once,
 * when the single instance is built, to choose that backend. Each forwarding method logs the call
 * and passes it on only when a backend is set. Any exception becomes a log line plus a fallback
 * result: false for the support check, -1 for enable and volume, and nothing for init and destroy.
 * The Context passed on the first getInstance call is the one the constructor sees; later Contexts
 * are ignored.
 */
package org.webrtc.aoq.voiceengine.audio;

import android.content.Context;
import android.os.Build;

import org.webrtc.aoq.utils.AlivcLog;

/**
 * 硬件耳返处理类
 */
public class HardwareEarbackManager {
	private final String TAG = "HardwareEarbackManager";
	private static HardwareEarbackManager mInstance = null;
	private IHardwareEarback mHardwareEarback = null;

	/**
	 * Build.BRAND is trimmed and lowercased so the substring checks below match regardless of
	 * case; for example, " Xiaomi" becomes "xiaomi".
	 */
	private HardwareEarbackManager(Context context) {
		String brand = Build.BRAND.trim().toLowerCase();
		AlivcLog.i(TAG, "HardwareEarbackManager, brand: " + brand);
		// No brand gets a hardware earback implementation yet
		if (brand.contains("vivo")) {

		} else if (brand.contains("oppo")) {

		} else if (brand.contains("xiaomi")) {

		} else if (brand.contains("huawei")) {

		} else if (brand.contains("honor")) {

		}
	}

	/**
	 * The outer null test skips locking once the instance exists, and the inner test under the
	 * class lock stops two racing first callers from each building one.
	 */
	public static HardwareEarbackManager getInstance(Context context) {
		if (null == mInstance) {
			synchronized (HardwareEarbackManager.class) {
				if (null == mInstance) {
					mInstance = new HardwareEarbackManager(context);
				}
			}
		}

		return mInstance;
	}
	public void init() {
		AlivcLog.i(TAG, "HardwareEarbackManager, init ");
		try {
			if (mHardwareEarback != null) {
				mHardwareEarback.init();
			}
		} catch (Exception exception) {
			AlivcLog.e(TAG, "HardwareEarbackManager, init error: " + exception.getMessage());
		}
	}
	/**
	 * Returns false both when no backend is set and when the backend throws, so callers cannot
	 * tell these cases apart.
	 */
	public boolean isHardwareEarbackSupported() {
		AlivcLog.i(TAG, "HardwareEarbackManager, isHardwareEarbackSupported");
		try {
			if (mHardwareEarback != null) {
				return mHardwareEarback.isHardwareEarbackSupported();
			}
		} catch (Exception exception) {
			AlivcLog.e(TAG, "HardwareEarbackManager, isHardwareEarbackSupported error: " + exception.getMessage());
		}
		
		return false;
	}

	/**
	 * Returns the backend's status code; -1 means there is no backend or the backend threw.
	 */
	public int enableHardwareEarback(boolean enable) {
		AlivcLog.i(TAG, "HardwareEarbackManager, enableHardwareEarback");
		try {
			if (mHardwareEarback != null) {
				return mHardwareEarback.enableEarbackFeature(enable);
			}
		} catch (Exception exception) {
			AlivcLog.e(TAG, "HardwareEarbackManager, enableHardwareEarback error: " + exception.getMessage());
		}

		return -1;
	}

	public int setHardwareEarbackVolume(int volume) {
		AlivcLog.i(TAG, "HardwareEarbackManager, setHardwareEarbackVolume");
		try {
			if (mHardwareEarback != null) {
				return mHardwareEarback.setHardwareEarbackVolume(volume);
			}
		} catch (Exception exception) {
			AlivcLog.e(TAG, "HardwareEarbackManager, setHardwareEarbackVolume error: " + exception.getMessage());
		}

		return -1;
	}

	/**
	 * Only the backend is released; mInstance still holds this object, so later getInstance calls
	 * return it unchanged.
	 */
	public void destroy() {
		AlivcLog.i(TAG, "HardwareEarbackManager, destroy");
		try {
			if (mHardwareEarback != null) {
				mHardwareEarback.destroy();
			}
		} catch (Exception exception) {
			AlivcLog.e(TAG, "HardwareEarbackManager, destroy error: " + exception.getMessage());
		}
	}
}
