/*
 * Samples system-wide and own-process CPU usage on one background thread and publishes them as
 * percentages in two volatile fields that any thread may read. start picks one of two paths once.
 * If the android.os.Process.readProcFile method is found by reflection, each tick parses
 * /proc/stat and /proc/<pid>/stat into long arrays and turns the counter deltas since the previous
 * tick into percentages. Otherwise each tick runs the top command and reads this process' CPU
 * column. The delta path keeps its previous counters in fields that only the scheduler thread
 * touches.
 */
package com.alibaba.aoq.clientsdk.devicemonitor;

import android.app.ActivityManager;
import android.content.Context;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.webrtc.aoq.utils.AlivcLog;

/**
 * Tracks CPU usage for both system-wide and this process.
 */
class AoqProcessCpuTracker implements Serializable {
    private static final String TAG = "AoqProcessCpuTracker";

    /**
     * Used when start is given a zero or negative interval.
     */
    private static final int DEFAULT_SAMPLE_PERIOD_MS = 2000;

    /**
     * Filled through SYSTEM_CPU_FORMAT with the seven numbers after the "cpu" label of /proc/stat,
     * in order: user, nice, system, idle, iowait, irq and softirq. mStatsData receives the six
     * fields flagged PROC_OUT_LONG in PROCESS_STATS_FORMAT.
     */
    private final long[] mSysCpu = new long[7];
    private final long[] mStatsData = new long[6];

    /**
     * Cumulative system counters from the previous tick. They start at zero, so the first tick
     * measures usage since boot rather than over one interval.
     */
    private long mBaseUserTime;
    private long mBaseSystemTime;
    private long mBaseIdleTime;
    private long mBaseIrqTime;
    private long mBaseSoftIrqTime;
    private long mBaseIoWaitTime;

    /**
     * The same for this process' user and system times.
     */
    private long mProcessBaseUserTime;
    private long mProcessBaseSystemTime;

    private ScheduledExecutorService mScheduler;

    /**
     * Null when the reflective lookup fails; that also selects the top path.
     */
    private Method mReadProcFile;
    private String mPidStatFile;

    // Read from any thread. volatile for visibility.
    private volatile float mTotalSysPercent;
    private volatile float mMyPidPercent;

    /**
     * Per-field flags for readProcFile. Each format entry describes one space-terminated field:
     * PROC_PARENS handles the parenthesized command name, PROC_COMBINE folds repeated separators,
     * and PROC_OUT_LONG stores the field into the next slot of the output array.
     * PROCESS_STAT_UTIME and PROCESS_STAT_STIME index that output array, not the raw field list.
     */
    private static final int PROC_SPACE_TERM = (int) ' ';
    private static final int PROC_OUT_LONG = 0x2000;
    private static final int PROC_PARENS = 0x200;
    private static final int PROCESS_STAT_STIME = 3;
    private static final int PROC_COMBINE = 0x100;
    private static final int PROCESS_STAT_UTIME = 2;

    /**
     * Describes 23 fields, six of them output. The third and fourth outputs come from the 14th and
     * 15th fields of /proc/<pid>/stat, which proc(5) defines as utime and stime.
     */
    private static final int[] PROCESS_STATS_FORMAT = new int[]{
            PROC_SPACE_TERM,
            PROC_SPACE_TERM | PROC_PARENS,
            PROC_SPACE_TERM,
            PROC_SPACE_TERM,
            PROC_SPACE_TERM,
            PROC_SPACE_TERM,
            PROC_SPACE_TERM,
            PROC_SPACE_TERM,
            PROC_SPACE_TERM,
            PROC_OUT_LONG | PROC_SPACE_TERM,
            PROC_SPACE_TERM,
            PROC_OUT_LONG | PROC_SPACE_TERM,
            PROC_SPACE_TERM,
            PROC_OUT_LONG | PROC_SPACE_TERM,
            PROC_OUT_LONG | PROC_SPACE_TERM,
            PROC_SPACE_TERM,
            PROC_SPACE_TERM,
            PROC_SPACE_TERM,
            PROC_SPACE_TERM,
            PROC_OUT_LONG | PROC_SPACE_TERM,
            PROC_SPACE_TERM,
            PROC_OUT_LONG | PROC_SPACE_TERM,
            PROC_SPACE_TERM,
    };

    /**
     * The first entry skips the "cpu" label and the run of spaces after it; the seven outputs fill
     * mSysCpu exactly.
     */
    private static final int[] SYSTEM_CPU_FORMAT = new int[]{
            PROC_SPACE_TERM | PROC_COMBINE,
            PROC_SPACE_TERM | PROC_OUT_LONG,
            PROC_SPACE_TERM | PROC_OUT_LONG,
            PROC_SPACE_TERM | PROC_OUT_LONG,
            PROC_SPACE_TERM | PROC_OUT_LONG,
            PROC_SPACE_TERM | PROC_OUT_LONG,
            PROC_SPACE_TERM | PROC_OUT_LONG,
            PROC_SPACE_TERM | PROC_OUT_LONG
    };

    AoqProcessCpuTracker() {
    }

    void start(Context ctx, int updateIntervalMs) {
        // For example, 0 or -5 becomes 2000 ms.
        int sampleInterval = updateIntervalMs > 0 ? updateIntervalMs : DEFAULT_SAMPLE_PERIOD_MS;

        AlivcLog.i(TAG, "start, interval=" + sampleInterval);
        // Built once here; updateCpuUsages returns early while it is still null.
        mPidStatFile = "/proc/" + android.os.Process.myPid() + "/stat";
        try {
            mReadProcFile = android.os.Process.class.getMethod("readProcFile", String.class,
                    int[].class, String[].class, long[].class, float[].class);
        } catch (NoSuchMethodException e) {
            AlivcLog.w(TAG, "readProcFile unavailable, sampling via top");
        }
        // The /proc path needs readProcFile; without it the top path takes the context.
        final Context topContext = mReadProcFile == null ? ctx : null;
        // A single thread runs every tick, so the base counters and the shared output arrays are
        // never used concurrently. The first tick runs at once.
        mScheduler = Executors.newSingleThreadScheduledExecutor(
                r -> new Thread(r, "Aoq-CpuTracker"));
        mScheduler.scheduleAtFixedRate(() -> updateCpuUsages(topContext),
                0, sampleInterval, TimeUnit.MILLISECONDS);
    }

    void stop() {
        if (mScheduler != null) {
            // Interrupts a tick in progress. Clearing the field makes a second stop a no-op.
            mScheduler.shutdownNow();
            mScheduler = null;
        }
    }

    /**
     * Returns this process' CPU usage in percentage.
     */
    float getMyPidCpuPercent() {
        return mMyPidPercent;
    }

    /**
     * Returns total system's CPU usage in percentage.
     */
    float getTotalSysCpuPercent() {
        return mTotalSysPercent;
    }

    /**
     * A non-null context means start chose the top path. Otherwise the tick subtracts the previous
     * counters from the current ones and expresses busy time as a share of all time spent in that
     * interval.
     */
    private void updateCpuUsages(Context context) {
        if (context != null) {
            getCpuDataViaTop(context.getApplicationContext());
            return;
        }
        if (mReadProcFile == null || mPidStatFile == null) {
            return;
        }
        try {
            boolean readOk;

            // readProcFile is static, so the receiver is null. When it returns false the tick ends
            // without touching the bases or the percentages.
            readOk = (Boolean) mReadProcFile.invoke(null, "/proc/stat", SYSTEM_CPU_FORMAT,
                    null, mSysCpu, null);
            if (!readOk) {
                return;
            }

            readOk = (Boolean) mReadProcFile.invoke(null, mPidStatFile, PROCESS_STATS_FORMAT,
                    null, mStatsData, null);
            if (!readOk) {
                return;
            }

            long processUserTime = mStatsData[PROCESS_STAT_UTIME];
            long processSystemTime = mStatsData[PROCESS_STAT_STIME];

            // If a counter goes backwards, the delta is clamped to zero instead of going negative.
            int processRelUserTime = (int) Math.max(0, processUserTime - mProcessBaseUserTime);
            int processRelSystemTime = (int) Math.max(0, processSystemTime - mProcessBaseSystemTime);

            // Nice time is counted as user time.
            long usertime = mSysCpu[0] + mSysCpu[1];
            long systemtime = mSysCpu[2];
            long idletime = mSysCpu[3];
            long iowaittime = mSysCpu[4];
            long irqtime = mSysCpu[5];
            long softirqtime = mSysCpu[6];

            int relUserTime = (int) Math.max(0, usertime - mBaseUserTime);
            int relSystemTime = (int) Math.max(0, systemtime - mBaseSystemTime);
            int relIdleTime = (int) Math.max(0, idletime - mBaseIdleTime);
            int relIoWaitTime = (int) Math.max(0, iowaittime - mBaseIoWaitTime);
            int relIrqTime = (int) Math.max(0, irqtime - mBaseIrqTime);
            int relSoftIrqTime = (int) Math.max(0, softirqtime - mBaseSoftIrqTime);

            long total = relUserTime + relSystemTime + relIdleTime + relIoWaitTime
                    + relIrqTime + relSoftIrqTime;

            // Example: deltas of 30 user, 10 system, 55 idle, 3 iowait, 1 irq and 1 softirq give a
            // total of 100 and a system figure of 40%. A process delta of 8 utime plus 2 stime
            // gives 10%, which is then capped at the system figure. When total is 1 or less, the
            // old percentages stay but the bases below still move forward.
            if (total > 1) {
                mTotalSysPercent = Math.min(100, Math.abs(
                        (relUserTime + relSystemTime) * 100.f / total));
                mMyPidPercent = Math.min(mTotalSysPercent, Math.abs(
                        (processRelUserTime + processRelSystemTime) * 100.f / total));
            }

            // Store current measurement for the next run
            mProcessBaseUserTime = processUserTime;
            mProcessBaseSystemTime = processSystemTime;
            mBaseUserTime = usertime;
            mBaseSystemTime = systemtime;
            mBaseIdleTime = idletime;
            mBaseIoWaitTime = iowaittime;
            mBaseIrqTime = irqtime;
            mBaseSoftIrqTime = softirqtime;

        } catch (Exception e) {
            // Ignore
        }
    }

    /**
     * Parses `top` command output to get this process' CPU usage.
     */
    private void getCpuDataViaTop(Context context) {
        Process process = null;
        BufferedReader bufferedReader = null;
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> runPs = am.getRunningAppProcesses();
            int processSize = 10;
            if (null != runPs) {
                processSize = runPs.size();
            }
            // Runs top for as many iterations as there are running app processes, or 10 when that
            // list is null. The loop ends when top exits and its output closes.
            process = Runtime.getRuntime().exec("top -n " + processSize);
            bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            int cpuIndex = -1;
            // On this path only the process figure is recomputed; the system figure is reset to
            // zero each tick and stays there.
            mTotalSysPercent = 0f;
            mMyPidPercent = 0f;
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                line = line.trim();
                if (TextUtils.isEmpty(line)) {
                    continue;
                }
                // A header line containing "CPU" sets the column index used for later rows. Rows
                // seen before any header are skipped at the check below.
                int tempIndex = getCpuColumnIndex(line);
                if (tempIndex != -1) {
                    cpuIndex = tempIndex;
                    continue;
                }
                if (line.startsWith(String.valueOf(android.os.Process.myPid()))) {
                    if (cpuIndex == -1) {
                        continue;
                    }
                    String[] param = line.split("\\s+");
                    if (param.length <= cpuIndex) {
                        continue;
                    }
                    String cpu = param[cpuIndex];
                    if (cpu.endsWith("%")) {
                        cpu = cpu.substring(0, cpu.lastIndexOf("%"));
                    }
                    // Dividing by the core count turns a per-core reading into a share of all
                    // cores; for example, "24%" on 4 cores gives 6.0.
                    mMyPidPercent = Float.parseFloat(cpu) / Runtime.getRuntime().availableProcessors();
                }
            }
        } catch (IOException e) {
            AlivcLog.e(TAG, "getCpuDataViaTop error: " + e.getMessage());
        } finally {
            if (process != null) {
                process.destroy();
            }
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Returns the index of the first whitespace-separated token containing "CPU", such as "CPU%",
     * or -1 for a line that is not a header.
     */
    private int getCpuColumnIndex(String tabTitle) {
        if (tabTitle.contains("CPU")) {
            String[] titleArr = tabTitle.split("\\s+");
            for (int i = 0; i < titleArr.length; i++) {
                if (titleArr[i].contains("CPU")) {
                    return i;
                }
            }
        }
        return -1;
    }
}
