package com.alibaba.aoq.clientsdk.screenshare;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.alibaba.aoq.clientsdk.AoqClientEngine;

/**
 * Foreground service of type mediaProjection that internal screen capture runs under. start()
 * starts it with the notification from the config's factory and then calls onReady (or
 * onFailure); stop() stops it. The request of the last start() is the only one served: a stop,
 * or a newer start, drops an earlier request that the service has not taken yet.
 */
public class AoqScreenShareForegroundService extends Service {
    private static final int NOTIFICATION_ID = 0x414f51;

    interface FailureCallback {
        void onFailure(String detail);
    }

    interface StopErrorCallback {
        void onError(String stage, Throwable exception);
    }

    private static final class Request {
        final AoqClientEngine.AoqNotificationFactory factory;
        final Runnable onReady;
        final FailureCallback onFailure;

        Request(AoqClientEngine.AoqNotificationFactory factory, Runnable onReady, FailureCallback onFailure) {
            this.factory = factory;
            this.onReady = onReady;
            this.onFailure = onFailure;
        }
    }

    private static Request sPending;

    static void start(Context context, AoqClientEngine.AoqNotificationFactory factory,
                      Runnable onReady, FailureCallback onFailure) {
        Request request = new Request(factory, onReady, onFailure);
        synchronized (AoqScreenShareForegroundService.class) {
            sPending = request;
        }
        Intent intent = new Intent(context, AoqScreenShareForegroundService.class);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
        } catch (RuntimeException exception) {
            synchronized (AoqScreenShareForegroundService.class) {
                if (sPending != request) {
                    return;
                }
                sPending = null;
            }
            onFailure.onFailure("stage=service_start " + Log.getStackTraceString(exception));
        }
    }

    static void stop(Context context, StopErrorCallback onError) {
        synchronized (AoqScreenShareForegroundService.class) {
            sPending = null;
        }
        try {
            context.stopService(new Intent(context, AoqScreenShareForegroundService.class));
        } catch (RuntimeException exception) {
            onError.onError("service_stop", exception);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Request request;
        synchronized (AoqScreenShareForegroundService.class) {
            request = sPending;
            sPending = null;
        }
        if (request == null) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        try {
            Notification notification = request.factory != null
                    ? request.factory.createNotification(this) : null;
            if (notification == null) {
                throw new IllegalStateException("no notification from the config's notificationFactory");
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(NOTIFICATION_ID, notification,
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
            } else {
                startForeground(NOTIFICATION_ID, notification);
            }
        } catch (RuntimeException exception) {
            request.onFailure.onFailure("stage=service_foreground " + Log.getStackTraceString(exception));
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        request.onReady.run();
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        stopForeground(STOP_FOREGROUND_REMOVE);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
