/*
 * Checks the app-state monitor's background delay on the main looper, and the CPU tracker's
 * percentages. Process.readProcFile is shadowed by ProcFiles, so the tracker reads counters the
 * test sets. The CPU test swaps ProcFiles.files while the tracker samples on its own schedule, and
 * awaitPercent polls until the expected value shows.
 */
package com.alibaba.aoq.clientsdk.devicemonitor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.Process;

import com.alibaba.aoq.clientsdk.devicemonitor.appstate.AoqAppStateMonitor;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AoqDeviceMonitorTest.ProcFiles.class)
public class AoqDeviceMonitorTest {

    /**
     * Serves /proc/stat and the process stat file from {@code files}; both reads of one sample
     * see the same pair.
     */
    @Implements(Process.class)
    public static class ProcFiles extends ShadowProcess {
        /**
         * Row 0 feeds /proc/stat and row 1 the process stat file. The field is volatile because
         * the test swaps it while the tracker reads.
         */
        static volatile long[][] files;
        /**
         * Snapshot of files, taken at the /proc/stat read.
         */
        private static long[][] sample;

        @Implementation
        protected static boolean readProcFile(String file, int[] format, String[] outStrings,
                                              long[] outLongs, float[] outFloats) {
            // Taking the snapshot only on /proc/stat relies on that file being read first in each
            // sample. That way a swap between the two reads cannot mix old and new counters.
            if (file.equals("/proc/stat")) sample = files;
            long[] source = sample[file.equals("/proc/stat") ? 0 : 1];
            // Copies the row into the caller's longs; the format and the other out arrays are not
            // used.
            System.arraycopy(source, 0, outLongs, 0, source.length);
            return true;
        }
    }

    /**
     * Background is reported only after 500 ms of pause: a resume at 300 ms reports nothing, and
     * at 499 ms only the first Foreground has been seen.
     */
    @Test
    public void appStateReportsBackgroundOnlyAfterTheDebounce() {
        List<String> seen = new ArrayList<>();
        AoqAppStateMonitor monitor = new AoqAppStateMonitor();
        monitor.start(RuntimeEnvironment.getApplication(), info -> seen.add(info.runState.name()));
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        // Switching activities: a resume within the window reports nothing.
        activity.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        activity.resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        activity.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(499));
        assertEquals(1, seen.size());
        // The 500th ms posts Background and the next resume posts Foreground; after stop, a pause
        // reports nothing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        activity.resume();
        monitor.stop();
        activity.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(List.of("AoqAppRunStateForeground", "AoqAppRunStateBackground", "AoqAppRunStateForeground"), seen);
    }

    /**
     * Polls up to 300 times, 10 ms apart, until the system percentage matches exactly, then checks
     * both values within 0.001.
     */
    private static void awaitPercent(AoqProcessCpuTracker tracker, float system, float process)
            throws InterruptedException {
        for (int i = 0; i < 300 && tracker.getTotalSysCpuPercent() != system; i++) {
            Thread.sleep(10);
        }
        assertEquals(system, tracker.getTotalSysCpuPercent(), 0.001f);
        assertEquals(process, tracker.getMyPidCpuPercent(), 0.001f);
    }

    @Test
    public void cpuPercentagesComeFromTheDeltasBetweenSamples() throws Exception {
        // user, nice, system, idle, iowait, irq, softirq; then utime and stime of this process.
        ProcFiles.files = new long[][]{{100, 20, 30, 800, 30, 10, 10}, {0, 0, 20, 10, 0, 0}};
        AoqProcessCpuTracker tracker = new AoqProcessCpuTracker();
        // Starts sampling with 20 as the interval argument; the finally block stops the tracker
        // even when an assertion fails.
        tracker.start(RuntimeEnvironment.getApplication(), 20);
        try {
            // Measured from zero starting counters: user+nice+system is 150 of a 1000 total, 15%,
            // and utime+stime is 20+10 = 30 of 1000, 3%.
            awaitPercent(tracker, 15f, 3f);
            // Unchanged counters give no interval to divide by: the last percentages stay.
            Thread.sleep(60);
            awaitPercent(tracker, 15f, 3f);
            // user+system grew by 50 of 200, the process by 10: 25% and 5%.
            ProcFiles.files = new long[][]{{130, 30, 40, 950, 30, 10, 10}, {0, 0, 26, 14, 0, 0}};
            awaitPercent(tracker, 25f, 5f);
            // The process share is capped at the system share.
            ProcFiles.files = new long[][]{{150, 40, 70, 1090, 30, 10, 10}, {0, 0, 126, 14, 0, 0}};
            // Busy time grows 260 - 200 = 60 of a 200 total, 30%. The process grows 140 - 40 =
            // 100, which would be 50%, so it is cut to 30%.
            awaitPercent(tracker, 30f, 30f);
        } finally {
            tracker.stop();
        }
    }
}
