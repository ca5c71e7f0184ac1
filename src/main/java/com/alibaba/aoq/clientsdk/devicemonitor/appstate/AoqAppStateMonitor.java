/*
 * Reports the app's foreground and background transitions to one observer by listening to activity
 * resume and pause callbacks. A resume cancels any pending background check and reports foreground
 * if the app was in background. A pause schedules a check on the main looper that reports
 * background only if no resume arrives within the debounce window, so moving between activities
 * produces no event. start assumes and reports foreground, and stop unregisters the callbacks and
 * cancels any pending check.
 */
package com.alibaba.aoq.clientsdk.devicemonitor.appstate;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.aoq.clientsdk.devicemonitor.AoqDeviceMonitorTypes;

/**
 * Application lifecycle (foreground/background) monitor based on ActivityLifecycleCallbacks.
 * Only track the current resume activity/pause activity
 */
public class AoqAppStateMonitor {

    /**
     * Example: activity A pauses at t=0 and B resumes at t=120 ms, so the check is cancelled and
     * nothing is reported. Pressing home pauses with no resume, so background fires at t=500 ms.
     */
    private static final long BACKGROUND_DEBOUNCE_MS = 500;

    public interface Observer {
        void onAppStateChanged(AoqDeviceMonitorTypes.AppStateInfo info);
    }

    /**
     * These fields are read and written on the main thread, where both the lifecycle callbacks and
     * the handler's posted checks run.
     */
    private boolean started = false;
    private boolean isForeground = true;

    private Application application;
    private Observer observer;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Runnable pendingBackgroundCheck;

    /**
     * A repeated start stops the earlier session first, so only the latest observer stays
     * registered. observer must be non-null, because it is called at once below.
     */
    public void start(Application app, Observer observer) {
        if (started) {
            stop();
        }
        this.application = app;
        this.observer = observer;
        this.started = true;
        this.isForeground = true;

        app.registerActivityLifecycleCallbacks(lifecycleCallbacks);

        // report initial foreground state
        observer.onAppStateChanged(new AoqDeviceMonitorTypes.AppStateInfo(
                AoqDeviceMonitorTypes.AoqAppRunState.AoqAppRunStateForeground));
    }

    public void stop() {
        if (!started) {
            return;
        }
        started = false;
        // Cancelling here keeps a queued check from reporting after stop; the check also tests
        // started as a second guard.
        cancelPendingCheck();

        if (application != null) {
            application.unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
        }
        this.observer = null;
        this.application = null;
    }

    /**
     * Reflects the last reported state. Before any start it reports foreground, because
     * isForeground defaults to true.
     */
    public AoqDeviceMonitorTypes.AppStateInfo getCurrentState() {
        return new AoqDeviceMonitorTypes.AppStateInfo(
                isForeground
                        ? AoqDeviceMonitorTypes.AoqAppRunState.AoqAppRunStateForeground
                        : AoqDeviceMonitorTypes.AoqAppRunState.AoqAppRunStateBackground);
    }

    private final Application.ActivityLifecycleCallbacks lifecycleCallbacks =
            new Application.ActivityLifecycleCallbacks() {
                @Override
                public void onActivityResumed(Activity activity) {
                    cancelPendingCheck();
                    if (!isForeground) {
                        isForeground = true;
                        notifyStateChanged(
                                AoqDeviceMonitorTypes.AoqAppRunState.AoqAppRunStateForeground);
                    }
                }

                @Override
                public void onActivityPaused(Activity activity) {
                    // If any activity resumes within BACKGROUND_DEBOUNCE_MS, onActivityResumed
                    // cancels this pending check and we stay foreground.
                    cancelPendingCheck();
                    pendingBackgroundCheck = () -> {
                        // The isForeground test keeps repeated pauses from reporting background
                        // twice.
                        if (isForeground && started) {
                            isForeground = false;
                            notifyStateChanged(
                                    AoqDeviceMonitorTypes.AoqAppRunState.AoqAppRunStateBackground);
                        }
                    };
                    mainHandler.postDelayed(pendingBackgroundCheck, BACKGROUND_DEBOUNCE_MS);
                }

                @Override
                public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                }

                @Override
                public void onActivityStarted(Activity activity) {
                }

                @Override
                public void onActivityStopped(Activity activity) {
                }

                @Override
                public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                }

                @Override
                public void onActivityDestroyed(Activity activity) {
                }
            };

    private void cancelPendingCheck() {
        if (pendingBackgroundCheck != null) {
            mainHandler.removeCallbacks(pendingBackgroundCheck);
            pendingBackgroundCheck = null;
        }
    }

    private void notifyStateChanged(AoqDeviceMonitorTypes.AoqAppRunState state) {
        // After stop clears the observer, state changes are silently dropped.
        Observer obs = observer;
        if (obs != null) {
            obs.onAppStateChanged(new AoqDeviceMonitorTypes.AppStateInfo(state));
        }
    }
}
