/*
 * Stand-in for the native engine library (aoq_client_sdk): Robolectric shadows of the natives that a
 * voice call needs. The data track is a TCP connection to the first relay endpoint (endpoint + tcp
 * port), one message per line; the microphone is the 16 kHz mono 16-bit WAV named by the system
 * property aoq.capture, looped and handed out as 20 ms frames in real time. Every other native of
 * the instrumented packages stays Robolectric's no-op.
 */
package stubs.engine;

import android.content.Context;
import android.util.Log;

import com.alibaba.aoq.clientsdk.AoqClientEngine;
import com.alibaba.aoq.clientsdk.AoqClientEngineImpl;
import com.alibaba.aoq.clientsdk.AoqClientListener;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = AoqClientEngineImpl.class, isInAndroidSdk = false)
public class ShadowAoqClientEngineImpl {
    private static final String TAG = "EngineStandIn";
    private static final int FRAME = 320; // 20 ms at 16 kHz
    private static final AtomicLong HANDLES = new AtomicLong();
    private static final Map<Long, AoqClientListener> LISTENERS = new ConcurrentHashMap<>();
    private static final Map<Long, Engine> ENGINES = new ConcurrentHashMap<>();

    /** One engine: its listener handle, data connection, capture thread and audio frame observer. */
    private static final class Engine {
        final long listener;
        volatile Socket socket;
        volatile Thread capture;
        volatile AoqClientListener.AoqAudioFrameListener observer;
        volatile boolean processed;

        Engine(long listener) { this.listener = listener; }

        AoqClientListener listener() { return LISTENERS.get(listener); }

        void status(AoqClientEngine.AoqConnectionStatus status) {
            AoqClientListener target = listener();
            if (target != null) target.onConnectionStatusChange(status);
        }

        /** Closes the data connection; the reader then reports Disconnected. */
        void close() {
            Socket current = socket;
            socket = null;
            if (current != null) try { current.close(); } catch (IOException ignored) {}
        }

        void stopCapture() {
            Thread current = capture;
            capture = null;
            if (current != null) current.interrupt();
        }
    }

    @Implementation
    protected static long nativeCreateListener(AoqClientListener listener) {
        long handle = HANDLES.incrementAndGet();
        LISTENERS.put(handle, listener);
        return handle;
    }

    @Implementation
    protected static void nativeUpdateListener(long nativeListener, AoqClientListener listener) {
        LISTENERS.put(nativeListener, listener);
    }

    @Implementation
    protected static void nativeDestroyListener(long nativeListener) {
        LISTENERS.remove(nativeListener);
    }

    @Implementation
    protected static long nativeCreateAudioFrameObserver() {
        return HANDLES.incrementAndGet();
    }

    @Implementation
    protected static long nativeCreateEngine(Context context, String workDir, boolean enableDumpAudio,
                                             boolean isBtScoMode, boolean pauseByOtherAppCall,
                                             int maxEncodedVideoFrameSize, boolean enableDropOversizedVideoFrame,
                                             String extras, long nativeListener) {
        long handle = HANDLES.incrementAndGet();
        ENGINES.put(handle, new Engine(nativeListener));
        return handle;
    }

    @Implementation
    protected static void nativeDestroyEngine(long nativeEngine) {
        Engine engine = ENGINES.remove(nativeEngine);
        if (engine != null) { engine.stopCapture(); engine.close(); }
    }

    @Implementation
    protected static int nativeConnect(long nativeEngine, String joinToken, String sid, String certFingerprint,
                                       String[] relayAddresses, int[] udpPorts, int[] tcpPorts, int[] routeIndexes,
                                       String workspaceIdHash, int[] audioPublishCodecs, int[] audioSubscribeCodecs,
                                       int[] videoPublishCodecs, int[] videoSubscribeCodecs) {
        Engine engine = ENGINES.get(nativeEngine);
        if (engine == null || engine.socket != null) return -1;
        String host = relayAddresses.length > 0 ? relayAddresses[0] : "";
        int port = tcpPorts.length > 0 ? tcpPorts[0] : 0;
        Socket socket = new Socket();
        engine.socket = socket;
        Thread reader = new Thread(() -> {
            try {
                socket.connect(new InetSocketAddress(host, port), 10_000);
            } catch (Exception error) {
                Log.w(TAG, "connect " + host + ":" + port + " failed: " + error);
                boolean closed = engine.socket != socket; // disconnect came first
                if (!closed) engine.socket = null;
                engine.status(closed ? AoqClientEngine.AoqConnectionStatus.AoqConnectionStatusDisconnected
                        : AoqClientEngine.AoqConnectionStatus.AoqConnectionStatusFailed);
                return;
            }
            engine.status(AoqClientEngine.AoqConnectionStatus.AoqConnectionStatusConnected);
            try (BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    AoqClientListener target = engine.listener();
                    if (target == null || line.isEmpty()) continue;
                    AoqClientEngine.AoqDataMsg message = new AoqClientEngine.AoqDataMsg();
                    message.data = line.getBytes(StandardCharsets.UTF_8);
                    target.onDataMsg(message);
                }
            } catch (IOException ignored) {
                // closed by disconnect/destroy or by the far end
            }
            if (engine.socket == socket) engine.socket = null;
            try { socket.close(); } catch (IOException ignored) {}
            engine.status(AoqClientEngine.AoqConnectionStatus.AoqConnectionStatusDisconnected);
        }, "engine-stand-in-data");
        reader.setDaemon(true);
        reader.start();
        return 0;
    }

    @Implementation
    protected static int nativeDisconnect(long nativeEngine) {
        Engine engine = ENGINES.get(nativeEngine);
        if (engine == null) return -1;
        engine.close();
        return 0;
    }

    @Implementation
    protected static int nativeSendDataMsg(long nativeEngine, byte[] message) {
        Engine engine = ENGINES.get(nativeEngine);
        Socket socket = engine != null ? engine.socket : null;
        if (socket == null || !socket.isConnected()) return -1;
        try {
            OutputStream out = socket.getOutputStream();
            synchronized (socket) {
                out.write(message);
                out.write('\n');
                out.flush();
            }
            return 0;
        } catch (IOException error) {
            return -1;
        }
    }

    @Implementation
    protected static int nativeSetAudioFrameObserver(long nativeEngine, long observer, Object callback) {
        Engine engine = ENGINES.get(nativeEngine);
        if (engine == null) return -1;
        engine.observer = callback instanceof AoqClientListener.AoqAudioFrameListener
                ? (AoqClientListener.AoqAudioFrameListener) callback : null;
        return 0;
    }

    @Implementation
    protected static int nativeEnableAudioFrameObserver(long nativeEngine, long observer, boolean enable,
                                                        int audioSource, int sampleRate, int channels, int audioMode) {
        Engine engine = ENGINES.get(nativeEngine);
        if (engine == null) return -1;
        if (audioSource == AoqClientEngine.AoqAudioSource.AoqAudioSourceProcessCaptured.getValue()) engine.processed = enable;
        return 0;
    }

    @Implementation
    protected static int nativeStartAudioCapture(long nativeEngine, boolean isExternal, boolean isHighQuality, int channels) {
        Engine engine = ENGINES.get(nativeEngine);
        if (engine == null) return -1;
        if (engine.capture != null) return 0;
        String path = System.getProperty("aoq.capture", "");
        short[] samples = path.isEmpty() ? null : wav(path);
        if (samples == null || samples.length < FRAME) return 0;
        Thread thread = new Thread(() -> play(engine, samples), "engine-stand-in-capture");
        thread.setDaemon(true);
        engine.capture = thread;
        thread.start();
        return 0;
    }

    @Implementation
    protected static int nativeStopAudioCapture(long nativeEngine) {
        Engine engine = ENGINES.get(nativeEngine);
        if (engine == null) return -1;
        engine.stopCapture();
        return 0;
    }

    /** Hands out 20 ms frames of the samples, looping, one frame per 20 ms of wall time. */
    private static void play(Engine engine, short[] samples) {
        long next = System.nanoTime();
        for (int offset = 0; engine.capture == Thread.currentThread(); offset = (offset + FRAME) % (samples.length - samples.length % FRAME)) {
            next += 20_000_000L;
            long wait = next - System.nanoTime();
            if (wait > 0) try { Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L)); } catch (InterruptedException stopped) { return; }
            AoqClientListener.AoqAudioFrameListener observer = engine.observer;
            if (observer == null || !engine.processed) continue;
            AoqClientEngine.AoqAudioFrameData frame = new AoqClientEngine.AoqAudioFrameData();
            ByteBuffer bytes = ByteBuffer.allocate(FRAME * 2).order(ByteOrder.LITTLE_ENDIAN);
            for (int i = 0; i < FRAME; i++) bytes.putShort(samples[offset + i]);
            frame.dataPtr = bytes.array();
            frame.dataSize = FRAME * 2;
            frame.bytesPerSample = 2;
            frame.samplesPerSec = 16000;
            frame.numOfChannels = 1;
            frame.numOfSamples = FRAME;
            observer.onProcessCapturedAudioFrame(frame);
        }
    }

    /** Reads the samples of a 16 kHz mono 16-bit PCM WAV file, or null (with a log line) if it is not one. */
    private static short[] wav(String path) {
        try {
            ByteBuffer in = ByteBuffer.wrap(Files.readAllBytes(Paths.get(path))).order(ByteOrder.LITTLE_ENDIAN);
            if (in.getInt(0) != 0x46464952 || in.getInt(8) != 0x45564157) throw new IOException("not a RIFF/WAVE file");
            boolean format = false;
            for (int at = 12; at + 8 <= in.limit(); ) {
                int id = in.getInt(at), size = in.getInt(at + 4);
                if (id == 0x20746d66) { // "fmt "
                    format = in.getShort(at + 8) == 1 && in.getShort(at + 10) == 1 && in.getInt(at + 12) == 16000 && in.getShort(at + 22) == 16;
                } else if (id == 0x61746164) { // "data"
                    if (!format) throw new IOException("not 16 kHz mono 16-bit PCM");
                    short[] samples = new short[Math.min(size, in.limit() - at - 8) / 2];
                    for (int i = 0; i < samples.length; i++) samples[i] = in.getShort(at + 8 + i * 2);
                    return samples;
                }
                at += 8 + size + (size & 1);
            }
            throw new IOException("no data chunk");
        } catch (Exception error) {
            Log.w(TAG, "aoq.capture " + path + ": " + error.getMessage());
            return null;
        }
    }
}
