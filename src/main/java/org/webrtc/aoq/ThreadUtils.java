package org.webrtc.aoq;

import android.os.Handler;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

/**
 * Runs work synchronously on a handler's thread.
 */
public class ThreadUtils {

    /**
     * Runs callable on the handler's thread ahead of everything already queued and waits for its
     * result. Interrupts do not stop the wait; they are restored afterwards. Runs inline when
     * called on that thread. An exception thrown by callable is rethrown here, wrapped unless it
     * is unchecked and thrown inline. Throws IllegalStateException once the looper has quit.
     */
    public static <V> V invokeAtFrontUninterruptibly(final Handler handler, final Callable<V> callable) {
        if (handler.getLooper().getThread() == Thread.currentThread()) {
            try {
                return callable.call();
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        final Object[] result = new Object[1];
        final Throwable[] thrown = new Throwable[1];
        final CountDownLatch barrier = new CountDownLatch(1);
        boolean posted = handler.postAtFrontOfQueue(new Runnable() {
            @Override
            public void run() {
                try {
                    result[0] = callable.call();
                } catch (Throwable e) {
                    thrown[0] = e;
                }
                barrier.countDown();
            }
        });
        if (!posted) {
            throw new IllegalStateException("The handler's looper has quit");
        }
        awaitUninterruptibly(barrier);
        if (thrown[0] != null) {
            throw new RuntimeException(thrown[0]);
        }
        @SuppressWarnings("unchecked")
        V value = (V) result[0];
        return value;
    }

    /**
     * Runnable form of {@link #invokeAtFrontUninterruptibly(Handler, Callable)}.
     */
    public static void invokeAtFrontUninterruptibly(final Handler handler, final Runnable runner) {
        invokeAtFrontUninterruptibly(handler, new Callable<Void>() {
            @Override
            public Void call() {
                runner.run();
                return null;
            }
        });
    }

    private static void awaitUninterruptibly(CountDownLatch latch) {
        boolean wasInterrupted = false;
        while (true) {
            try {
                latch.await();
                break;
            } catch (InterruptedException e) {
                wasInterrupted = true;
            }
        }
        if (wasInterrupted) {
            Thread.currentThread().interrupt();
        }
    }
}
