/*
 * Singleton that gathers device readings for the engine. start first runs stop, then creates a
 * memory monitor, a CPU tracker, an app-state monitor (only for an Application context) and a
 * default-network callback. stop tears all of these down and drops the delegate. Network changes
 * are reduced to a reachability and type pair, deduplicated and sent to the delegate, while
 * app-state changes go from AoqAppStateMonitor straight to it. The synchronized getters return CPU
 * and memory readings, or 0 while stopped, and the orientation sits in a static field that start
 * and stop never touch.
 */
package com.alibaba.aoq.clientsdk.devicemonitor;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import com.alibaba.aoq.clientsdk.devicemonitor.appstate.AoqAppStateMonitor;

import org.webrtc.aoq.utils.AlivcLog;

/**
 * Device readings for the engine. While started it runs the memory monitor, the CPU tracker, the
 * app-state monitor and a watch on the default network. Network and app-state changes go to the
 * delegate; CPU, memory and orientation stay here for the native hardware-info object (created by
 * nativeCreateHardWareInfo) to read through the getters.
 */
public final class AoqDeviceMonitor {
    private static final String TAG = "AoqDeviceMonitor";

    public interface Delegate {
        void onNetStatusChanged(AoqDeviceMonitorTypes.NetStatusInfo info);

        void onAppStateChanged(AoqDeviceMonitorTypes.AppStateInfo info);
    }

    private static final AoqDeviceMonitor sInstance = new AoqDeviceMonitor();

    /**
     * Device orientation in degrees (0, 90, 180, 270), kept even while the monitor is stopped.
     */
    private static volatile int sOrientation;

    private AoqMemoryMonitor memoryMonitor;
    private AoqProcessCpuTracker cpuTracker;
    private AoqAppStateMonitor appStateMonitor;
    private ConnectivityManager connectivityManager;
    private ConnectivityManager.NetworkCallback networkCallback;
    private Delegate delegate;
    /**
     * Last pair sent to the delegate, compared against in reportNetStatus.
     */
    private AoqDeviceMonitorTypes.NetStatusInfo lastNetStatus;

    private AoqDeviceMonitor() {
    }

    public static AoqDeviceMonitor getInstance() {
        return sInstance;
    }

    public static void setOrientation(int orientation) {
        sOrientation = orientation;
    }

    public static int getOrientation() {
        return sOrientation;
    }

    /**
     * A second start replaces the first, delegate included. The current network and app state are
     * reported at once, then each change.
     */
    public synchronized void start(Context context, Delegate delegate) {
        // Tears down any earlier run first, so its network callback is unregistered and its
        // in-flight callbacks fail the source check in reportNetStatus.
        stop();
        // Falls back to the given context when it has no application context.
        Context appContext = context.getApplicationContext() != null
                ? context.getApplicationContext() : context;
        this.delegate = delegate;
        AlivcLog.i(TAG, "start");

        memoryMonitor = new AoqMemoryMonitor(appContext);
        memoryMonitor.start(0);
        cpuTracker = new AoqProcessCpuTracker();
        cpuTracker.start(appContext, 0);
        // Only an Application context gets app-state reports; delegate::onAppStateChanged binds
        // the delegate now and throws NullPointerException if it is null.
        if (appContext instanceof Application) {
            appStateMonitor = new AoqAppStateMonitor();
            appStateMonitor.start((Application) appContext, delegate::onAppStateChanged);
        }
        startNetworkWatch(appContext);
    }

    public synchronized void stop() {
        if (memoryMonitor != null) {
            memoryMonitor.stop();
            memoryMonitor = null;
        }
        if (cpuTracker != null) {
            cpuTracker.stop();
            cpuTracker = null;
        }
        if (appStateMonitor != null) {
            appStateMonitor.stop();
            appStateMonitor = null;
        }
        if (networkCallback != null) {
            try {
                // A failure is logged, not thrown, so the remaining fields are still cleared.
                connectivityManager.unregisterNetworkCallback(networkCallback);
            } catch (RuntimeException e) {
                AlivcLog.w(TAG, "unregisterNetworkCallback: " + e.getMessage());
            }
            networkCallback = null;
        }
        connectivityManager = null;
        // With lastNetStatus cleared, the first report of the next start goes out even if the
        // network is unchanged.
        lastNetStatus = null;
        delegate = null;
    }

    private void startNetworkWatch(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return;
        }
        connectivityManager = cm;
        Network active = cm.getActiveNetwork();
        // Reports the network as it is now; the null source passes the check in reportNetStatus
        // even though networkCallback is not yet assigned.
        reportNetStatus(null, active != null ? cm.getNetworkCapabilities(active) : null);
        ConnectivityManager.NetworkCallback callback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
                // Passes itself as the source, so a callback left over from an earlier start is
                // ignored.
                reportNetStatus(this, capabilities);
            }

            @Override
            public void onLost(Network network) {
                // A lost default network is reported as not reachable with type none.
                reportNetStatus(this, null);
            }
        };
        networkCallback = callback;
        try {
            cm.registerDefaultNetworkCallback(callback);
        } catch (RuntimeException e) {
            AlivcLog.e(TAG, "registerDefaultNetworkCallback: " + e.getMessage());
            // Left null, so stop does not try to unregister a callback that was never registered.
            networkCallback = null;
        }
    }

    /**
     * Reports only changes, and nothing from a callback of an earlier start.
     */
    private synchronized void reportNetStatus(ConnectivityManager.NetworkCallback source,
                                              NetworkCapabilities capabilities) {
        // delegate is null after stop, so nothing is reported then.
        if (delegate == null || (source != null && source != networkCallback)) {
            return;
        }
        AoqDeviceMonitorTypes.NetStatusInfo info = toNetStatus(capabilities);
        // NetStatusInfo has no equals, so the two fields are compared: a Wi-Fi capability update
        // that stays Reachable/Wifi is dropped, while a move to cellular sends Reachable/Cellular.
        if (lastNetStatus != null && lastNetStatus.reachability == info.reachability
                && lastNetStatus.netType == info.netType) {
            return;
        }
        lastNetStatus = info;
        // The delegate runs with this object's lock held.
        delegate.onNetStatusChanged(info);
    }

    private static AoqDeviceMonitorTypes.NetStatusInfo toNetStatus(NetworkCapabilities caps) {
        // Without the internet capability the network counts as unreachable, whatever its
        // transport.
        if (caps == null || !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
            return new AoqDeviceMonitorTypes.NetStatusInfo(
                    AoqDeviceMonitorTypes.AoqNetReachability.AoqNetReachabilityNotReachable,
                    AoqDeviceMonitorTypes.AoqNetType.AoqNetTypeNone);
        }
        AoqDeviceMonitorTypes.AoqNetType type;
        // Transports are checked in the order Wi-Fi, cellular, Ethernet, so a network reporting
        // both Wi-Fi and cellular counts as Wi-Fi.
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
            type = AoqDeviceMonitorTypes.AoqNetType.AoqNetTypeWifi;
        } else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
            type = AoqDeviceMonitorTypes.AoqNetType.AoqNetTypeCellular;
        } else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
            type = AoqDeviceMonitorTypes.AoqNetType.AoqNetTypeEthernet;
        } else {
            type = AoqDeviceMonitorTypes.AoqNetType.AoqNetTypeOther;
        }
        return new AoqDeviceMonitorTypes.NetStatusInfo(
                AoqDeviceMonitorTypes.AoqNetReachability.AoqNetReachabilityReachable, type);
    }

    // ==================== Readings for the native hardware info ====================

    public synchronized float getSystemCpuPercent() {
        // 0 while stopped, as cpuTracker is null then; synchronized so that start or stop cannot
        // replace the tracker during the read.
        return cpuTracker != null ? cpuTracker.getTotalSysCpuPercent() : 0f;
    }

    public synchronized float getProcessCpuPercent() {
        return cpuTracker != null ? cpuTracker.getMyPidCpuPercent() : 0f;
    }

    /**
     * Memory readings in KB; 0 while stopped or before the first sample.
     */
    public synchronized long getSystemTotalMemory() {
        return memoryMonitor != null ? memoryMonitor.getSystemTotalMemory() : 0;
    }

    public synchronized long getSystemMemoryUsed() {
        return memoryMonitor != null ? memoryMonitor.getSystemMemoryUsed() : 0;
    }

    public synchronized long getProcessMemory() {
        return memoryMonitor != null ? memoryMonitor.getProcessMemory() : 0;
    }

    public native void nativeCreateHardWareInfo();

    public native void nativeDestroyHardWareInfo();
}
