/*
 * Tracks the drawing surface of one SurfaceView or TextureView for a renderer on another thread.
 * attach registers the adapter's holder callback or texture listener and copies any surface that
 * already exists. After that, each callback writes surface, width and height under the adapter's
 * lock, while the getters read the volatile fields without it. For a TextureView the adapter wraps
 * the SurfaceTexture in a Surface of its own and releases it when the texture goes away or on
 * detach.
 */
package com.alibaba.aoq.clientsdk;

import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;

/**
 * Binds a SurfaceView or TextureView to the engine's renderer. From attach until detach it
 * follows the view's surface, so the native side always reads the current surface and size
 * through getSurface, getWidth and getHeight (null and 0 while the view has none).
 */
public final class AoqRenderViewAdapter {
    private final View sourceView;
    /**
     * Volatile so the renderer's thread sees the latest values through the getters without the
     * lock; every write happens inside a synchronized method or block.
     */
    private volatile Surface surface;
    private volatile int width;
    private volatile int height;
    /**
     * Starts true; once detach sets it false, updateSurface and setTextureSurface ignore every
     * later callback, so a late callback cannot bring a surface back.
     */
    private boolean attached = true;
    /**
     * The Surface this adapter made for a TextureView and must release; a SurfaceView's surface
     * belongs to the view.
     */
    private Surface ownedSurface;

    private final SurfaceHolder.Callback holderCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            // The size is not known here, so the previous width and height are kept;
            // surfaceChanged follows with the real size.
            updateSurface(holder.getSurface(), width, height);
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
            updateSurface(holder.getSurface(), w, h);
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            // Cleared before the holder's surface goes away, so getSurface returns null from then
            // on.
            updateSurface(null, 0, 0);
        }
    };

    private final TextureView.SurfaceTextureListener textureListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture texture, int w, int h) {
            setTextureSurface(texture, w, h);
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int w, int h) {
            // Only the size changed; the Surface built for this texture is kept.
            updateSurface(surface, w, h);
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
            // Releases the adapter's own Surface first; returning true then leaves release of the
            // SurfaceTexture itself to the TextureView.
            setTextureSurface(null, 0, 0);
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture texture) {
        }
    };

    private AoqRenderViewAdapter(View view) {
        sourceView = view;
    }

    /**
     * The view must be a SurfaceView or TextureView. A TextureView's own SurfaceTextureListener
     * is replaced while attached.
     */
    public static AoqRenderViewAdapter attach(View view) {
        AoqRenderViewAdapter adapter = new AoqRenderViewAdapter(view);
        if (view instanceof SurfaceView) {
            SurfaceHolder holder = ((SurfaceView) view).getHolder();
            holder.addCallback(adapter.holderCallback);
            Surface current = holder.getSurface();
            // A surface that already exists raises no surfaceCreated for a callback added now, so
            // its state is copied here, sized from the view.
            if (current != null && current.isValid()) {
                adapter.updateSurface(current, view.getWidth(), view.getHeight());
            }
        } else if (view instanceof TextureView) {
            TextureView textureView = (TextureView) view;
            textureView.setSurfaceTextureListener(adapter.textureListener);
            // onSurfaceTextureAvailable will not fire for a texture that is already available, so
            // the Surface is built here.
            if (textureView.isAvailable()) {
                adapter.setTextureSurface(textureView.getSurfaceTexture(), view.getWidth(), view.getHeight());
            }
        }
        return adapter;
    }

    /**
     * Stops following the view. Calling it again does nothing.
     */
    public void detach() {
        // Clearing the flag under the lock first makes callbacks that race with detach return
        // early before the listeners are removed.
        synchronized (this) {
            if (!attached) {
                return;
            }
            attached = false;
        }
        if (sourceView instanceof SurfaceView) {
            ((SurfaceView) sourceView).getHolder().removeCallback(holderCallback);
        } else if (sourceView instanceof TextureView) {
            TextureView textureView = (TextureView) sourceView;
            // Cleared only while the adapter's listener is still installed, so a listener set on
            // the view after attach stays in place.
            if (textureView.getSurfaceTextureListener() == textureListener) {
                textureView.setSurfaceTextureListener(null);
            }
        }
        synchronized (this) {
            // Done after the view can no longer call back, so no callback reinstalls a Surface
            // once it is released.
            releaseOwnedSurface();
            surface = null;
            width = 0;
            height = 0;
        }
    }

    public View getSourceView() {
        return sourceView;
    }

    public Surface getSurface() {
        return surface;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    private synchronized void updateSurface(Surface newSurface, int w, int h) {
        if (!attached) {
            return;
        }
        surface = newSurface;
        width = w;
        height = h;
    }

    private synchronized void setTextureSurface(SurfaceTexture texture, int w, int h) {
        if (!attached) {
            return;
        }
        releaseOwnedSurface();
        // The previous owned Surface was released just above, so at most one adapter-made Surface
        // is alive at a time.
        ownedSurface = texture != null ? new Surface(texture) : null;
        updateSurface(ownedSurface, w, h);
    }

    private void releaseOwnedSurface() {
        if (ownedSurface != null) {
            ownedSurface.release();
            ownedSurface = null;
        }
    }
}
