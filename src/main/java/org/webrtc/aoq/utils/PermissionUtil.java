/*
 * Checks whether the current process, by its own pid and uid, has been granted a named permission.
 */
package org.webrtc.aoq.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;

public class PermissionUtil {
    /**
     * True when this process holds the permission.
     */
    public static boolean hasPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid())
                == PackageManager.PERMISSION_GRANTED;
    }
}
