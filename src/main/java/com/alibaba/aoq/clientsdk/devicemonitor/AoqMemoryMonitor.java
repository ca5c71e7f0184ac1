package com.alibaba.aoq.clientsdk.devicemonitor;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.webrtc.aoq.utils.AlivcLog;

/**
 * Periodically samples system RAM and this process' PSS.
 *
 * <ul>
 *   <li>System total memory: read from <code>/proc/meminfo</code>.</li>
 *   <li>System free memory: read from {@link android.app.ActivityManager.MemoryInfo#availMem}</li>
 *   <li>Process PSS: read from {@link android.app.ActivityManager#getProcessMemoryInfo(int[])}</li>
 * </ul>
 */
class AoqMemoryMonitor {
    private static final String TAG = "AoqMemoryMonitor";

    private static final int DEFAULT_SAMPLE_PERIOD_MS = 2000;

    /**
     * Weak so the monitor never keeps the Context alive; once it is collected, sampling stops
     * updating and the getters keep returning the last values.
     */
    private final WeakReference<Context> mContextRef;

    // Updated by the scheduler thread, read from any thread.
    private volatile long mTotalMemoryKb;
    private volatile long mFreeMemoryKb;
    private volatile long mProcessMemoryKb;

    private ScheduledExecutorService mScheduler;

    AoqMemoryMonitor(Context context) {
        mContextRef = new WeakReference<>(context);
    }

    void start(int updateIntervalMs) {
        // A non-positive interval falls back to DEFAULT_SAMPLE_PERIOD_MS.
        int interval = updateIntervalMs > 0 ? updateIntervalMs : DEFAULT_SAMPLE_PERIOD_MS;
        AlivcLog.i(TAG, "start, interval=" + interval);

        // Cleared so the getters report 0 until the first sample lands.
        mTotalMemoryKb = 0;
        mFreeMemoryKb = 0;
        mProcessMemoryKb = 0;

        mScheduler = Executors.newSingleThreadScheduledExecutor(
                r -> new Thread(r, "Aoq-MemMonitor"));

        // Initial delay 0 samples at once. scheduleAtFixedRate suppresses all later runs if one
        // run throws, which is why sampleMemory catches everything.
        mScheduler.scheduleAtFixedRate(this::sampleMemory,
                0, interval, TimeUnit.MILLISECONDS);
    }

    void stop() {
        if (mScheduler != null) {
            // Interrupts a sample in progress; the fields keep their last values.
            mScheduler.shutdownNow();
            mScheduler = null;
        }
    }

    /**
     * Total system memory in KB, read from /proc/meminfo.
     */
    long getSystemTotalMemory() {
        return mTotalMemoryKb;
    }

    /**
     * System memory currently used in KB (total - available).
     */
    long getSystemMemoryUsed() {
        // Total and free are separate volatile reads, so they can come from different samples.
        return mTotalMemoryKb - mFreeMemoryKb;
    }

    /**
     * Memory used by this process in KB (PSS).
     */
    long getProcessMemory() {
        return mProcessMemoryKb;
    }

    private void sampleMemory() {
        Context ctx = mContextRef.get();
        if (ctx == null) {
            return;
        }
        // The catch keeps the periodic task alive. A failure partway leaves the later fields
        // holding the previous sample.
        try {
            // Total: from /proc/meminfo
            mTotalMemoryKb = readTotalMemory();

            // Free: from ActivityManager.MemoryInfo
            mFreeMemoryKb = readFreeMemory(ctx);

            // Process memory: PSS
            mProcessMemoryKb = readProcessMemory(ctx);
        } catch (Exception e) {
            AlivcLog.e(TAG, "sampleMemory error: " + e.getMessage());
        }
    }

    /**
     * Read total system memory from /proc/meminfo.
     */
    private long readTotalMemory() {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader("/proc/meminfo"), 8192);
            String line;
            while ((line = reader.readLine()) != null) {
                // The first line containing "MemTotal" wins.
                if (line.contains("MemTotal")) {
                    String[] parts = line.split(":");
                    if (parts.length > 1) {
                        String value = parts[1].trim();
                        // Value is like "2345678 kB"
                        String[] numParts = value.split("\\s+");
                        // Example: "MemTotal:    3823456 kB" gives 3823456. A
                        // NumberFormatException is not caught here and reaches the catch in
                        // sampleMemory.
                        return Long.parseLong(numParts[0]);
                    }
                }
            }
        } catch (IOException e) {
            AlivcLog.e(TAG, "readTotalMemory error: " + e.getMessage());
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ignored) {
                }
            }
        }
        // Returned on an IOException or when no MemTotal line is found.
        return 0;
    }

    /**
     * Read system available memory in KB from ActivityManager.MemoryInfo.
     */
    private long readFreeMemory(Context ctx) {
        ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) {
            return 0;
        }
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);
        // Integer division truncates, e.g. 2147483648 bytes gives 2097152 KB.
        return mi.availMem / 1024; // bytes → KB
    }

    /**
     * Read this process' PSS (Proportional Set Size) in KB via ActivityManager.getProcessMemoryInfo().
     * PSS accounts for shared memory divided proportionally among processes.
     */
    private long readProcessMemory(Context ctx) {
        ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) {
            return 0;
        }
        int pid = android.os.Process.myPid();
        Debug.MemoryInfo[] memInfos = am.getProcessMemoryInfo(new int[]{pid});
        if (memInfos != null && memInfos.length > 0) {
            // getTotalPss is already in KB, so no conversion is needed.
            return memInfos[0].getTotalPss();
        }
        return 0;
    }
}
