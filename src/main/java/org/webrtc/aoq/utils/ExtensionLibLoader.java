/*
 * Static pass-throughs to AlivcNativeLoader that load a native library and report its native path.
 */
package org.webrtc.aoq.utils;

import com.dralelio.common.AlivcNativeLoader;

public class ExtensionLibLoader {
	public static boolean SystemLoadLib(String library) {
		return AlivcNativeLoader.loadLibrary(library);
	}

	public static String getCustomLibPath() {
		return AlivcNativeLoader.getNativePath();
	}
}
