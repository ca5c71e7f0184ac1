package org.webrtc.aoq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.os.Handler;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class SharedSurfaceTextureHelperTest {

    /** A delivered frame: texture id and whether it is the OES texture. */
    static final class Frames implements SurfaceTextureHelper.OnTextureFrameAvailableListener,
            SharedSurfaceTextureHelper.OnTexture2DFrameAvailableListener {
        final LinkedBlockingQueue<int[]> queue = new LinkedBlockingQueue<>();

        @Override
        public void onTexture2DFrameAvailable(int textureId, boolean isOesTexture, float[] matrix, long timestampNs) {
            queue.add(new int[]{textureId, isOesTexture ? 1 : 0});
        }

        int[] take() throws InterruptedException {
            int[] frame = queue.poll(5, TimeUnit.SECONDS);
            if (frame == null) fail("no frame delivered");
            return frame;
        }
    }

    @Before
    public void resetLiveHelperCount() {
        ReflectionHelpers.setStaticField(SharedSurfaceTextureHelper.class, "sGlobalRefCount", new AtomicInteger());
    }

    /** What the producer's native side does when it has queued a frame. */
    private static void produceFrame(SurfaceTextureHelper helper) {
        ReflectionHelpers.callStaticMethod(SurfaceTexture.class, "postEventFromNative",
                ClassParameter.from(WeakReference.class, new WeakReference<>(helper.getSurfaceTexture())));
    }

    /** Waits until everything queued on the helper's thread so far has run. */
    private static void drain(SurfaceTextureHelper helper) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        helper.getHandler().post(done::countDown);
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }

    private static void awaitQuit(Handler handler) throws InterruptedException {
        Thread thread = handler.getLooper().getThread();
        thread.join(5000);
        assertFalse(thread.isAlive());
    }

    @Test
    public void deliversOneFrameAtATimeConvertsResetsAndDisposes() throws Exception {
        SharedSurfaceTextureHelper helper = SharedSurfaceTextureHelper.create("gl-job", null);
        assertFalse(helper.isRenderCacheMode());
        Frames frames = new Frames();
        helper.startListening(frames);
        produceFrame(helper);
        int[] first = frames.take();
        assertEquals(1, first[1]);
        // The next frame waits until the consumer returns the one it holds.
        produceFrame(helper);
        drain(helper);
        assertNull(frames.queue.poll());
        helper.returnTextureFrame();
        assertEquals(first[0], frames.take()[0]);
        helper.returnTextureFrame();

        float[] identity = {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};
        helper.textureToYUV(ByteBuffer.allocateDirect(16 * 12), 16, 8, 16, first[0],
                GLES11Ext.GL_TEXTURE_EXTERNAL_OES, identity);
        try {
            helper.textureToYUV(ByteBuffer.allocateDirect(16 * 12), 16, 8, 12, first[0],
                    GLES11Ext.GL_TEXTURE_EXTERNAL_OES, identity);
            fail("stride must be a multiple of 8");
        } catch (RuntimeException expected) {
        }

        SurfaceTexture old = helper.getSurfaceTexture();
        assertTrue(helper.resetEglContext(null, false));
        assertNotSame(old, helper.getSurfaceTexture());

        // Disposing while a frame is out defers the release until it comes back.
        produceFrame(helper);
        frames.take();
        helper.dispose();
        assertFalse(helper.checkTextureIsReleased());
        helper.returnTextureFrame();
        awaitQuit(helper.getHandler());
        assertTrue(helper.checkTextureIsReleased());
    }

    @Test
    public void handlersAreSharedByThreadNameAndQuitWithTheLastHelper() throws Exception {
        SharedSurfaceTextureHelper a = SharedSurfaceTextureHelper.create("gl-shared", null);
        SharedSurfaceTextureHelper b = SharedSurfaceTextureHelper.create("gl-shared", null);
        assertSame(a.getHandler(), b.getHandler());
        assertEquals("gl-shared", a.getHandler().getLooper().getThread().getName());
        a.dispose();
        drain(b);
        b.dispose();
        awaitQuit(b.getHandler());

        // A quit thread is replaced under the same name; a failed reset drops the helper's
        // reference, which ends the thread when it was the last one.
        SharedSurfaceTextureHelper c = SharedSurfaceTextureHelper.create("gl-shared", null);
        assertNotSame(a.getHandler(), c.getHandler());
        assertFalse(c.resetEglContext(null, true));
        awaitQuit(c.getHandler());
    }

    @Test
    public void ninthHelperCopiesFramesIntoItsTexturePool() throws Exception {
        List<SharedSurfaceTextureHelper> helpers = new ArrayList<>();
        for (int i = 0; i < 9; i++) {
            helpers.add(SharedSurfaceTextureHelper.create("gl-cache", null));
        }
        assertFalse(helpers.get(7).isRenderCacheMode());
        SharedSurfaceTextureHelper ninth = helpers.get(8);
        assertTrue(ninth.isRenderCacheMode());
        ninth.updateTextureSize(64, 32);
        Frames frames = new Frames();
        ninth.startListening(frames);

        // Two copies go out without waiting for returns; with the pool empty the OES texture goes.
        produceFrame(ninth);
        int[] copy1 = frames.take();
        produceFrame(ninth);
        int[] copy2 = frames.take();
        assertEquals(0, copy1[1]);
        assertEquals(0, copy2[1]);
        assertTrue(copy1[0] != copy2[0]);
        produceFrame(ninth);
        assertEquals(1, frames.take()[1]);
        assertFalse(ninth.isNeedUpdateTexture());

        // A return frees the oldest copy; the next frame waits until the OES texture is back too,
        // then reuses that copy.
        ninth.returnTextureFrame();
        drain(ninth);
        assertTrue(ninth.isNeedUpdateTexture());
        produceFrame(ninth);
        ninth.returnTextureFrame();
        drain(ninth);
        assertNull(frames.queue.poll());
        ninth.returnTextureFrame();
        assertEquals(copy1[0], frames.take()[0]);

        // Disposed while that copy is out, the helper is released once, not again on its return.
        ninth.dispose();
        ninth.returnTextureFrame();
        drain(ninth);
        assertEquals(8, ReflectionHelpers.<AtomicInteger>getStaticField(SharedSurfaceTextureHelper.class, "sGlobalRefCount").get());
        for (SharedSurfaceTextureHelper helper : helpers.subList(0, 8)) {
            helper.dispose();
        }
        awaitQuit(ninth.getHandler());
        SharedSurfaceTextureHelper next = SharedSurfaceTextureHelper.create("gl-cache", null);
        assertFalse(next.isRenderCacheMode());
        next.dispose();
    }
}
