/*
 * Stand-in for the member backend (api/media/fitness hosts) that the app talks to through Api.
 * A small HTTP server with in-memory state: accounts and their voice users come from
 * data/accounts.json, the published fitness content from data/fitness/manifest.json and the
 * files it names. Run standalone with a console (see main) or in-process from tests.
 */
package gmstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public final class BackendServer {
    /** An answer other than 2xx, sent as {"message": ...}. */
    private static final class Answer extends RuntimeException {
        final int status;
        Answer(int status, String message) { super(message); this.status = status; }
    }

    private static final class Speaker {
        final String id, label, audioId;
        Speaker(String id, String label, String audioId) { this.id = id; this.label = label; this.audioId = audioId; }
    }

    private static final class Candidate {
        final String id, enrollmentId, label, audioId;
        Candidate(String id, String enrollmentId, String label, String audioId) { this.id = id; this.enrollmentId = enrollmentId; this.label = label; this.audioId = audioId; }
    }

    private static final class Account {
        String username, password;
        Instant expiresAt;
        JSONArray entitlements;
        final List<Speaker> speakers = new ArrayList<>();
        /** Open enrollments: id to mode. */
        final Map<String, String> enrollments = new LinkedHashMap<>();
        final Map<String, Candidate> candidates = new LinkedHashMap<>();
        long revision;
        JSONObject progress = new JSONObject();
    }

    private static final class Session {
        final String token, device;
        final Account account;
        /** Set once the session ends; revoked tells the event stream to say so. */
        boolean ended, revoked;
        Session(String token, String device, Account account) { this.token = token; this.device = device; this.account = account; }
    }

    private static final class Usage {
        final String id, token, purpose;
        final Account account;
        final JSONObject credential;
        Integer seconds;
        Usage(String id, String token, String purpose, Account account, JSONObject credential) { this.id = id; this.token = token; this.purpose = purpose; this.account = account; this.credential = credential; }
    }

    private final Path data;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Session> sessions = new LinkedHashMap<>();
    private final Map<String, Usage> usages = new LinkedHashMap<>();
    /** Every file ever published, by "id/version"; resources are {id,version,type,title,size,sha256}. */
    private final Map<String, byte[]> files = new LinkedHashMap<>();
    private final Map<String, JSONObject> resources = new LinkedHashMap<>();
    /** Voice audio served at /v2/voiceprints/{id}. */
    private final Map<String, byte[]> voiceprints = new LinkedHashMap<>();
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private JSONObject published;
    private int release;
    private HttpServer http;
    private ExecutorService threads;
    private volatile boolean running;
    private volatile String relayHost;
    private volatile int relayPort;

    /** Loads accounts and the published content from the data folder (stubs/server/data). */
    public BackendServer(Path data) throws Exception {
        this.data = data;
        JSONArray list = new JSONArray(read("accounts.json"));
        for (int i = 0; i < list.length(); i++) {
            JSONObject item = list.getJSONObject(i);
            Account account = new Account();
            account.username = item.getString("username");
            account.password = item.getString("password");
            account.expiresAt = Instant.now().plus(item.getInt("validDays"), ChronoUnit.DAYS).truncatedTo(ChronoUnit.SECONDS);
            account.entitlements = item.getJSONArray("entitlements");
            JSONArray speakers = item.getJSONArray("speakers");
            for (int j = 0; j < speakers.length(); j++) {
                JSONObject speaker = speakers.getJSONObject(j);
                account.speakers.add(new Speaker(speaker.getString("id"), speaker.getString("label"), keep(Files.readAllBytes(data.resolve(speaker.getString("audio"))))));
            }
            accounts.put(account.username, account);
        }
        JSONObject manifest = new JSONObject(read("fitness/manifest.json"));
        published = new JSONObject().put("version", manifest.getString("version")).put("persona", manifest.getJSONObject("persona")).put("resources", new JSONArray());
        release = Integer.parseInt(manifest.getString("version").replaceAll("\\D", ""));
        JSONArray items = manifest.getJSONArray("resources");
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            published.getJSONArray("resources").put(add(item.getString("id"), item.getString("version"), item.getString("type"), item.getString("title"), Files.readAllBytes(data.resolve("fitness/files").resolve(item.getString("file")))));
        }
    }

    private String read(String name) throws IOException {
        return new String(Files.readAllBytes(data.resolve(name)), StandardCharsets.UTF_8);
    }

    /** Starts serving on the loopback address; port 0 takes a free port. Returns the port. */
    public synchronized int start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        threads = Executors.newCachedThreadPool(task -> { Thread thread = new Thread(task, "backend-stand-in"); thread.setDaemon(true); return thread; });
        http.setExecutor(threads);
        http.createContext("/", this::handle);
        running = true;
        http.start();
        return http.getAddress().getPort();
    }

    /** The origin to set as gm.server, e.g. http://127.0.0.1:8080. */
    public String origin() {
        return "http://" + http.getAddress().getAddress().getHostAddress() + ":" + http.getAddress().getPort();
    }

    public void stop() {
        running = false;
        synchronized (this) { for (Session session : sessions.values()) synchronized (session) { session.notifyAll(); } }
        http.stop(0);
        threads.shutdownNow();
    }

    /**
     * Where voice sessions send the app: the model stand-in's TCP port. A null host means the
     * address the app reached this server on.
     */
    public void setRelay(String host, int port) { relayHost = host; relayPort = port; }

    /** The bytes behind a voiceprint audio URL this server gave out, or null when it has none. */
    public synchronized byte[] voiceprint(String url) {
        Matcher matcher = Pattern.compile("/v2/voiceprints/([\\w-]+)$").matcher(url);
        return matcher.find() ? voiceprints.get(matcher.group(1)) : null;
    }

    /** The credential of the voice session whose aoqTokenForClient is given, or null. */
    public synchronized JSONObject voiceSession(String aoqToken) {
        for (Usage usage : usages.values()) if (usage.seconds == null && usage.token.equals(aoqToken)) return usage.credential;
        return null;
    }

    /**
     * Publishes new bytes for a published resource as its next version, in a new release of the
     * manifest; the older version is no longer published (status 410) but stays downloadable.
     */
    public synchronized String publish(String id, byte[] bytes) throws Exception {
        JSONArray list = published.getJSONArray("resources");
        for (int i = 0; i < list.length(); i++) {
            JSONObject old = list.getJSONObject(i);
            if (!old.getString("id").equals(id)) continue;
            int next = Integer.parseInt("0" + old.getString("version").replaceAll("\\D", "")) + 1;
            while (files.containsKey(id + "/v" + next)) next++;
            list.put(i, add(id, "v" + next, old.getString("type"), old.getString("title"), bytes));
            published.put("version", "r" + ++release);
            return "v" + next;
        }
        throw new IllegalArgumentException("no published resource " + id);
    }

    /** "METHOD path" of every request so far. */
    public List<String> requests() { return requests; }

    /**
     * Runs one console line; returns false when the line is not one of this server's commands.
     */
    public boolean command(String line) throws Exception {
        String[] words = line.trim().split("\\s+");
        if (words[0].equals("publish") && words.length == 3) {
            System.out.println("published " + words[1] + " " + publish(words[1], Files.readAllBytes(Paths.get(words[2]))) + " in release " + published().getString("version"));
            return true;
        }
        if (words[0].equals("help")) {
            System.out.println("publish <resource id> <file>   publish the file as the next version of that resource");
            return true;
        }
        return false;
    }

    synchronized JSONObject published() throws Exception { return new JSONObject(published.toString()); }

    private JSONObject add(String id, String version, String type, String title, byte[] bytes) throws Exception {
        StringBuilder hash = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) hash.append(String.format("%02x", b & 0xff));
        JSONObject resource = new JSONObject().put("id", id).put("version", version).put("type", type).put("size", bytes.length).put("sha256", hash.toString()).put("title", title);
        files.put(id + "/" + version, bytes);
        resources.put(id + "/" + version, resource);
        return resource;
    }

    private String id(String prefix) {
        byte[] bytes = new byte[12];
        random.nextBytes(bytes);
        StringBuilder out = new StringBuilder(prefix);
        for (byte b : bytes) out.append(String.format("%02x", b & 0xff));
        return out.toString();
    }

    private String keep(byte[] audio) {
        String id = id("vp-");
        voiceprints.put(id, audio);
        return id;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod(), path = exchange.getRequestURI().getPath();
        requests.add(method + " " + path);
        try {
            if (method.equals("GET") && path.equals("/v1/events")) { events(exchange, session(exchange)); return; }
            Matcher file = Pattern.compile("/v1/files/([\\w-]+)/([\\w-]+)").matcher(path);
            if (method.equals("GET") && file.matches()) { file(exchange, session(exchange), file.group(1) + "/" + file.group(2)); return; }
            Matcher print = Pattern.compile("/v2/voiceprints/([\\w-]+)").matcher(path);
            if (method.equals("GET") && print.matches()) {
                byte[] audio = voiceprint(path);
                if (audio == null) throw new Answer(404, "没有该音频");
                send(exchange, 200, "audio/wav", audio, null);
                return;
            }
            byte[] body = exchange.getRequestBody().readAllBytes();
            JSONObject answer;
            synchronized (this) { answer = route(exchange, method, path, body); }
            send(exchange, 200, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8), null);
        } catch (Answer answer) {
            send(exchange, answer.status, "application/json; charset=utf-8", message(answer.getMessage()), null);
        } catch (Exception error) {
            send(exchange, error instanceof org.json.JSONException ? 400 : 500, "application/json; charset=utf-8", message("请求无效：" + error.getMessage()), null);
        }
    }

    private static byte[] message(String text) {
        return new JSONObject(Map.of("message", text)).toString().getBytes(StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body, String range) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        if (range != null) exchange.getResponseHeaders().set("Content-Range", range);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
    }

    private synchronized Session session(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        Session session = header == null || !header.startsWith("Bearer ") ? null : sessions.get(header.substring(7));
        if (session == null || session.ended) throw new Answer(401, "登录已失效，请重新登录");
        if (session.account.expiresAt.isBefore(Instant.now())) throw new Answer(401, "账号已到期");
        return session;
    }

    private static void fitness(Account account) {
        if (!account.entitlements.toString().contains("\"fitness\"")) throw new Answer(403, "账号没有健身资料权益");
    }

    private JSONObject route(HttpExchange exchange, String method, String path, byte[] raw) throws Exception {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        JSONObject body = raw.length > 0 && type != null && type.startsWith("application/json") ? new JSONObject(new String(raw, StandardCharsets.UTF_8)) : new JSONObject();
        if (method.equals("POST") && path.equals("/v1/auth/login")) return login(body);
        Session session = session(exchange);
        Account account = session.account;
        String[] parts = path.substring(1).split("/");
        switch (method + " " + path) {
            case "POST /v1/auth/logout":
                end(session, false);
                return new JSONObject();
            case "GET /v1/me":
                return new JSONObject().put("account", new JSONObject().put("username", account.username).put("expires_at", account.expiresAt.toString())).put("entitlements", account.entitlements);
            case "GET /v1/content/fitness/manifest":
                fitness(account);
                return published();
            case "GET /v1/progress/fitness":
                fitness(account);
                return new JSONObject().put("revision", account.revision).put("value", account.progress);
            case "PUT /v1/progress/fitness":
                fitness(account);
                if (body.getLong("revision") != account.revision) throw new Answer(409, "进度已在其他设备更新，请重新读取");
                account.progress = body.getJSONObject("value");
                return new JSONObject().put("revision", ++account.revision).put("value", account.progress);
            case "GET /v2/speakers": {
                JSONArray list = new JSONArray();
                for (Speaker speaker : account.speakers) list.put(new JSONObject().put("id", speaker.id).put("label", speaker.label));
                return new JSONObject().put("speakers", list);
            }
            case "POST /v2/speakers/enrollments":
                return enroll(account, body.getString("mode"), body.optBoolean("initiatorVerified"));
            case "POST /v2/voice/session":
                return voice(exchange, account, body);
            default:
        }
        if (method.equals("GET") && path.matches("/v1/resources/[\\w-]+/[\\w-]+/status")) {
            fitness(account);
            String key = parts[2] + "/" + parts[3];
            if (!files.containsKey(key)) throw new Answer(404, "没有该资料");
            if (!isPublished(parts[2], parts[3])) throw new Answer(410, "该资料版本已下线");
            return new JSONObject().put("id", parts[2]).put("version", parts[3]).put("status", "published");
        }
        if (method.equals("DELETE") && path.matches("/v2/speakers/enrollments/[\\w-]+")) {
            if (account.enrollments.remove(parts[3]) == null) throw new Answer(404, "没有该设置");
            account.candidates.values().removeIf(candidate -> candidate.enrollmentId.equals(parts[3]));
            return new JSONObject();
        }
        if (method.equals("POST") && path.matches("/v2/speakers/enrollments/[\\w-]+/audio")) {
            if (!account.enrollments.containsKey(parts[3])) throw new Answer(404, "没有该设置");
            String label = query(exchange, "label").trim();
            if (label.isEmpty() || label.length() > 80) throw new Answer(400, "称呼无效");
            if (raw.length == 0) throw new Answer(400, "没有音频");
            Candidate candidate = new Candidate(id("cand-"), parts[3], label, keep(raw));
            account.candidates.put(candidate.id, candidate);
            return new JSONObject().put("candidateId", candidate.id);
        }
        if (method.equals("POST") && path.matches("/v2/speakers/[\\w-]+/activate")) return activate(account, parts[2]);
        if (method.equals("DELETE") && path.matches("/v2/speakers/[\\w-]+")) {
            if (!account.speakers.removeIf(speaker -> speaker.id.equals(parts[2]))) throw new Answer(404, "没有该语音使用者");
            return new JSONObject();
        }
        if (method.equals("POST") && path.matches("/v1/voice/[\\w-]+/end")) {
            Usage usage = usages.get(parts[2]);
            if (usage == null || usage.account != account) throw new Answer(404, "没有该通话");
            if (usage.seconds != null) throw new Answer(409, "通话已结束");
            int seconds = body.getInt("seconds");
            if (seconds < 0) throw new Answer(400, "时长无效");
            usage.seconds = seconds;
            return new JSONObject().put("usageId", usage.id).put("seconds", seconds);
        }
        throw new Answer(404, "没有该接口");
    }

    private boolean isPublished(String id, String version) throws Exception {
        JSONArray list = published.getJSONArray("resources");
        for (int i = 0; i < list.length(); i++) if (list.getJSONObject(i).getString("id").equals(id) && list.getJSONObject(i).getString("version").equals(version)) return true;
        return false;
    }

    private static String query(HttpExchange exchange, String name) throws Exception {
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) for (String pair : query.split("&")) if (pair.startsWith(name + "=")) return java.net.URLDecoder.decode(pair.substring(name.length() + 1), "UTF-8");
        return "";
    }

    private JSONObject login(JSONObject body) throws Exception {
        String username = body.optString("username"), password = body.optString("password"), device = body.optString("deviceId");
        if (username.isEmpty() || password.isEmpty()) throw new Answer(400, "请输入账号和密码");
        if (device.isEmpty()) throw new Answer(400, "缺少设备标识");
        Account account = accounts.get(username);
        // 403, not 401: the app treats every 401 as an ended session.
        if (account == null || !account.password.equals(password)) throw new Answer(403, "账号或密码错误");
        if (account.expiresAt.isBefore(Instant.now())) throw new Answer(403, "账号已到期");
        for (Session older : sessions.values()) if (older.account == account && !older.device.equals(device)) end(older, true);
        Session session = new Session(id("tok-"), device, account);
        sessions.put(session.token, session);
        return new JSONObject().put("token", session.token);
    }

    private void end(Session session, boolean revoked) {
        synchronized (session) { if (!session.ended) { session.ended = true; session.revoked = revoked; } session.notifyAll(); }
    }

    /** Keeps the stream open until the session ends; a revoked session hears "event: revoked". */
    private void events(HttpExchange exchange, Session session) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "text/event-stream");
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(": connected\n\n".getBytes(StandardCharsets.UTF_8));
            out.flush();
            while (true) {
                synchronized (session) {
                    if (!running || session.ended) break;
                    session.wait(15_000);
                    if (!running || session.ended) break;
                }
                out.write(": ping\n\n".getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
            if (session.revoked) out.write("event: revoked\ndata: {}\n\n".getBytes(StandardCharsets.UTF_8));
        } catch (InterruptedException stopped) {
            Thread.currentThread().interrupt();
        } catch (IOException gone) {
            // The app closed the stream.
        }
    }

    private void file(HttpExchange exchange, Session session, String key) throws IOException {
        byte[] bytes;
        String type;
        synchronized (this) {
            fitness(session.account);
            bytes = files.get(key);
            if (bytes == null) throw new Answer(404, "没有该文件");
            type = resources.get(key).optString("type").equals("video") ? "video/mp4" : "application/octet-stream";
        }
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range == null) { send(exchange, 200, type, bytes, null); return; }
        Matcher matcher = Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range);
        if (!matcher.matches() || Long.parseLong(matcher.group(1)) >= bytes.length) {
            exchange.getResponseHeaders().set("Content-Range", "bytes */" + bytes.length);
            send(exchange, 416, "application/json; charset=utf-8", message("范围无效"), null);
            return;
        }
        int from = Integer.parseInt(matcher.group(1));
        int to = matcher.group(2).isEmpty() ? bytes.length - 1 : (int) Math.min(bytes.length - 1, Long.parseLong(matcher.group(2)));
        send(exchange, 206, type, java.util.Arrays.copyOfRange(bytes, from, to + 1), "bytes " + from + "-" + to + "/" + bytes.length);
    }

    private JSONObject enroll(Account account, String mode, boolean initiatorVerified) throws Exception {
        if (!mode.equals("first") && !mode.equals("add") && !mode.equals("reset")) throw new Answer(400, "设置方式无效");
        if (mode.equals("first") && !account.speakers.isEmpty()) throw new Answer(409, "已有语音使用者，请选择添加或重新设置");
        if (mode.equals("add") && account.speakers.size() >= 5) throw new Answer(409, "语音使用者最多 5 个");
        if (!mode.equals("first") && !account.speakers.isEmpty() && !initiatorVerified) throw new Answer(403, "需要已确认的语音使用者发起");
        // One open enrollment per account: a new one replaces any earlier one.
        account.enrollments.clear();
        account.candidates.clear();
        String id = id("enr-");
        account.enrollments.put(id, mode);
        return new JSONObject().put("id", id).put("mode", mode);
    }

    private JSONObject activate(Account account, String candidateId) throws Exception {
        Candidate candidate = account.candidates.get(candidateId);
        if (candidate == null || !account.enrollments.containsKey(candidate.enrollmentId)) throw new Answer(404, "没有该待确认的语音使用者");
        String mode = account.enrollments.get(candidate.enrollmentId);
        if (mode.equals("reset")) account.speakers.clear();
        if (account.speakers.size() >= 5) throw new Answer(409, "语音使用者最多 5 个");
        account.speakers.add(new Speaker(candidate.id, candidate.label, candidate.audioId));
        account.enrollments.remove(candidate.enrollmentId);
        account.candidates.clear();
        return new JSONObject().put("id", candidate.id).put("label", candidate.label);
    }

    private JSONObject voice(HttpExchange exchange, Account account, JSONObject body) throws Exception {
        String host = exchange.getRequestHeaders().getFirst("Host");
        JSONArray urls = new JSONArray();
        String purpose;
        if (body.has("candidateId")) {
            Candidate candidate = account.candidates.get(body.getString("candidateId"));
            if (candidate == null) throw new Answer(404, "没有该待确认的语音使用者");
            purpose = "verification";
            urls.put("http://" + host + "/v2/voiceprints/" + candidate.audioId);
        } else if (body.has("enrollmentId")) {
            if (!account.enrollments.containsKey(body.getString("enrollmentId"))) throw new Answer(404, "没有该设置");
            purpose = "enrollment";
        } else {
            if (account.speakers.isEmpty()) throw new Answer(409, "请先设置语音使用者");
            purpose = "normal";
            for (Speaker speaker : account.speakers) urls.put("http://" + host + "/v2/voiceprints/" + speaker.audioId);
        }
        if (relayPort == 0) throw new Answer(503, "语音服务暂不可用");
        String relay = relayHost != null ? relayHost : exchange.getLocalAddress().getAddress().getHostAddress();
        String usageId = id("use-"), token = id("aoq-");
        StringBuilder workspace = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(account.username.getBytes(StandardCharsets.UTF_8))) workspace.append(String.format("%02x", b & 0xff));
        JSONObject credential = new JSONObject()
                .put("usageId", usageId).put("purpose", purpose).put("voice", "Cherry").put("voiceprintAudioUrls", urls)
                .put("", id("sid-")).put("aoqTokenForClient", token).put("clientRelayCertFingerprint", id("fp-"))
                .put("extraInfo", new JSONObject().put("workspaceIdHash", workspace.toString()))
                .put("clientRelayEndpoints", new JSONArray().put(new JSONObject().put("endpoint", relay).put("port", relayPort).put("tcp_port", relayPort)));
        usages.put(usageId, new Usage(usageId, token, purpose, account, credential));
        return credential;
    }

    /**
     * java gmstub.BackendServer [port [data folder]]: serves on the port (8080) and takes console
     * commands from standard input (help lists them; quit stops).
     */
    public static void main(String[] args) throws Exception {
        BackendServer server = new BackendServer(Paths.get(args.length > 1 ? args[1] : "stubs/server/data"));
        server.start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("backend stand-in on " + server.origin() + " (help lists console commands)");
        ModelStandIn model = new ModelStandIn(System.out);
        int relay = model.start(0);
        server.setRelay(null, relay);
        System.out.println("model stand-in on relay port " + relay + " (during a call type: <tool name> <json arguments>)");
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = console.readLine()) != null && !line.trim().equals("quit"); ) {
            if (line.isBlank()) continue;
            try { if (!server.command(line) && !model.command(line)) System.out.println("unknown command (help lists them)"); }
            catch (Exception error) { System.out.println("failed: " + error.getMessage()); }
        }
        model.stop();
        server.stop();
    }
}
