/*
 * Stand-in for the cloud model (the assistant) behind the voice relay. It listens on the relay's
 * TCP port in the backend stand-in's process and speaks single-line JSON events with each
 * connected call: session.update -> session.updated (then the voiceprint check when the session
 * names voiceprint audio URLs, fetched over HTTP); response.create -> response.created, a
 * transcript delta reading back the last item it was given, response.done. It takes no decisions:
 * a person types the assistant's tool calls on the console as "<tool name> <json arguments>"
 * (tests call call()), and tool outputs are printed.
 */
package gmstub;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ModelStandIn {
    private final PrintStream console;
    private final AtomicInteger ids = new AtomicInteger();
    /** Tool outputs by call id, as the app sent them. */
    private final Map<String, String> outputs = new ConcurrentHashMap<>();
    private final Map<String, String> names = new ConcurrentHashMap<>();
    private ServerSocket server;
    /** The call that console lines go to: the last one that sent session.update. */
    private volatile Call current;

    public ModelStandIn(PrintStream console) { this.console = console; }

    /** One connected call. */
    private final class Call {
        final Socket socket;
        final Set<String> tools = new HashSet<>();
        String last = "";

        Call(Socket socket) { this.socket = socket; }

        void send(JSONObject event) throws IOException {
            OutputStream out = socket.getOutputStream();
            synchronized (this) {
                out.write((event + "\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
        }

        void run() {
            try (Socket ignored = socket; BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) if (!line.isBlank()) event(new JSONObject(line));
            } catch (Exception error) {
                if (!socket.isClosed()) console.println("model: call dropped: " + error.getMessage());
            }
            if (current == this) current = null;
            console.println("model: call ended");
        }

        private void event(JSONObject event) throws Exception {
            switch (event.optString("type")) {
                case "session.update": {
                    JSONObject session = event.getJSONObject("session");
                    JSONArray list = session.optJSONArray("tools");
                    synchronized (this) {
                        tools.clear();
                        for (int i = 0; list != null && i < list.length(); i++) tools.add(list.getJSONObject(i).getJSONObject("function").getString("name"));
                    }
                    current = this;
                    send(new JSONObject().put("type", "session.updated").put("session", session));
                    JSONObject detection = session.optJSONObject("turn_detection");
                    JSONArray urls = detection == null ? null : detection.optJSONArray("voiceprint_audio_urls");
                    console.println("model: session with " + tools.size() + " tools" + (urls == null ? "" : ", " + urls.length() + " voiceprint(s)"));
                    if (urls != null && urls.length() > 0) voiceprints(urls);
                    break;
                }
                case "conversation.item.create": {
                    JSONObject item = event.getJSONObject("item");
                    if (item.optString("type").equals("function_call_output")) {
                        String id = item.optString("call_id"), output = item.optString("output");
                        outputs.put(id, output);
                        last = names.getOrDefault(id, id) + ": " + output;
                        console.println("model: tool output " + last);
                    } else {
                        JSONArray content = item.optJSONArray("content");
                        StringBuilder text = new StringBuilder();
                        for (int i = 0; content != null && i < content.length(); i++) text.append(content.getJSONObject(i).optString("text"));
                        last = text.toString();
                        console.println("model: " + item.optString("role") + " says " + last);
                    }
                    break;
                }
                case "response.create": {
                    String id = "resp_" + ids.incrementAndGet();
                    send(new JSONObject().put("type", "response.created").put("response", new JSONObject().put("id", id).put("status", "in_progress")));
                    send(new JSONObject().put("type", "response.audio_transcript.delta").put("response_id", id).put("delta", last));
                    send(new JSONObject().put("type", "response.done").put("response", new JSONObject().put("id", id).put("status", "completed")));
                    break;
                }
                default:
            }
        }

        /** Fetches each voiceprint; completed when all give audio, failed otherwise. */
        private void voiceprints(JSONArray urls) throws Exception {
            String item = "item_" + ids.incrementAndGet();
            send(new JSONObject().put("type", "voiceprint_audio_list.in_progress").put("item_id", item));
            for (int i = 0; i < urls.length(); i++) {
                String url = urls.optString(i);
                if (audio(url) == 0) {
                    console.println("model: voiceprint check failed, no audio at " + url);
                    send(new JSONObject().put("type", "voiceprint_audio_list.failed").put("item_id", item).put("error", new JSONObject().put("message", "no audio at " + url)));
                    return;
                }
            }
            console.println("model: voiceprint check completed");
            send(new JSONObject().put("type", "voiceprint_audio_list.completed").put("item_id", item));
        }
    }

    /** The number of audio bytes behind the URL; 0 when it answers with none or with an error. */
    private static int audio(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(10_000);
            try (InputStream in = connection.getInputStream()) {
                return connection.getResponseCode() == 200 ? in.readAllBytes().length : 0;
            } finally { connection.disconnect(); }
        } catch (Exception error) {
            return 0;
        }
    }

    /** Listens on the loopback address; port 0 takes a free port. Returns the port. */
    public synchronized int start(int port) throws IOException {
        server = new ServerSocket();
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        Thread accept = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Call call = new Call(server.accept());
                    console.println("model: call connected");
                    Thread thread = new Thread(call::run, "model-stand-in-call");
                    thread.setDaemon(true);
                    thread.start();
                } catch (IOException closed) {
                    // stop() closed the socket
                }
            }
        }, "model-stand-in");
        accept.setDaemon(true);
        accept.start();
        return server.getLocalPort();
    }

    public void stop() throws IOException {
        Call call = current;
        server.close();
        if (call != null) call.socket.close();
    }

    /**
     * The assistant calls a tool that the current session declared: sends
     * response.function_call_arguments.done with a fresh call id, which it returns.
     */
    public String call(String name, String arguments) throws Exception {
        Call call = current;
        if (call == null) throw new IllegalStateException("no call with a session");
        synchronized (call) { if (!call.tools.contains(name)) throw new IllegalArgumentException("the session declared no tool " + name); }
        new JSONObject(arguments.isBlank() ? "{}" : arguments);
        String id = "call_" + ids.incrementAndGet();
        names.put(id, name);
        call.send(new JSONObject().put("type", "response.function_call_arguments.done").put("call_id", id).put("name", name).put("arguments", arguments.isBlank() ? "{}" : arguments));
        return id;
    }

    /** The output the app sent for the call id, or null while none came. */
    public String output(String callId) { return outputs.get(callId); }

    /** Runs one console line "<tool name> <json arguments>"; false when no session declared that tool. */
    public boolean command(String line) {
        String[] words = line.trim().split("\\s+", 2);
        Call call = current;
        if (call == null) return false;
        synchronized (call) { if (!call.tools.contains(words[0])) return false; }
        try {
            console.println("model: " + words[0] + " is " + call(words[0], words.length > 1 ? words[1] : "{}"));
        } catch (Exception error) {
            console.println("model: " + error.getMessage());
        }
        return true;
    }
}
