/*
 * Drives one engine through capture, connection, messaging and destroy with no shadows, using real
 * timing and a loopback TCP socket as the relay. The test writes a short 16 kHz mono WAV whose
 * samples count upward and names it in the aoq.capture system property. It checks that captured
 * frames reach the observer only once the process-captured source is enabled, and that consecutive
 * frames continue the looped file. It then connects to a local server, sends a line and gets a
 * reply line back as a data message, disconnects, tries a port nobody listens on, and destroys the
 * engine.
 */
package com.alibaba.aoq.clientsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The engine's voice path from createEngine to destroy, over the engine stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AoqClientEngineVoiceTest {
    @Test
    public void voicePathFromCreateToDestroy() throws Exception {
        File wav = File.createTempFile("capture", ".wav");
        wav.deleteOnExit();
        // A 44-byte WAV header plus 3200 bytes of data: 1600 16-bit samples, which is 0.1 s at 16
        // kHz mono.
        ByteBuffer pcm = ByteBuffer.allocate(44 + 3200).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size is 36 plus the data size. The fmt chunk is PCM (1), one channel, 16000 Hz,
        // a byte rate of 16000 × 1 × 2 = 32000, block align 2 and 16 bits.
        pcm.put("RIFF".getBytes()).putInt(36 + 3200).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(16000).putInt(32000).putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(3200);
        // Sample i holds the value i, so a frame's first sample shows where in the file that frame
        // starts.
        for (int i = 0; i < 1600; i++) pcm.putShort((short) i);
        Files.write(wav.toPath(), pcm.array());
        // Names the WAV for the capture path; the property is cleared at the end of the test.
        System.setProperty("aoq.capture", wav.getPath());

        // Status changes, error codes and received message text all land in this one queue, so
        // each poll takes the next event of any kind.
        BlockingQueue<Object> events = new LinkedBlockingQueue<>();
        AoqClientEngine engine = AoqClientEngine.createEngine(RuntimeEnvironment.getApplication(), new AoqClientEngine.AoqCreateConfig(), new AoqClientListener() {
            @Override public void onConnectionStatusChange(AoqClientEngine.AoqConnectionStatus status) { events.add(status); }
            @Override public void onError(int code, String message) { events.add(code); }
            @Override public void onDataMsg(AoqClientEngine.AoqDataMsg msg) { events.add(new String(msg.data, StandardCharsets.UTF_8)); }
        });
        // Filled from the observer callback on another thread, so every access locks it.
        List<AoqClientEngine.AoqAudioFrameData> frames = new ArrayList<>();
        assertEquals(0, engine.setAudioFrameObserver(new AoqClientListener.AoqAudioFrameListener() {
            @Override public void onProcessCapturedAudioFrame(AoqClientEngine.AoqAudioFrameData frame) { synchronized (frames) { frames.add(frame); } }
            @Override public void onPlaybackAudioFrame(AoqClientEngine.AoqAudioFrameData frame) {}
        }));
        AoqClientEngine.AoqAudioCaptureConfig capture = new AoqClientEngine.AoqAudioCaptureConfig();
        capture.channel = 1;
        assertEquals(0, engine.startAudioCapture(capture));
        // Capture runs for 200 ms before any observer source is enabled, and none of its frames
        // may reach the observer in that time.
        Thread.sleep(200);
        synchronized (frames) { assertTrue("no frames before the source is enabled", frames.isEmpty()); }
        AoqClientEngine.AoqAudioObserverConfig observe = new AoqClientEngine.AoqAudioObserverConfig();
        observe.sampleRate = 16000; observe.channels = 1;
        // Asks for 16 kHz mono, the same rate and layout as the file.
        assertEquals(0, engine.enableAudioFrameObserver(true, AoqClientEngine.AoqAudioSource.AoqAudioSourceProcessCaptured, observe));
        long start = System.nanoTime();
        // Waits up to 5 s for ten frames to arrive.
        for (long end = System.currentTimeMillis() + 5000; frames.size() < 10 && System.currentTimeMillis() < end; ) Thread.sleep(10);
        // Ten 20 ms frames take about 200 ms of wall time; each frame continues the (looped) file.
        assertTrue(System.nanoTime() - start >= 150_000_000L);
        synchronized (frames) {
            AoqClientEngine.AoqAudioFrameData first = frames.get(0), second = frames.get(1);
            // 640 bytes is 320 samples of 2 bytes, a 20 ms frame at 16 kHz.
            assertEquals(640, second.dataSize);
            assertEquals(16000, second.samplesPerSec);
            // The next frame starts 320 samples later and wraps at the file's 1600: a first frame
            // starting at 1440 gives a second starting at 160.
            assertEquals((first(first) + 320) % 1600, first(second));
        }

        // A loopback server on a free port with a backlog of one acts as the relay; only its TCP
        // port is set on the endpoint.
        try (ServerSocket relay = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            AoqClientEngine.AoqConnectConfig connect = new AoqClientEngine.AoqConnectConfig();
            AoqClientEngine.AoqRelayEndpoint endpoint = new AoqClientEngine.AoqRelayEndpoint();
            endpoint.endpoint = relay.getInetAddress().getHostAddress(); endpoint.tcpPort = relay.getLocalPort();
            connect.relayEndpoints = new ArrayList<>(List.of(endpoint));
            connect.publishTracks = new ArrayList<>(); connect.subscribeTracks = new ArrayList<>();
            // connect returns 0 at once. The engine's TCP connection is then accepted, and
            // Connected arrives as an event.
            assertEquals(0, engine.connect(connect));
            Socket peer = relay.accept();
            assertEquals(AoqClientEngine.AoqConnectionStatus.AoqConnectionStatusConnected, events.poll(5, TimeUnit.SECONDS));
            AoqClientEngine.AoqDataMsg message = new AoqClientEngine.AoqDataMsg();
            message.data = "{\"type\":\"session.update\"}".getBytes(StandardCharsets.UTF_8);
            assertEquals(0, engine.sendDataMsg(message));
            // The message leaves as one newline-terminated line, which readLine receives whole.
            BufferedReader in = new BufferedReader(new InputStreamReader(peer.getInputStream(), StandardCharsets.UTF_8));
            assertEquals("{\"type\":\"session.update\"}", in.readLine());
            // A line written back by the relay arrives through onDataMsg as its text.
            new PrintWriter(peer.getOutputStream(), true).println("{\"type\":\"session.updated\"}");
            assertEquals("{\"type\":\"session.updated\"}", events.poll(5, TimeUnit.SECONDS));
            // The disconnect is reported as a Disconnected event.
            assertEquals(0, engine.disconnect());
            assertEquals(AoqClientEngine.AoqConnectionStatus.AoqConnectionStatusDisconnected, events.poll(5, TimeUnit.SECONDS));
            peer.close();
        }

        // A relay that takes no connection reports Failed.
        AoqClientEngine.AoqConnectConfig nowhere = new AoqClientEngine.AoqConnectConfig();
        AoqClientEngine.AoqRelayEndpoint closed = new AoqClientEngine.AoqRelayEndpoint();
        // Opening and then closing a server leaves a port with nothing listening on it.
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) { closed.endpoint = free.getInetAddress().getHostAddress(); closed.tcpPort = free.getLocalPort(); }
        nowhere.relayEndpoints = new ArrayList<>(List.of(closed));
        nowhere.publishTracks = new ArrayList<>(); nowhere.subscribeTracks = new ArrayList<>();
        // connect still returns 0; the failure arrives only as the Failed event.
        assertEquals(0, engine.connect(nowhere));
        assertEquals(AoqClientEngine.AoqConnectionStatus.AoqConnectionStatusFailed, events.poll(5, TimeUnit.SECONDS));

        assertEquals(0, AoqClientEngine.destroy());
        int before; synchronized (frames) { before = frames.size(); }
        Thread.sleep(100);
        // After destroy, at most one more frame reaches the observer within 100 ms.
        synchronized (frames) { assertTrue(frames.size() <= before + 1); }
        // Sending after destroy fails with -1.
        assertEquals(-1, engine.sendDataMsg(message()));
        System.clearProperty("aoq.capture");
    }

    private static int first(AoqClientEngine.AoqAudioFrameData frame) {
        // Reads the first two bytes as a little-endian signed 16-bit sample.
        return (short) (frame.dataPtr[0] & 0xff | frame.dataPtr[1] << 8);
    }

    private static AoqClientEngine.AoqDataMsg message() {
        AoqClientEngine.AoqDataMsg message = new AoqClientEngine.AoqDataMsg();
        message.data = new byte[]{'x'};
        return message;
    }
}
