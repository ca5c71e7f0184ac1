package org.webrtc.aoq;

import android.graphics.SurfaceTexture;
import android.os.Handler;

import java.nio.ByteBuffer;

/**
 * Owns a SurfaceTexture and its OES texture on a handler thread with a current GL context, and
 * hands each new frame to one listener until the consumer returns it.
 */
public abstract class SurfaceTextureHelper {

    /**
     * Marks a frame consumer. Implementations add the callback through which frames arrive.
     */
    public interface OnTextureFrameAvailableListener {
    }

    /**
     * Set once the texture has been deleted; stays true afterwards.
     */
    protected volatile boolean isTextureReleased = false;

    /**
     * Starts delivering frames to the listener; a previous listener is replaced.
     */
    public abstract void startListening(OnTextureFrameAvailableListener listener);

    /**
     * Stops delivering frames. No frame reaches the old listener once this returns.
     */
    public abstract void stopListening();

    public abstract SurfaceTexture getSurfaceTexture();

    /**
     * Whether a new frame can be taken now.
     */
    public abstract boolean isNeedUpdateTexture();

    /**
     * Sets the size of the frames the producer writes.
     */
    public abstract void updateTextureSize(int width, int height);

    public abstract boolean isRenderCacheMode();

    public abstract Handler getHandler();

    /**
     * Called by the consumer when it is done with the delivered frame.
     */
    public abstract void returnTextureFrame();

    /**
     * Releases the helper, once the frame in use (if any) has been returned.
     */
    public abstract void dispose();

    /**
     * Rebinds the helper's thread to another shared context and builds a new texture in it.
     */
    public abstract boolean resetEglContext(EglBase.Context sharedContext, boolean bindContext);

    /**
     * Writes the texture as I420 into buf: the Y plane, then the U and V planes side by side.
     */
    public abstract void textureToYUV(ByteBuffer buf, int width, int height, int stride, int textureId,
                                      int textureType, float[] transformMatrix);

    public abstract void lockBeforeUseTexture();

    public abstract void unlockAfterUseTexture();

    public abstract boolean checkTextureIsReleased();

    protected abstract void tryDeliverTextureFrame();

    protected abstract void release();
}
