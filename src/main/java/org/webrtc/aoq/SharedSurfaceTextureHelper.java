/*
 * Lets several SurfaceTexture helpers that are created under the same thread name share one
 * handler thread and its GL context, and hands each helper's frames to a listener. create() looks
 * up or starts a reference-counted SharedHandler keyed by thread name, then builds the helper on
 * that thread. The constructor binds the GL context once per thread and creates the OES texture
 * and its SurfaceTexture. Frame-available callbacks feed tryDeliverTextureFrame, which updates the
 * image, may copy it into a small pool of 2D textures, and calls the listener. returnTextureFrame
 * either frees a copy or frees the OES texture, and then either delivers the next frame or
 * finishes a deferred release, with updateTexLock serializing texture updates against YUV
 * conversion and outside use.
 */
package org.webrtc.aoq;

import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.util.Size;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

import org.webrtc.aoq.utils.AlivcLog;

public class SharedSurfaceTextureHelper extends SurfaceTextureHelper {
    private static final String TAG = "SharedSurfaceTextureHelper";
    private static final Object sLock = new Object();
    /**
     * Keyed by thread name. An entry leaves the map only through quitLooper, once its handler's
     * reference count reaches zero.
     */
    private static ConcurrentHashMap<String, SharedHandler> contextHandlerMap = new ConcurrentHashMap<>();
    /**
     * Serializes surfaceTexture.updateTexImage() against YUV conversion and against callers
     * bracketing texture use with lockBeforeUseTexture/unlockAfterUseTexture.
     */
    private ReentrantLock updateTexLock = new ReentrantLock();

    /**
     * Matches by identity rather than by key. If a dying handler was already replaced under the
     * same name by create(), the newer entry is left in place.
     */
    private static void removeHandlerFromMap(SharedHandler handler) {
        synchronized (sLock) {
            String keyName = null;
            for (Map.Entry<String, SharedHandler> entry : contextHandlerMap.entrySet()) {
                if (entry.getValue() == handler) {
                    keyName   =  entry.getKey();
                    break;
                }
            }
            if (keyName != null) {
                contextHandlerMap.remove(keyName);
            }
        }
    }

    /**
     * Passes bindContext false, so the shared thread gets its own pixel-buffer EglBase instead of
     * binding the caller's context directly.
     */
    public static SharedSurfaceTextureHelper create(final String threadName,
                                                    final EglBase.Context sharedContext) {
        return create(threadName, "", sharedContext, false);
    }

    public static SharedSurfaceTextureHelper create(final String threadName,
                                                    final String ssrc,
                                                    final EglBase.Context sharedContext, final boolean bindContext) {
        SharedHandler sharedHandler = null;
        synchronized (sLock) {
            if (contextHandlerMap.containsKey(threadName)) {
                sharedHandler = contextHandlerMap.get(threadName);
                // addRefCount() returns false once the count has reached zero, meaning that
                // handler's looper is quitting. In that case a fresh thread replaces it under the
                // same name.
                if ((sharedHandler != null) && !sharedHandler.addRefCount()) {
                    sharedHandler = null;
                }
            }

            if (sharedHandler == null) {
                // Create a new handler thread for this thread name.
                final HandlerThread thread = new HandlerThread(threadName, Process.THREAD_PRIORITY_VIDEO);
                thread.start();
                // The new handler starts with a reference count of 1, which accounts for this
                // caller.
                sharedHandler = new SharedHandler(thread.getLooper());
                contextHandlerMap.put(threadName, sharedHandler);
            }
        }
        final SharedHandler finalHandler = sharedHandler;
        // Construction runs on the handler thread so the GL calls in the constructor use that
        // thread's context. If binding fails, the constructor has already dropped its reference
        // before the exception is logged here and null is returned.
        return ThreadUtils.invokeAtFrontUninterruptibly(finalHandler, new Callable<SharedSurfaceTextureHelper>() {
            @Override
            public SharedSurfaceTextureHelper call() {
                try {
                    return new SharedSurfaceTextureHelper(sharedContext, finalHandler, bindContext, ssrc);
                } catch (RuntimeException e) {
                    AlivcLog.e(TAG, threadName + " create failure:" + e.getMessage());
                    return null;
                }
            }
        });
    }

    /**
     * The helper registers in the handler's reference set before binding, so removeRefInstance on
     * a bind failure can give back the count taken in create().
     */
    protected SharedSurfaceTextureHelper(EglBase.Context sharedContext, Handler handler, boolean bindContext, String ssrc) {

        mBindSSRC = ssrc;

        this.handler = (SharedHandler) handler;
        this.handler.addRefInstance(this);


        // The GL context is bound only once per shared thread.
        if (!this.handler.isBindedGLContext()) {
            try {
                this.handler.bindedGLContext(sharedContext, bindContext);
            } catch (Exception exception) {
                this.handler.removeRefInstance(this);
                throw exception;
            }
        }

        // The count spans every live helper in the process and is decremented in release(). With
        // eight helpers alive, the next one sees 9 > 8 and copies its frames into pooled 2D
        // textures.
        if (sGlobalRefCount.incrementAndGet() > 8) {
            mIsRenderCacheMode = true;
        } else {
            mIsRenderCacheMode = false;
        }
        oesTextureId = GlUtil.generateTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
        surfaceTexture = new SurfaceTexture(oesTextureId);
        // tryDeliverTextureFrame throws unless it runs on the handler thread, so this relies on
        // the callback arriving on the thread that built the SurfaceTexture.
        surfaceTexture.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {
            @Override
            public void onFrameAvailable(SurfaceTexture st) {
                hasPendingTexture = true;
                tryDeliverTextureFrame();
            }
        });

        if (isRenderCacheMode()) {
            // Two 2D textures are allocated here, on the GL thread. Their storage is sized later,
            // on the first copy.
            mTextureCachePool = new SimpleTexturePool(2);
            mTextureCachePool.buildTexturePool();
        }
    }

    @Override
    public void startListening(final SurfaceTextureHelper.OnTextureFrameAvailableListener listener) {
        // Any previous or still-pending listener is cleared synchronously before the new one is
        // queued.
        if (this.listener != null || pendingListener  != null) {
            this.stopListening();
        }
        // The listener must implement OnTexture2DFrameAvailableListener, or this cast throws.
        this.pendingListener  = (OnTexture2DFrameAvailableListener) listener;
        handler.post(setListenerRunnable);
    }

    @Override
    public void stopListening() {
        AlivcLog.d(TAG, "stopListening()");
        // The queued install is removed first, so a pending setListenerRunnable cannot run after
        // the stop.
        handler.removeCallbacks(setListenerRunnable);
        ThreadUtils.invokeAtFrontUninterruptibly(handler, new Runnable() {
            @Override
            public void run() {
                SharedSurfaceTextureHelper.this.listener = null;
                SharedSurfaceTextureHelper.this.pendingListener = null;
            }
        });
    }

    /**
     * Runs on the handler thread, so the listener swap never races with tryDeliverTextureFrame.
     */
    final Runnable setListenerRunnable = new Runnable() {
        @Override
        public void run() {
            AlivcLog.d(TAG, "Setting listener to " + pendingListener);
            listener = pendingListener;
            pendingListener = null;
            // May have a pending frame from the previous capture session - drop it.
            if (hasPendingTexture) {
                // Calling updateTexImage() is neccessary in order to receive new frames.
                updateTexImage();
                hasPendingTexture = false;
            }
        }
    };

    @Override
    public SurfaceTexture getSurfaceTexture() {
        return surfaceTexture;
    }


    @Override
    public boolean isNeedUpdateTexture() {
        // Without a pool this is always true. With a pool, it is true only if a pooled texture
        // becomes available within the 3 ms poll.
        boolean needUpdate = true;
        if (mTextureCachePool != null) {
            needUpdate = mTextureCachePool.isIdleTexture();
        }
        return needUpdate;
    }


    @Override
    public void updateTextureSize(final int newWidth, final int newHeight) {
        // Applied on the handler thread. The pool only records the size; readyCopier reallocates a
        // texture's storage on its next copy.
        handler.post(new Runnable() {
            @Override
            public void run() {
                surfaceTexture.setDefaultBufferSize(newWidth, newHeight);
                if (mTextureCachePool != null) {
                    mTextureCachePool.updateTextureSize(newWidth, newHeight);
                }
            }
        });
    }

    @Override
    public boolean isRenderCacheMode() {
        return mIsRenderCacheMode;
    }

    @Override
    public Handler getHandler() {
        return handler;
    }

    @Override
    public void returnTextureFrame() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Frames come back in delivery order, and the OES texture goes out only after the
                // copies before it, so each call frees the oldest outstanding copy, or the OES
                // texture once no copy is out.
                if (mWaitRenderFinishedTextureList.size() > 0 && mTextureCachePool != null) {
                    int textureId = mWaitRenderFinishedTextureList.remove(0);
                    mTextureCachePool.cacheTexture(textureId);
                } else {
                    isTextureInUse =  false;
                }
                if (isQuitting) {
                    // A copy still out at dispose does not defer release, which may have run.
                    if (!isTextureInUse && !isTextureReleased) {
                        release();
                    }
                } else {
                    // A frame that arrived while the texture was out is delivered now, since its
                    // callback found isTextureInUse set.
                    tryDeliverTextureFrame();
                }
            }
        });
    }

    @Override
    public void dispose() {
        // Release is deferred while the OES texture is out. returnTextureFrame performs it later
        // once isQuitting is set.
        ThreadUtils.invokeAtFrontUninterruptibly(handler, new Runnable() {
            @Override
            public void run() {
                isQuitting = true;
                if (!isTextureInUse) {
                    release();
                }
            }
        });
    }

    @Override
    public boolean resetEglContext(final EglBase.Context sharedContext, final boolean bindContext) {
        AlivcLog.i(TAG, "reset eglcontext to:" + sharedContext);
        // Clears every queued message on the shared handler, including ones posted by other
        // helpers that share this thread.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        boolean result =  ThreadUtils.invokeAtFrontUninterruptibly(handler, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                if (yuvConverter != null) {
                    yuvConverter.release();
                    yuvConverter = null;
                }
                // The old texture and SurfaceTexture are freed while the old context is still
                // current, before rebinding.
                GLES20.glDeleteTextures(1, new int[]{oesTextureId}, 0);
                surfaceTexture.release();
                try {
                    handler.bindedGLContext(sharedContext, bindContext);
                } catch (RuntimeException e) {
                    // On failure the helper drops its reference, which can quit the shared looper
                    // if it was the last one.
                    handler.removeRefInstance(SharedSurfaceTextureHelper.this);
                    AlivcLog.i(TAG, "reset eglcontext failed:" + e.getMessage());
                    return false;
                }
                // State is reset so the new SurfaceTexture starts with no pending or outstanding
                // frame, which also undoes an earlier dispose().
                hasPendingTexture = false;
                isTextureInUse = false;
                isQuitting = false;
                oesTextureId = GlUtil.generateTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
                surfaceTexture = new SurfaceTexture(oesTextureId);
                surfaceTexture.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {
                    @Override
                    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
                        hasPendingTexture = true;
                        tryDeliverTextureFrame();
                    }
                });

                AlivcLog.i(TAG, "reset eglcontext success!");
                return true;
            }
        });

        return result;
    }


    @Override
    public void textureToYUV(final ByteBuffer buf,
                             final int width, final int height, final int stride, final int textureId, final int textureType,
                             final float[] transformMatrix) {
        ThreadUtils.invokeAtFrontUninterruptibly(handler, new Runnable() {
            @Override
            public void run() {
                // The converter is tied to one texture type. For example, a call with a type
                // different from the last one releases the old converter, and a new one is built
                // below.
                if (textureType != mTextureType) {
                    if (yuvConverter != null) {
                        yuvConverter.release();
                        yuvConverter = null;
                    }
                    mTextureType = textureType;
                }
                if (yuvConverter == null) {
                    yuvConverter = new YuvConverter(textureType);
                }
                try {
                    // Held across convert() so that updateTexImage() cannot replace the OES
                    // contents mid-conversion.
                    updateTexLock.lock();
                    yuvConverter.convert(buf, width, height, stride, textureId, textureType, transformMatrix);
                } finally {
                    updateTexLock.unlock();
                }
            }
        });
    }



    /**
     * Receives delivered frames, either the OES texture or a copied 2D texture.
     */
    public interface OnTexture2DFrameAvailableListener {
        public abstract void onTexture2DFrameAvailable(
                int textureId, boolean isOesTexture, float[] transformMatrix, long timestampNs);
    }

    public interface Pool<T> {

        /**
         * Acquire an instance of type T
         *
         * @return an instance or <code>null</code>
         */
        T acquire();

        /**
         * Release an instance into the pool so that it can be re-used
         *
         * @param instance instance to release
         * @return <code>true</code> if the instance was released, <code>false</code> if it was
         * not since it is already contained in the pool.
         */
        boolean release(T instance);
    }

    /**
     * Bounded queue of reusable items. release() skips items already queued, compared by
     * reference.
     */
    class SimpleQueuePool<T> implements Pool<T> {
        private final LinkedBlockingQueue<T> mPool;

        private static final int DEFAULT_ACQUIRE_TIMEOUT = 3;
        private static final int DEFAULT_RELEASE_TIMEOUT = 2;

        public SimpleQueuePool(int size) {
            mPool = new LinkedBlockingQueue<T>(size);
        }

        /**
         * Waits up to 3 ms for an item and puts it straight back, so the pool is unchanged and the
         * result only reports availability.
         */
        public boolean isIdleTextureNow() {
            boolean isIdle = false;
            try {
                T textureRef = mPool.poll(DEFAULT_ACQUIRE_TIMEOUT, TimeUnit.MILLISECONDS);
                if (textureRef != null) {
                    mPool.put(textureRef);
                    isIdle = true;
                }
            } catch (InterruptedException ex) {
                isIdle = false;
            }
            return isIdle;
        }

        public void clear() {
            mPool.clear();
        }

        /**
         * Non-blocking; returns null when nothing is queued.
         */
        @Override
        public T acquire() {
            T instance = null;
            if (mPool.size() > 0) {
                instance = mPool.poll();
            }
            return instance;

        }

        @Override
        public boolean release(T instance) {
            boolean releaseResult = false;
            if (!isInPool(instance)) {
                try {
                    // Waits up to 2 ms if the queue is full and returns false if it is still full
                    // or the wait is interrupted.
                    releaseResult = mPool.offer(instance, DEFAULT_RELEASE_TIMEOUT, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                }
            }
            return releaseResult;
        }

        private boolean isInPool(T instance) {
            for (T inPoolObject : mPool) {
                if (inPoolObject == instance) {
                    return true;
                }
            }
            return false;
        }

    }

    /**
     * Fixed set of 2D textures used as copy targets. The history list keeps every texture built so
     * clear() can delete them even while some are checked out, and the size map records each
     * texture's allocated storage.
     */
    class SimpleTexturePool {

        private ArrayList<Integer> mTextureHistoryList = new ArrayList<>();
        private SimpleQueuePool<Integer> mTextureQueuePool;
        private int mMaxCount = 0;
        private ConcurrentHashMap<Integer, Size> mTextureSizeStatus 
        = new ConcurrentHashMap<>();

        GlUtil.OESTo2DTextureCopier copier = null;
        int targetWidth, targetHeight;

        public SimpleTexturePool(int count) {
            mMaxCount = count;

            mTextureQueuePool = new SimpleQueuePool<>(mMaxCount);
        }

        public void buildTexturePool() {
            for (int i = 0; i < mMaxCount; ++i) {
                int textureId = GlUtil.generateTexture(GLES20.GL_TEXTURE_2D);
                mTextureHistoryList.add(textureId);
                mTextureQueuePool.release(textureId);
            }
        }

        public void updateTextureSize(int width, int height) {
            targetWidth = width;
            targetHeight = height;
        }

        public boolean isIdleTexture() {
            return mTextureQueuePool.isIdleTextureNow();
        }

        public void cacheTexture(int textureId) {
            mTextureQueuePool.release(textureId);
        }

        /**
         * Returns 0 when none is idle. glGenTextures never yields 0, so backupTexture treats that
         * value as "no texture".
         */
        public int getIdleTexture() {
            Integer textureId = mTextureQueuePool.acquire();
            if (textureId != null) {
                return textureId;
            } else {
                return 0;
            }
        }

        /**
         * The copier is created once at the first target size. A texture's storage is reallocated
         * only when its recorded size differs, e.g. recorded 1280x720 and target 640x360 triggers
         * glTexImage2D at 640x360.
         */
        private void readyCopier(int srcTexId) {
            int texWidth = targetWidth;
            int texHeight = targetHeight;
            if (copier == null) {
                copier = new GlUtil.OESTo2DTextureCopier();
                copier.init(texWidth, texHeight);
            }
            Size curTexSize = mTextureSizeStatus.get(srcTexId);
            if ((curTexSize == null || (curTexSize.getWidth() != texWidth) || curTexSize.getHeight() != texHeight)) {
                copier.updateViewSize(texWidth, texHeight);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, srcTexId);
                GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, texWidth, texHeight, 0,
                        GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
                mTextureSizeStatus.remove(srcTexId);
                mTextureSizeStatus.put(srcTexId, new Size(texWidth, texHeight));
            }
        }

        /**
         * Falls back to the OES texture when no pooled texture is idle or the copy fails. In the
         * failure case the borrowed texture goes back to the queue.
         */
        public int backupTexture(int originTextureId, float[] matrix) {
            int targetTextureId = getIdleTexture();
            if (targetTextureId <= 0) {
                return originTextureId;
            } else {
                readyCopier(targetTextureId);
                boolean bCopyResult = copier.copy(originTextureId, targetTextureId, matrix);
                if (!bCopyResult) {
                    cacheTexture(targetTextureId);
                }
                return bCopyResult ? targetTextureId : originTextureId;
            }
        }

        /**
         * Must run on the GL thread. It deletes all textures ever built, not only idle ones.
         */
        public void clear() {

            for (int textureId : mTextureHistoryList) {
                GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
            }
            mTextureHistoryList.clear();
            mTextureQueuePool.clear();
            if (copier != null) {
                copier.release();
                copier = null;
            }
        }
    }

    /**
     * Handler shared by all helpers created with the same thread name. Owns the thread's GL
     * context and quits the looper once the last reference is released.
     */
    private static final class SharedHandler extends Handler {
        /**
         * Only helpers in this set decrement the count, so removing the same helper twice
         * decrements it once.
         */
        private final HashSet<Object> mRefObjs = new HashSet<>();
        /**
         * Starts at 1 for the create() call that built the handler. Each reuse adds one.
         */
        private final AtomicInteger mRefCount = new AtomicInteger(1);
        private EglBase.Context bindEglBaseContext;
        private EglBase eglBase;
        private boolean mHadThisThreadBindGLContext = false;

        public SharedHandler(Looper looper) {
            super(looper);
        }

        /**
         * When mode is true, the caller's context is made current and replaces any previously
         * bound one. Otherwise a pixel-buffer EglBase shared with bindContext is created and made
         * current without a surface.
         */
        public void bindedGLContext(EglBase.Context bindContext, boolean mode) {
            if (mode) {
                if (bindEglBaseContext != null) {
                    bindEglBaseContext.release();
                }
                bindContext.bindCurrentContext();
                bindEglBaseContext = bindContext;
            } else {
                if (eglBase != null) {
                    eglBase.release();
                }
                eglBase = EglBase.create(bindContext, EglBase.CONFIG_PIXEL_BUFFER);
                try {
                    eglBase.makeCurrentWithNOSurface();
                } catch (RuntimeException e) {
                    // On failure the new EglBase is released so a retry does not find a half-made
                    // context.
                    if (eglBase != null) {
                        eglBase.release();
                        eglBase = null;
                    }
                    throw e;
                }
            }
            // Set only after a successful bind, so a failed bind is retried by the next helper's
            // constructor.
            mHadThisThreadBindGLContext = true;
        }

        public boolean isBindedGLContext() {
            return mHadThisThreadBindGLContext;
        }

        public void addRefInstance(Object obj) {
            mRefObjs.add(obj);
        }

        public void removeRefInstance(Object obj) {
            if (mRefObjs.contains(obj)) {
                mRefObjs.remove(obj);
                releaseRefCount();
            }
        }


        /**
         * Compare-and-set loop, so concurrent create() calls each add exactly one while the count
         * is positive. A count of zero means quitLooper is running, and it returns false.
         */
        public boolean addRefCount() {
            int referenceCount = mRefCount.get();
            while (true) {
                if (referenceCount <= 0) {
                    return referenceCount != 0;
                }
                if (mRefCount.compareAndSet(referenceCount, referenceCount + 1)) {
                    break;
                }
                referenceCount = mRefCount.get();
            }
            return true;
        }

        private void releaseRefCount() {
            if (mRefCount.decrementAndGet() == 0) {
                quitLooper();
            }
        }

        /**
         * Runs on whichever thread dropped the last reference, normally the handler thread via
         * release(). It frees both possible contexts, unregisters the name, and stops the looper.
         */
        private void quitLooper() {
            if (eglBase != null) {
                eglBase.release();
                eglBase = null;
            }

            if (bindEglBaseContext != null) {
                bindEglBaseContext.release();
                bindEglBaseContext = null;
            }
            mHadThisThreadBindGLContext = false;
            removeHandlerFromMap(this);
            getLooper().quit();
        }
    }

    /**
     * Set from the ssrc passed to create(). The single-thread-name overload passes an empty
     * string.
     */
    public String mBindSSRC = "";
    private OnTexture2DFrameAvailableListener pendingListener;
    private final SharedHandler handler;
    private boolean hasPendingTexture;
    /**
     * True while the OES texture is with the listener. Delivery waits for it, and release()
     * refuses to run while it is set.
     */
    private volatile boolean isTextureInUse;
    /**
     * Set by dispose(). Once set, returned frames lead to release instead of further delivery.
     */
    private boolean isQuitting;
    private int oesTextureId;
    public volatile int mTextureType = 0;
    private SurfaceTexture surfaceTexture;
    private OnTexture2DFrameAvailableListener listener;
    private YuvConverter yuvConverter;

    private boolean mIsRenderCacheMode = false;

    private static AtomicInteger sGlobalRefCount = new AtomicInteger(0);

    /**
     * Pooled copies currently with the listener, oldest first. returnTextureFrame gives them back
     * in that order.
     */
    private ArrayList<Integer> mWaitRenderFinishedTextureList = new ArrayList<>();
    private SimpleTexturePool mTextureCachePool;

    private SurfaceTexture.OnFrameAvailableListener mFrameAvailableListener;


    /**
     * Exceptions are logged and swallowed, so a failed update leaves the previous image in the
     * texture.
     */
    private void updateTexImage() {
        updateTexLock.lock();
        try {
            surfaceTexture.updateTexImage();
        } catch (Exception ex) {
            AlivcLog.i(TAG, "update texture ex:" + ex.toString());
        } finally {
            updateTexLock.unlock();
        }
    }

    @Override
    public void lockBeforeUseTexture() {
        updateTexLock.lock();
    }

    @Override
    public void unlockAfterUseTexture() {
        updateTexLock.unlock();
    }

    @Override
    public boolean  checkTextureIsReleased() {
        return isTextureReleased;
    }

    @Override
    protected void tryDeliverTextureFrame() {
        if (handler.getLooper().getThread() != Thread.currentThread()) {
            throw new IllegalStateException("Wrong thread.");
        }
        // A frame is delivered only when one is pending, a listener is set, the OES texture is
        // free, and dispose() has not run. Otherwise the pending flag keeps the frame for the next
        // attempt.
        if (!isQuitting && hasPendingTexture && this.listener != null && !isTextureInUse) {
            isTextureInUse = true;
            hasPendingTexture = false;
            updateTexImage();

            final float[] transformMatrix = new float[16];
            surfaceTexture.getTransformMatrix(transformMatrix);
            int finalTextureId = oesTextureId;
            if (isRenderCacheMode() && mTextureCachePool != null) {
                // In cache mode the OES texture is freed right away once copied, so the next frame
                // can update it while the copy is still out.
                isTextureInUse = false;
                // The copy uses an identity matrix. The SurfaceTexture's own transform is still
                // delivered unchanged alongside the copied texture.
                int newTextureId = mTextureCachePool.backupTexture(finalTextureId,
                        new float[]{1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f,
                                0.0f, 0.0f, 0.0f, 1.0f});
                if (newTextureId != finalTextureId) {
                    mWaitRenderFinishedTextureList.add(newTextureId);
                    finalTextureId = newTextureId;
                } else {
                    // The copy failed or no pooled texture was idle, so the OES texture itself
                    // goes out and must be returned before the next delivery.
                    isTextureInUse = true;
                }
            }

            final long timestampNs = surfaceTexture.getTimestamp();
            // The second argument tells the listener whether it got the OES texture, which is true
            // in non-cache mode or on fallback.
            this.listener.onTexture2DFrameAvailable(finalTextureId, finalTextureId == oesTextureId, transformMatrix, timestampNs);
        }
    }

    @Override
    protected void release() {
        if (handler.getLooper().getThread() != Thread.currentThread()) {
            throw new IllegalStateException("Wrong thread.");
        }
        // Callers must have set isQuitting through dispose() and received the OES texture back
        // first.
        if (isTextureInUse || !isQuitting) {
            throw new IllegalStateException("Unexpected release.");
        }
        if (yuvConverter != null) {
            yuvConverter.release();
        }
        // Freeing a slot lets helpers created later leave cache mode again.
        sGlobalRefCount.decrementAndGet();
        try {
            updateTexLock.lock();
            isTextureReleased = true;
            GLES20.glDeleteTextures(1, new int[]{oesTextureId}, 0);
            surfaceTexture.release();
            if (mTextureCachePool != null) {
                mTextureCachePool.clear();
                mTextureCachePool = null;
            }
        } finally {
            updateTexLock.unlock();
        }
        // Dropped last, since this can quit the shared looper and release the GL context the
        // deletions above needed.
        handler.removeRefInstance(this);
    }
}
