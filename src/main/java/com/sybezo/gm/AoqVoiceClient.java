/*
 * Runs one real-time voice call over the Aoq engine. start claims the static owner slot under
 * LOCK, sets up 16 kHz capture and 24 kHz playback, and connects through the credential's relay
 * endpoints. Once the connection reports connected, configure sends a session.update. Each
 * incoming data message is parsed as JSON and handled by event on the main-looper Handler, which
 * drives the CloudSessionGate, tool calls and transcript text through the Listener. A
 * response.create is sent only through resume. halt silences callbacks and audio at once, while
 * close tears the engine down and frees the slot only when the SDK destroy succeeds.
 */
package com.sybezo.gm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.alibaba.aoq.clientsdk.AoqClientEngine;
import com.alibaba.aoq.clientsdk.AoqClientListener;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/// 单个通话所有权。只有 close 成功销毁引擎后，才能启动下一个通话。
public final class AoqVoiceClient {
    /**
     * Callbacks posted through dispatch run on the main thread; ready fires at most once per
     * client because of the notified flag.
     */
    public interface Listener {
        void ready();
        default void pcm(short[] frame) {}
        default void speaking(boolean value) {}
        void state(String value);
        void text(String value);
        default void tool(String id, String name, String arguments) {}
        void failed(String message);
    }
    /**
     * Static lock shared by all instances: it guards owner and, per instance, the engine and all
     * event, tool and response state.
     */
    private static final Object LOCK = new Object();
    /**
     * The instance holding the single call slot; set before the first native call and cleared only
     * by a close whose destroy returned 0.
     */
    private static AoqVoiceClient owner;
    private final Handler callbacks = new Handler(Looper.getMainLooper());
    /**
     * closed is set once by close; requested lets configure run only once; notified lets
     * Listener.ready fire only once.
     */
    private final AtomicBoolean closed = new AtomicBoolean(), requested = new AtomicBoolean(), notified = new AtomicBoolean();
    /**
     * calls keeps every tool call id already delivered, so a repeated arguments.done is ignored;
     * pending holds ids still awaiting submitToolResult, and resume waits until it is empty.
     */
    private final HashSet<String> calls = new HashSet<>(), pending = new HashSet<>();
    /**
     * Holds the current response's transcript deltas and is cleared on speech start and on
     * response.created, so text() receives the whole text so far.
     */
    private final StringBuilder transcript = new StringBuilder();
    private final Listener listener;
    private AoqClientEngine engine;
    private CloudSessionGate gate;
    private String instructions, voice;
    private JSONArray urls;
    /**
     * responseActive runs from response.created (or our own response.create) until response.done;
     * resumePending marks an input item that still needs a response.
     */
    private boolean responseActive, resumePending;
    /**
     * Volatile because halt and the SDK callbacks touch it without holding LOCK.
     */
    private volatile boolean halted;
    /**
     * elapsedRealtime of the last playback frame whose RMS exceeded 100; written on the SDK audio
     * thread and read by outputPlaying.
     */
    private volatile long lastPlayback;

    public AoqVoiceClient(Listener value) { listener = value; }
    private void fail(String message) { dispatch(() -> listener.failed(message)); }
    private boolean ended() { return closed.get() || halted; }
    /**
     * A loud frame at t=10 000 ms keeps this true through t=10 499 ms; at 10 500 ms it turns
     * false.
     */
    public boolean outputPlaying() { return SystemClock.elapsedRealtime() - lastPlayback < 500; }
    /**
     * ended() is checked both when posting and when the runnable runs, so work queued before halt
     * or close does nothing.
     */
    private void dispatch(Runnable action) { if (!ended()) callbacks.post(() -> { if (!ended()) action.run(); }); }
    /**
     * Also throws once the client has ended, so a start in progress aborts into its catch and
     * close as soon as halt or close intervene.
     */
    private void check(int result, String fallback) { if (result != 0 || ended()) throw new IllegalStateException(fallback + " (" + result + ")"); }

    public void start(Context context, JSONObject credential, String prompt) throws Exception {
        synchronized (LOCK) {
            // Refuses while any instance, this one included, still owns the slot, and refuses to
            // reuse a closed or halted client.
            if (owner != null || ended()) throw new IllegalStateException("上次通话正在关闭，请稍后重试");
            // 第一条 native 调用前占有所有权；任何已申请的资源失败都必须走 close() 才能释放。
            owner = this;
            instructions = prompt;
            voice = credential.getString("voice");
            urls = credential.getJSONArray("voiceprintAudioUrls");
            // Voiceprint confirmation is required exactly when the credential lists at least one
            // voiceprint audio URL.
            gate = new CloudSessionGate(urls.length() > 0);
            // Any purpose other than enrollment needs a voiceprint URL. Here the engine does not
            // exist yet, so close only calls destroy and frees the slot if that succeeds.
            if (!credential.getString("purpose").equals("enrollment") && urls.length() == 0) {
                close();
                throw new IllegalStateException("");
            }
            try {
                AoqClientEngine.AoqCreateConfig create = new AoqClientEngine.AoqCreateConfig();
                create.workDir = context.getCacheDir().getAbsolutePath();
                create.enableDumpAudio = false;
                engine = AoqClientEngine.createEngine(context.getApplicationContext(), create, new AoqClientListener() {
                    @Override public void onConnectionStatusChange(AoqClientEngine.AoqConnectionStatus status) {
                        // Configuration is moved to the main thread; both failed and disconnected
                        // end in listener.failed.
                        if (status == AoqClientEngine.AoqConnectionStatus.AoqConnectionStatusConnected) dispatch(AoqVoiceClient.this::configure);
                        else if (status == AoqClientEngine.AoqConnectionStatus.AoqConnectionStatusFailed || status == AoqClientEngine.AoqConnectionStatus.AoqConnectionStatusDisconnected) dispatch(() -> fail("连接已断开，请重试"));
                    }
                    @Override public void onError(int code, String message) { dispatch(() -> fail("" + code + "")); }
                    @Override public void onDataMsg(AoqClientEngine.AoqDataMsg message) {
                        if (ended()) return;
                        try {
                            // Each data message is one UTF-8 JSON event. Parsing happens on the
                            // SDK thread and handling on the main thread.
                            JSONObject event = new JSONObject(new String(message.data, StandardCharsets.UTF_8));
                            dispatch(() -> { try { event(event); } catch (Exception ignored) { fail("千问事件处理失败"); } });
                        } catch (Exception ignored) { dispatch(() -> fail("千问事件格式错误")); }
                    }
                });
                if (engine == null) throw new IllegalStateException("无法启动语音引擎");
                AoqClientEngine.AoqAudioCodecConfig encoder = new AoqClientEngine.AoqAudioCodecConfig();
                encoder.trackType = AoqClientEngine.AoqTrackType.AoqTrackTypeAudio; encoder.codecType = AoqClientEngine.AoqEncoderType.AoqEncoderTypeAudioOpus; encoder.sampleRate = 16000; encoder.channel = 1;
                // Outgoing mic audio is Opus at 16 kHz mono, the same rate the captured-frame
                // observer requires.
                check(engine.setAudioEncoderConfig(encoder), "");
                AoqClientEngine.AoqAudioCodecConfig decoder = new AoqClientEngine.AoqAudioCodecConfig();
                decoder.trackType = AoqClientEngine.AoqTrackType.AoqTrackTypeAudio; decoder.codecType = AoqClientEngine.AoqEncoderType.AoqEncoderTypeAudioOpus; decoder.sampleRate = 24000; decoder.channel = 1;
                // Model audio is decoded as 24 kHz mono, matching the playback observer below.
                check(engine.setAudioDecoderConfig(decoder), "");
                // The mic stream starts muted; only setMicEnabled(true) after the gate is ready
                // sends audio.
                check(engine.enableSendMediaStream(AoqClientEngine.AoqTrackType.AoqTrackTypeAudio, false), "");
                AoqClientEngine.AoqAudioCaptureConfig capture = new AoqClientEngine.AoqAudioCaptureConfig();
                capture.channel = 1; capture.isVoipMode = true; capture.isExternal = false;
                check(engine.startAudioCapture(capture), "");
                check(engine.setAudioFrameObserver(new AoqClientListener.AoqAudioFrameListener() {
                    @Override public void onPlaybackAudioFrame(AoqClientEngine.AoqAudioFrameData frame) {
                        // Only 16-bit frames are measured, and the result only timestamps audible
                        // output for outputPlaying.
                        if (ended() || frame.dataPtr == null || frame.bytesPerSample != 2) return;
                        int count = Math.min(frame.dataSize, frame.dataPtr.length) / 2;
                        // Little-endian samples: the low byte is masked to 0..255 and the high
                        // byte is sign-extended, so bytes 0x10, 0xFF give -240.
                        double energy = 0; for (int i = 0; i < count; i++) { int v = (short) (frame.dataPtr[i * 2] & 0xff | frame.dataPtr[i * 2 + 1] << 8); energy += (double) v * v; }
                        // With RMS threshold 100, a frame of constant amplitude 150 counts as
                        // playback and one of amplitude 80 does not.
                        if (count > 0 && Math.sqrt(energy / count) > 100) lastPlayback = SystemClock.elapsedRealtime();
                    }
                    @Override public void onProcessCapturedAudioFrame(AoqClientEngine.AoqAudioFrameData frame) {
                        if (ended()) return;
                        // Frames that are not 16 kHz mono 16-bit are dropped, so listener.pcm only
                        // sees that format.
                        if (frame.dataPtr == null || frame.bytesPerSample != 2 || frame.samplesPerSec != 16000 || frame.numOfChannels != 1) return;
                        // A trailing odd byte, or a dataSize beyond the buffer length, is cut off;
                        // 641 valid bytes give 320 samples.
                        int count = Math.min(frame.dataSize, frame.dataPtr.length) / 2;
                        short[] samples = new short[count];
                        for (int i = 0; i < count; i++) samples[i] = (short) (frame.dataPtr[i * 2] & 0xff | frame.dataPtr[i * 2 + 1] << 8);
                        // Called directly on the SDK callback rather than through dispatch, so the
                        // listener receives it off the main thread's queue.
                        listener.pcm(samples);
                    }
                }), "");
                AoqClientEngine.AoqAudioObserverConfig input = new AoqClientEngine.AoqAudioObserverConfig();
                input.sampleRate = 16000; input.channels = 1; input.mode = AoqClientEngine.AoqAudioObserverMode.AoqAudioObserverModeReadOnly;
                // Both observers are read-only, so they inspect frames without changing what is
                // sent or played.
                check(engine.enableAudioFrameObserver(true, AoqClientEngine.AoqAudioSource.AoqAudioSourceProcessCaptured, input), "");
                AoqClientEngine.AoqAudioObserverConfig output = new AoqClientEngine.AoqAudioObserverConfig();
                output.sampleRate = 24000; output.channels = 1; output.mode = AoqClientEngine.AoqAudioObserverMode.AoqAudioObserverModeReadOnly;
                check(engine.enableAudioFrameObserver(true, AoqClientEngine.AoqAudioSource.AoqAudioSourcePlayback, output), "");
                AoqClientEngine.AoqAudioPlaybackConfig playback = new AoqClientEngine.AoqAudioPlaybackConfig();
                playback.channel = 1; playback.isVoipMode = true; playback.isDefaultSpeaker = true;
                check(engine.startAudioPlayer(playback), "");
                AoqClientEngine.AoqConnectConfig connect = new AoqClientEngine.AoqConnectConfig();
                // A missing credential key makes getString throw, and the catch below then closes
                // the call.
                connect.token = credential.getString("aoqTokenForClient"); connect.sid = credential.getString(""); connect.certFingerprint = credential.getString("clientRelayCertFingerprint");
                connect.workspaceIdHash = credential.getJSONObject("extraInfo").getString("workspaceIdHash"); connect.relayEndpoints = new ArrayList<>();
                JSONArray relays = credential.getJSONArray("clientRelayEndpoints");
                // route_index defaults to the endpoint's position in the list, and tcp_port
                // defaults to 0 when absent.
                for (int i = 0; i < relays.length(); i++) { JSONObject relay = relays.getJSONObject(i); AoqClientEngine.AoqRelayEndpoint value = new AoqClientEngine.AoqRelayEndpoint(); value.endpoint = relay.getString("endpoint"); value.port = relay.getInt("port"); value.routeIndex = relay.optInt("route_index", i); value.tcpPort = relay.optInt("tcp_port", 0); connect.relayEndpoints.add(value); }
                connect.publishTracks = new ArrayList<>(); connect.subscribeTracks = new ArrayList<>();
                // Audio and data tracks are both published and subscribed; the data track carries
                // the JSON events.
                for (AoqClientEngine.AoqTrackType type : new AoqClientEngine.AoqTrackType[]{AoqClientEngine.AoqTrackType.AoqTrackTypeAudio, AoqClientEngine.AoqTrackType.AoqTrackTypeData}) {
                    AoqClientEngine.AoqTrackParam publish = new AoqClientEngine.AoqTrackParam(); publish.trackType = type; connect.publishTracks.add(publish);
                    AoqClientEngine.AoqTrackParam subscribe = new AoqClientEngine.AoqTrackParam(); subscribe.trackType = type; connect.subscribeTracks.add(subscribe);
                }
                check(engine.connect(connect), "");
            } catch (Exception exception) {
                // Any failure after owner is taken goes through close, so the engine is released
                // before the exception reaches the caller.
                close();
                throw exception;
            }
        }
    }
    private void configure() {
        synchronized (LOCK) {
        // Runs once per client even if connected is reported again later.
        if (!requested.compareAndSet(false, true) || ended()) return;
        try {
            // The voiceprint URLs are passed to turn detection only when confirmation is required.
            JSONObject vad = new JSONObject().put("type", "smart_turn_v2"); if (urls.length() > 0) vad.put("voiceprint_audio_urls", urls);
            JSONObject session = new JSONObject().put("modalities", new JSONArray().put("text").put("audio")).put("voice", voice).put("instructions", instructions).put("input_audio_format", "pcm").put("output_audio_format", "pcm").put("turn_detection", vad).put("tools", GmTools.definitions());
            send(new JSONObject().put("type", "session.update").put("session", session));
            listener.state(urls.length() > 0 ? "正在确认语音使用者…" : "");
            // If the gate is still not ready 30 seconds after session.update, it is failed for
            // good, the mic is kept muted and the call reports failure.
            callbacks.postDelayed(() -> { if (!ended() && !gate.ready()) { gate.failed(); setMicEnabled(false); fail(""); } }, 30000);
        } catch (Exception ignored) { fail("会话配置失败"); }
        }
    }
    private void send(JSONObject event) {
        // Events are dropped silently after close or halt; a nonzero send result throws through
        // check, and each caller turns that into fail.
        if (engine == null || ended()) return;
        AoqClientEngine.AoqDataMsg message = new AoqClientEngine.AoqDataMsg(); message.data = event.toString().getBytes(StandardCharsets.UTF_8); check(engine.sendDataMsg(message), "");
    }
    /**
     * Reports ready the first time the gate becomes ready, whether session.updated or the
     * voiceprint completion arrives last.
     */
    private void tryReady() { if (gate.ready() && notified.compareAndSet(false, true)) listener.ready(); }
    private void event(JSONObject object) throws Exception {
        synchronized (LOCK) {
        if (ended()) return; String type = object.optString("type");
        // With voiceprint confirmation the expected order is session.updated, in_progress (which
        // mutes the mic), then completed for the same item_id, after which ready fires. A
        // voiceprint failure or an error event mutes the mic and fails the call. A cancelled
        // response.done also flushes queued playback before resume may send the next
        // response.create. Tool calls are reported once per call_id and stay pending until
        // submitToolResult.
        if (type.equals("session.updated")) { gate.configured(); tryReady(); }
        else if (type.equals("voiceprint_audio_list.in_progress")) { gate.inProgress(object.optString("item_id")); setMicEnabled(false); listener.state("正在确认语音使用者…"); }
        else if (type.equals("voiceprint_audio_list.completed")) { gate.completed(object.optString("item_id")); tryReady(); }
        else if (type.equals("voiceprint_audio_list.failed")) { gate.failed(); setMicEnabled(false); fail(""); }
        else if (type.equals("input_audio_buffer.speech_started")) { transcript.setLength(0); listener.state(""); }
        else if (type.equals("input_audio_buffer.speech_stopped")) { listener.state(object.optString("reason").equals("turn_invalid") ? "等待你说话…" : ""); }
        else if (type.equals("response.created")) { responseActive = true; listener.speaking(true); transcript.setLength(0); }
        else if (type.equals("response.done")) { responseActive = false; listener.speaking(false); JSONObject response = object.optJSONObject("response"); if (response != null && response.optString("status").equals("cancelled") && engine != null) engine.interruptAudioPlayer(AoqClientEngine.AoqTrackType.AoqTrackTypeAudio, 0); resume(); }
        else if (type.equals("response.function_call_arguments.done")) { String id = object.optString("call_id"); if (!id.isEmpty() && calls.add(id)) { pending.add(id); listener.tool(id, object.optString("name"), object.optString("arguments", "{}")); } }
        else if (type.equals("response.audio_transcript.delta") || type.equals("response.output_audio_transcript.delta")) { transcript.append(object.optString("delta")); listener.text(transcript.toString()); }
        else if (type.equals("error")) { setMicEnabled(false); fail(""); }
        }
    }
    /**
     * Unknown or already-answered ids are ignored. With two parallel tool calls, the first result
     * only queues the resume; the second empties pending and triggers response.create.
     */
    public void submitToolResult(String callId, String output) {
        synchronized (LOCK) {
        if (ended() || !pending.remove(callId)) return;
        try { send(new JSONObject().put("type", "conversation.item.create").put("item", new JSONObject().put("type", "function_call_output").put("call_id", callId).put("output", output))); resumePending = true; resume(); } catch (Exception ignored) { fail("工具结果发送失败"); }
        }
    }
    private void resume() {
        // Unless all conditions hold, resumePending stays set and the next response.done or tool
        // result retries. Setting responseActive at once blocks a duplicate response.create before
        // response.created arrives.
        if (!resumePending || responseActive || !pending.isEmpty() || ended() || !gate.ready()) return; resumePending = false;
        try { send(new JSONObject().put("type", "response.create")); responseActive = true; } catch (Exception ignored) { fail("无法继续回答"); }
    }
    /**
     * Injects a user text message and asks for a reply through the same resume path; ignored until
     * the gate is ready.
     */
    public void speakInstruction(String text) {
        synchronized (LOCK) {
            if (ended() || !gate.ready()) return;
            try {
                send(new JSONObject().put("type", "conversation.item.create").put("item", new JSONObject().put("type", "message").put("role", "user").put("content", new JSONArray().put(new JSONObject().put("type", "input_text").put("text", text)))));
                resumePending = true; resume();
            } catch (Exception ignored) { fail("引导消息发送失败"); }
        }
    }
    public void setMicEnabled(boolean value) {
        synchronized (LOCK) {
            // value is ANDed with gate.ready(), so the mic cannot be unmuted before confirmation.
            if (engine != null && !ended()) engine.enableSendMediaStream(AoqClientEngine.AoqTrackType.AoqTrackTypeAudio, value && gate.ready());
        }
    }

    /**
     * halted is set outside LOCK so running callbacks see it without waiting; a start still
     * holding LOCK then fails its next check and closes.
     */
    public void halt() {
        // 立即阻断 UI 与 SDK 回调（包括麦克风采样）；真正 SDK 清理仍必须通过 close。
        halted = true; callbacks.removeCallbacksAndMessages(null);
        synchronized (LOCK) {
            if (engine == null) return;
            // Any throwable from these SDK calls is ignored, so halt itself never throws.
            try { engine.enableSendMediaStream(AoqClientEngine.AoqTrackType.AoqTrackTypeAudio, false); engine.stopAudioCapture(); engine.stopAudioPlayer(); }
            catch (Throwable ignored) {}
        }
    }

    /**
     * Returns true only when this client no longer holds the slot. The first call does the
     * teardown, and later calls only report ownership.
     */
    public boolean close() {
        if (!closed.compareAndSet(false, true)) {
            synchronized (LOCK) { return owner != this; }
        }
        callbacks.removeCallbacksAndMessages(null);
        AoqClientEngine target;
        synchronized (LOCK) {
            // When start was refused because another instance owned the slot, nothing here is torn
            // down.
            if (owner != this) return true;
            // engine is nulled under LOCK so send, setMicEnabled and halt stop using it before
            // teardown begins outside the lock.
            target = engine; engine = null;
        }
        if (target != null) {
            try {
                target.enableSendMediaStream(AoqClientEngine.AoqTrackType.AoqTrackTypeAudio, false);
                target.stopAudioCapture(); target.stopAudioPlayer(); target.disconnect();
            } catch (Throwable ignored) {}
        }
        boolean destroyed = false;
        // destroy is static and tears down the SDK engine; only a return of 0 counts as success.
        try { destroyed = AoqClientEngine.destroy() == 0; } catch (Throwable ignored) {}
        synchronized (LOCK) { if (destroyed && owner == this) owner = null; return destroyed; }
    }
}
