package org.webrtc.aoq.utils;

import android.app.Application;
import android.content.Context;
import android.util.Log;

public class AlivcLog {
    private static final String TAG = "AlivcLog";

    /**
     * Levels rise with severity from 0 to 5; d, v, i, w and e pass Debug, Verbose, Info, Warn and
     * Error, and no helper here uses Dump.
     */
    public static final int AliRtcLogLevelDump = 0;
    public static final int AliRtcLogLevelVerbose = 1;
    public static final int AliRtcLogLevelDebug = 2;
    public static final int AliRtcLogLevelInfo = 3;
    public static final int AliRtcLogLevelWarn = 4;
    public static final int AliRtcLogLevelError = 5;


    public static synchronized void enableUpload(boolean enable) {
        nativeEnableUpload(enable);
    }

    public static native void nativeEnableUpload(boolean enable);

    public static synchronized void setUploadAppID(String appId) {
        nativeSetUploadAppID(appId);
    }

    public static native void nativeSetUploadAppID(String appId);

    public static native void nativeSetUploadSessionID(String sessionID);

    public static synchronized void uploadLog() {
        nativeUploadLog();
    }

    public static native void nativeUploadLog();

    /**
     * Passes the int returned by nativeSetLogDirPath back to the caller unchanged.
     */
    public static synchronized int setLogDirPath(String logDirPath) {
        return nativeSetLogDirPath(logDirPath);
    }

    public static synchronized void setLogEnv(int logEnv) {
        nativeSetLogEnv(logEnv);
    }

    public static synchronized void changeLogLevel(int logLevel) {
        nativeChangeLogLevel(logLevel);
    }

    public static synchronized void uploadChannelLog() {
        nativeUploadChannelLog();
    }

    public static native void nativeUploadChannelLog();

    public static native int nativeSetLogDirPath(String logDirPath);

    public static native void nativeSetLogEnv(int logEnv);

    public static native void nativeChangeLogLevel(int logLevel);

    public static native void nativeSetAppContext(Context context);

    /**
     * An Application is passed as is, and any other non-null context is swapped for its
     * application context; a null context is ignored, so the native side gets no context from this
     * call.
     */
    public static synchronized void setAppContext(Context context) {
        if (context instanceof Application) {
            nativeSetAppContext(context);
        } else if (context != null) {
            nativeSetAppContext(context.getApplicationContext());
        }
    }

    public static synchronized void d(String tag, String message) {
        nativeLog(_FILE_(), _LINE_(),  AliRtcLogLevelDebug, tag, message);
    }

    public static synchronized void v(String tag, String message) {
        nativeLog(_FILE_(), _LINE_(), AliRtcLogLevelVerbose, tag, message);
    }

    public static synchronized void i(String tag, String message) {
        nativeLog(_FILE_(), _LINE_(), AliRtcLogLevelInfo, tag, message);
    }

    public static synchronized void w(String tag, String message) {
        nativeLog(_FILE_(), _LINE_(), AliRtcLogLevelWarn, tag, message);
    }

    public static synchronized void e(String tag, String message) {
        nativeLog(_FILE_(), _LINE_(),  AliRtcLogLevelError, tag, message);
    }

    public static synchronized void e(String tag, String message, Throwable tr) {
        // Appends the stack trace of tr below the message; for a null tr Log.getStackTraceString
        // yields an empty string, so only the label is added.
        String newMessage = message + "\n stack: \n" + Log.getStackTraceString(tr);
        nativeLog(_FILE_(), _LINE_(),  AliRtcLogLevelError, tag, newMessage);
    }

    public static synchronized void destroy() {
        nativeLogDestroy();
    }

    // Fixed placeholder source file name for log entries coming from Java
    private static String _FILE_() {
        return "_JAVA_";
    }

    /**
     * Always 0, so entries logged from Java carry no real line number.
     */
    private static int _LINE_() {
        return 0;
    }

    public static native void nativeLog(String file, int line, int level, String tag, String message);

    public static native void nativeLogDestroy();

}
