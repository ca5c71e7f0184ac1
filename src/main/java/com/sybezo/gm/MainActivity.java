/*
 * Runs a single-screen Android client that signs a member in, browses and plays locally stored
 * exercise content, and holds voice calls in which a cloud assistant can call app tools. HTTP work
 * goes to a three-thread pool, call setup to a single worker, and closing of voice clients to its
 * own single thread; results come back to the UI through runOnUiThread. Most async work captures
 * the `generation` counter and drops its result once a newer call, switch or stop has bumped it. A
 * call with no registered speakers first runs an enrollment that samples the user's voice, uploads
 * it, and then reconnects to verify and activate the new speaker.
 */
package com.sybezo.gm;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    /**
     * Single worker that serialises call setup (speaker reload, enrollment creation, session
     * connect) so two setups never interleave.
     */
    private final ExecutorService work = Executors.newSingleThreadExecutor();
    /**
     * Pool for all plain HTTP work, the event stream loop and image decoding; shutdownNow in
     * onDestroy interrupts the event loop's retry sleep.
     */
    private final ExecutorService network = Executors.newFixedThreadPool(3);
    /**
     * Separate thread for close() on voice clients, so a slow close never blocks call setup on
     * `work`.
     */
    private final ExecutorService closer = Executors.newSingleThreadExecutor();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Api api = new Api();
    private SharedPreferences prefs;
    private LinearLayout root, cards;
    private VideoView video;
    private TextView status, account, caption;
    private EditText query;
    private volatile AoqVoiceClient voice;
    /**
     * `connecting` and a non-null `voice` both mean a call is in progress; `cloudReady` is true
     * only in a verified normal session, which the business tools require.
     */
    private volatile boolean connecting, active, cloudReady, collecting, saving, speaking;
    /**
     * `watchGeneration` identifies the current event stream loop, and `modelQuietAt` is when the
     * assistant last stopped speaking, used for echo flagging.
     */
    private volatile long watchGeneration, lastVerified, modelQuietAt;
    /**
     * Bumped by begin, switchConnection and stop; callbacks compare their captured value with it
     * and ignore themselves once it has moved on.
     */
    private volatile int generation;
    /**
     * A non-empty `enrollmentId` means a speaker enrollment is open on the server; `label` is the
     * spoken name collected for it.
     */
    private volatile String enrollmentId = "", enrollmentMode = "", label = "";
    private volatile java.util.List<String> speakerIds = java.util.List.of();
    private CloudEnrollment enrollment = new CloudEnrollment();
    private volatile JSONArray cloudSpeakers = new JSONArray();
    private ContentStore store;
    private int page;
    private String usageId = "";
    /**
     * `callStart` is set when a session is opened and turned into billed seconds by endUsage.
     */
    private long callStart, progressRevision;

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        // The saved token decides the first screen; speakers cached for the last username are
        // restored so business() can work before the network answers.
        prefs = getSharedPreferences("gm", MODE_PRIVATE);
        api.token = prefs.getString("token", "");
        restoreSpeakers();
        // If the content store cannot be built, the token is cleared, which forces the login
        // screen instead of a home screen without a store.
        try { store = new ContentStore(this, api); } catch (Exception error) { api.token = ""; }
        if (api.token.isEmpty()) loginView(); else home();
    }

    @Override
    public void onStart() {
        super.onStart();
        active = true;
        // Re-checks the account and restarts the event stream each time the activity becomes
        // visible.
        if (!api.token.isEmpty() && store != null) refresh();
    }

    private void ui(Runnable action) {
        // Drops the action if the activity was destroyed before the UI thread got to it.
        runOnUiThread(() -> { if (!isDestroyed()) action.run(); });
    }

    private void state(String text) {
        ui(() -> { if (status != null) status.setText(text); });
    }

    private int dp(int value) {
        // Converts dp to pixels by screen density, truncating; at density 2.75, dp(20) gives 55.
        return (int) (value * getResources().getDisplayMetrics().density);
    }

    private TextView text(String value, int sizeSp) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(sizeSp);
        view.setTextColor(Color.rgb(24, 42, 60));
        view.setPadding(0, dp(6), 0, dp(6));
        return view;
    }

    private Button button(String value, Runnable action) {
        Button button = new Button(this);
        button.setText(value);
        button.setAllCaps(false);
        button.setOnClickListener(view -> action.run());
        return button;
    }

    private void layout() {
        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(20), dp(24), dp(20), dp(16));
        root.setBackgroundColor(Color.rgb(245, 248, 250));
        // Replaces the fixed padding with 20dp sides and 12dp plus the system bar insets on top
        // and bottom.
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            view.setPadding(dp(20), dp(12) + insets.getSystemWindowInsetTop(), dp(20), dp(12) + insets.getSystemWindowInsetBottom());
            return insets;
        });
        setContentView(root);
        root.addView(text("SybeZo · 健身", 25));
        root.addView(text("开发测试版 0.2.0 · Qwen-Audio Flash", 12));
        status = text("准备就绪", 14);
        root.addView(status);
    }

    private void loginView() {
        layout();
        root.addView(text("会员登录", 20));
        EditText username = new EditText(this), password = new EditText(this);
        username.setHint("测试账号"); username.setSingleLine();
        username.setText(prefs.getString("username", ""));
        password.setHint("密码"); password.setSingleLine();
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        root.addView(username); root.addView(password);
        root.addView(button("登录", () -> {
            String name = username.getText().toString().trim(), secret = password.getText().toString();
            state("正在登录…");
            network.execute(() -> {
                try {
                    String device = prefs.getString("device", "");
                    // The device id is generated once and persisted, so every later login sends
                    // the same id.
                    if (device.isEmpty()) { device = UUID.randomUUID().toString(); prefs.edit().putString("device", device).apply(); }
                    JSONObject auth = api.json("POST", "/v1/auth/login", new JSONObject().put("username", name).put("password", secret).put("deviceId", device));
                    api.token = auth.getString("token");
                    prefs.edit().putString("token", api.token).putString("username", name).apply();
                    // A fresh content store is built for the new token, and the speaker list is
                    // emptied until refresh reloads it for this account.
                    store = new ContentStore(this, api);
                    speakerIds = java.util.List.of();
                    ui(() -> { home(); refresh(); });
                } catch (Exception error) { error(error); }
            });
        }));
        root.addView(text("请使用提供的测试账号。账号与语音使用者设置由服务器保存，通话音频直连千问。新设备登录会使旧设备失效。", 14));
    }

    private void home() {
        layout();
        account = text("正在读取账号信息…", 14); root.addView(account);
        LinearLayout actions = new LinearLayout(this);
        actions.addView(button("开始通话", this::begin));
        actions.addView(button("结束", this::stop));
        actions.addView(button("声纹管理", this::speakerMenu));
        root.addView(actions);
        caption = text("先和Tavi聊几句，准备好后就可以自然交流。", 14); root.addView(caption);
        query = new EditText(this); query.setSingleLine(); query.setHint("搜索动作，如 深蹲、哑铃");
        root.addView(query);
        LinearLayout nav = new LinearLayout(this);
        nav.addView(button("搜索", () -> { page = 0; showCards(); }));
        nav.addView(button("下一页", () -> { page++; showCards(); }));
        nav.addView(button("测试媒体", this::mediaMenu)); root.addView(nav);
        video = new VideoView(this); video.setVisibility(View.GONE);
        root.addView(video, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(180)));
        ScrollView scroll = new ScrollView(this);
        cards = new LinearLayout(this); cards.setOrientation(LinearLayout.VERTICAL); scroll.addView(cards);
        root.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        LinearLayout footer = new LinearLayout(this);
        footer.addView(button("同步资料", this::sync));
        footer.addView(button("清空缓存", () -> { stopMedia(); network.execute(() -> store.clearMedia()); state("媒体缓存已清理"); }));
        footer.addView(button("退出", this::logout));
        root.addView(footer);
        showCards();
    }

    private void refresh() {
        // Captures the token so a response that arrives after a logout or a new login is
        // discarded.
        String authenticated = api.token;
        network.execute(() -> {
            try {
                JSONObject me = api.json("GET", "/v1/me", null);
                if (!api.token.equals(authenticated)) return;
                JSONObject account = me.getJSONObject("account");
                // Entitled when the entitlements array's JSON text contains fitness anywhere; the
                // flag is also stored per username for use before the next refresh.
                entitled = me.getJSONArray("entitlements").toString().contains("fitness");
                prefs.edit().putBoolean("fitness-entitled-" + prefs.getString("username", ""), entitled).apply();
                // Offline use is allowed until the earlier of 30 days from now and the account
                // expiry; with expiry 10 days away the limit is 10 days, with 90 days it is 30.
                prefs.edit().putLong("offlineUntil", Math.min(System.currentTimeMillis() + 30L * 24 * 60 * 60 * 1000, Instant.parse(account.getString("expires_at")).toEpochMilli())).apply();
                loadSpeakers();
                if (!api.token.equals(authenticated)) return;
                ui(() -> {
                    if (this.account != null) this.account.setText(account.optString("username") + " · 测试额度放开 · 有效期 " + account.optString("expires_at") + " · 语音使用者 " + speakerIds.size() + " 个");
                    if (speakerIds.isEmpty()) {
                        state("先和Tavi聊几句");
                        // An account with no speakers goes straight into a call, which begin turns
                        // into a first enrollment.
                        if (active) begin();
                    }
                });
                // The event stream and the content sync start only after the account check
                // succeeded.
                watch();
                sync();
            } catch (Exception error) { error(error); }
        });
    }

    private void loadSpeakers() throws Exception {
        String authenticated = api.token;
        JSONObject result = api.json("GET", "/v2/speakers", null);
        JSONArray array = result.getJSONArray("speakers");
        java.util.List<String> identifiers = new ArrayList<>();
        for (int index = 0; index < array.length(); index++) identifiers.add(array.getJSONObject(index).getString("id"));
        // The list, raw array and per-user cache are replaced only if the token did not change
        // during the request.
        if (authenticated.equals(api.token)) { speakerIds = java.util.List.copyOf(identifiers); cloudSpeakers = array; prefs.edit().putString("cloud-speakers-" + prefs.getString("username", ""), result.toString()).apply(); }
    }

    private void restoreSpeakers() {
        try {
            String username = prefs.getString("username", "");
            // On an empty or unparsable cache, getJSONArray throws and the catch leaves an empty
            // speaker list.
            entitled = prefs.getBoolean("fitness-entitled-" + username, false);
            JSONArray array = new JSONObject(prefs.getString("cloud-speakers-" + username, "{}")).getJSONArray("speakers");
            java.util.List<String> identifiers = new ArrayList<>();
            for (int index = 0; index < array.length(); index++) identifiers.add(array.getJSONObject(index).getString("id"));
            speakerIds = java.util.List.copyOf(identifiers);
            cloudSpeakers = array;
        } catch (Exception ignored) { speakerIds = java.util.List.of(); }
    }

    // Listens on the server event stream and reconnects until revoked or superseded by a newer watch.
    private void watch() {
        // Each call starts a new loop id, so any older loop ends at its next check.
        long expected = watchGeneration + 1; watchGeneration = expected;
        network.execute(() -> {
            while (active && !api.token.isEmpty() && watchGeneration == expected) {
                java.net.HttpURLConnection connection = null;
                try {
                    connection = api.open("https://api.service.example", "/v1/events", "GET");
                    // A 401 on connect means the session is gone, handled the same as a revoked
                    // event.
                    if (connection.getResponseCode() == 401) { revoked(); return; }
                    try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
                        String line;
                        // Reads line by line until a revoked event, a stop, a newer watch, or the
                        // stream ends, after which the outer loop reconnects.
                        while (active && watchGeneration == expected && (line = reader.readLine()) != null)
                            if (line.equals("event: revoked")) { revoked(); return; }
                    }
                } catch (Exception ignored) {
                    // Losing the stream during a call ends the call, then waits 2 seconds before
                    // reconnecting; an interrupt from shutdownNow ends the loop.
                    if (voice != null) { state("授权连接中断，已停止通话；联网后可重试"); stop(); }
                    try { Thread.sleep(2_000); } catch (InterruptedException interrupted) { return; }
                } finally { if (connection != null) connection.disconnect(); }
            }
        });
    }

    private void revoked() {
        entitled = false;
        speakerIds = java.util.List.of();
        // Clearing the token and bumping watchGeneration makes the event loop and refresh
        // callbacks stop themselves.
        api.token = ""; watchGeneration++;
        // Setting offlineUntil to 0 makes business() fail until a new login refreshes it.
        prefs.edit().remove("token").putLong("offlineUntil", 0).apply();
        stop(); ui(() -> { loginView(); state("账号已在其他设备登录或已到期，请重新登录"); });
    }

    private void error(Exception error) {
        // Any 401 from the API logs the user out; other errors show their message or a generic
        // fallback.
        if (error instanceof Api.Failure && ((Api.Failure) error).status == 401) { revoked(); return; }
        state(error.getMessage() == null ? "操作失败，请重试" : error.getMessage());
    }

    private void sync() {
        if (store == null || api.token.isEmpty()) return;
        // Sync is refused while a call is connecting or running.
        if (voice != null || connecting) { state("通话优先，结束后再同步资料"); return; }
        network.execute(() -> {
            try { store.sync(); state("资料已校验并同步"); ui(this::showCards); }
            catch (Exception error) { error(error); }
        });
    }

    private volatile boolean entitled;

    private boolean business() {
        // Requires a confirmed entitlement whose offline window has not passed.
        if (!entitled || prefs.getLong("offlineUntil", 0) < System.currentTimeMillis()) { state("账号授权需要联网确认"); return false; }
        // Business actions need at least one registered speaker and no open enrollment; otherwise
        // the user is pointed to finish setup.
        if (!speakerIds.isEmpty() && enrollmentId.isEmpty()) return !api.token.isEmpty();
        state("请先和Tavi聊几句完成设置");
        return false;
    }

    private void showCards() {
        // Lets the store resume background work when the list is shown outside a call.
        if (store != null && voice == null && !connecting) store.paused = false;
        if (cards == null || store == null) return;
        try {
            JSONArray items = store.search(query == null ? "" : query.getText().toString());
            // Five items per page; a page past the end wraps to 0, so with 12 items page 2 shows
            // items 10 and 11 and page 3 resets to page 0.
            if (page * 5 >= items.length()) page = 0;
            cards.removeAllViews();
            cards.addView(text("本地资料 " + items.length() + " 条 · 第 " + (page + 1) + " 页", 12));
            for (int index = page * 5; index < Math.min(items.length(), page * 5 + 5); index++) {
                JSONObject item = items.getJSONObject(index); Button button = button(item.getString("title"), () -> { if (business()) detail(item); }); cards.addView(button);
            }
        } catch (Exception error) { error(error); }
    }

    private void detail(JSONObject exercise) {
        try {
            // The store is paused while a detail view is open and resumes when the list is shown
            // again outside a call.
            store.paused = true;
            cards.removeAllViews(); cards.addView(button("返回列表", this::showCards));
            cards.addView(text(exercise.getString("title"), 22)); cards.addView(text(exercise.optString("summary"), 15));
            JSONArray steps = exercise.optJSONArray("steps");
            if (steps != null) for (int index = 0; index < steps.length(); index++) cards.addView(text((index + 1) + ". " + steps.getJSONObject(index).optString("text"), 15));
            JSONArray images = exercise.optJSONArray("images");
            if (images != null) for (int index = 0; index < images.length(); index++) {
                // An image entry is either an object with resourceId, falling back to id, or a
                // plain value used as its string.
                Object raw = images.get(index); String id = raw instanceof JSONObject ? ((JSONObject) raw).optString("resourceId", ((JSONObject) raw).optString("id")) : raw.toString();
                ImageView image = new ImageView(this); image.setAdjustViewBounds(true); cards.addView(image);
                // The file is looked up with dots replaced by dashes and decoded off the UI
                // thread; any failure leaves the image empty.
                network.execute(() -> { try { android.graphics.Bitmap bitmap = android.graphics.BitmapFactory.decodeFile(store.image(id.replace('.', '-')).getAbsolutePath()); ui(() -> image.setImageBitmap(bitmap)); } catch (Exception ignored) {} });
            }
            cards.addView(button("保存浏览进度", () -> saveProgress(exercise.optString("id"))));
            cards.addView(text("开发示例资料，未经专业教练审核，不作为训练处方。", 12));
        } catch (Exception error) { error(error); }
    }

    private void saveProgress(String exercise) {
        if (!business()) return;
        network.execute(() -> {
            try {
                // Reads the current revision and value first and sends them back with the PUT, so
                // the write is tied to the version just read and keeps the value's other fields.
                JSONObject current = api.json("GET", "/v1/progress/fitness", null);
                api.json("PUT", "/v1/progress/fitness", new JSONObject().put("revision", current.getLong("revision")).put("value", current.getJSONObject("value").put("lastViewed", exercise)));
                state("账号进度已保存");
            } catch (Exception error) { error(error); }
        });
    }

    private void mediaMenu() {
        if (!business()) return;
        try {
            JSONArray media = store.media(); String[] names = new String[media.length()];
            // Uses the title as the menu label, falling back to the id.
            for (int index = 0; index < names.length; index++) names[index] = media.getJSONObject(index).optString("title", media.getJSONObject(index).getString("id"));
            new AlertDialog.Builder(this).setTitle("独立播放器测试素材").setItems(names, (dialog, which) -> { try { play(media.getJSONObject(which)); } catch (Exception error) { error(error); } }).show();
        } catch (Exception error) { error(error); }
    }

    private void stopMedia() { ui(() -> { if (video != null) { video.stopPlayback(); video.setVisibility(View.GONE); } }); }

    private void play(JSONObject item) {
        if (!business()) return;
        network.execute(() -> {
            try {
                String id = item.getString("id"), version = item.getString("version"); boolean fallback = false;
                // Asks the server whether this resource version may still be played before using
                // any cache.
                try { api.json("GET", "/v1/resources/" + id + "/" + version + "/status", null); }
                catch (Api.Failure error) { if (error.status == 410 || error.status == 403) { store.mediaCache(item).delete(); throw error; } if (error.status >= 500 && prefs.getLong("offlineUntil", 0) > System.currentTimeMillis()) fallback = true; else throw error; }
                catch (java.io.IOException error) { if (prefs.getLong("offlineUntil", 0) >= System.currentTimeMillis()) fallback = true; else throw error; }
                // A fallback needs a valid cached file; otherwise the cache is used when present
                // and the remote file is streamed when not.
                File cache = store.validCached(item);
                if (fallback && cache == null) throw new java.io.IOException("离线时需要完整缓存");
                Uri uri = cache != null ? Uri.fromFile(cache) : Uri.parse(Api.origin("https://api.service.example") + "/v1/files/" + id + "/" + version);
                ui(() -> {
                    stopMedia(); video.setVisibility(View.VISIBLE);
                    MediaController controller = new MediaController(this); video.setMediaController(controller);
                    store.paused = true;
                    // When playback ends, the store resumes only if no call is running.
                    video.setOnCompletionListener(player -> { if (voice == null) store.paused = false; });
                    // A cached file plays without headers; the stream sends the bearer token in
                    // its request headers.
                    if (cache != null) video.setVideoURI(uri);
                    else video.setVideoURI(uri, Map.of("Authorization", "Bearer " + api.token, "User-Agent", "Mozilla/5.0 (Linux; Android 11) SybeZo/0.1"));
                    // If the assistant is talking when the video is ready, the video starts at 15
                    // percent volume.
                    video.setOnPreparedListener(player -> { player.setLooping(false); if (speaking) player.setVolume(.15f, .15f); video.start(); });
                });
                // After streaming starts, the file is also downloaded into the media cache and
                // cleanMedia is called with that cache file.
                if (cache == null) { store.download(item, store.mediaCache(item), false); store.cleanMedia(store.mediaCache(item)); }
            } catch (Exception error) { error(error); }
        });
    }


    private void speakerMenu() {
        if (api.token.isEmpty()) return;
        if (voice != null || connecting) { state("请先结束通话，再管理语音使用者"); return; }
        // Row 0 adds a speaker, row 1 resets all speakers, and row n from 2 on deletes
        // cloudSpeakers entry n minus 2.
        String[] names = new String[cloudSpeakers.length() + 2];
        names[0] = "添加语音使用者"; names[1] = "重新设置（成功后替换全部旧设置）";
        for (int index = 0; index < cloudSpeakers.length(); index++) names[index + 2] = "删除：" + cloudSpeakers.optJSONObject(index).optString("label");
        new AlertDialog.Builder(this).setTitle("语音使用者 · " + speakerIds.size() + " / 5").setItems(names, (dialog, selected) -> {
            if (selected >= 2) {
                JSONObject item = cloudSpeakers.optJSONObject(selected - 2);
                new AlertDialog.Builder(this).setTitle("删除语音使用者").setMessage("将删除该使用者的登记音频及授权，所有App同步生效。")
                    .setPositiveButton("删除", (ignored, confirmed) -> network.execute(() -> { try { api.json("DELETE", "/v2/speakers/" + item.optString("id"), null); loadSpeakers(); state("已删除"); } catch (Exception error) { error(error); } }))
                    .setNegativeButton("取消", null).show();
                return;
            }
            new AlertDialog.Builder(this).setTitle(selected == 1 ? "重新设置" : "添加语音使用者")
                .setMessage(selected == 1 ? "新设置成功前保留旧设置；成功后替换全部旧设置。" : "添加后可在该账号所有App使用原有权益。请让新使用者单独与Tavi聊天。")
                .setPositiveButton("继续", (ignored, confirmed) -> { enrollmentMode = selected == 1 ? "reset" : speakerIds.isEmpty() ? "first" : "add"; begin(); })
                .setNegativeButton("取消", null).show();
        }).show();
    }

    private void begin() {
        if (voice != null || connecting) return;
        if (checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            // Request code 7 is matched in onRequestPermissionsResult, which calls begin again on
            // grant.
            requestPermissions(new String[]{android.Manifest.permission.RECORD_AUDIO}, 7); return;
        }
        // Audio consent is asked once and stored; on agreement begin runs again and goes past this
        // check.
        if (!prefs.getBoolean("cloud-audio-consent", false)) {
            new AlertDialog.Builder(this).setTitle("设置语音使用者")
                .setMessage("通话音频直接发送给千问。为识别哪些声音可以指挥Tavi，会保存一段登记音频到你的账号，并由千问在通话时读取；所有App及换机共用。普通通话不录音，你可在语音使用者管理中删除或重新设置。")
                .setPositiveButton("同意并继续", (dialog, which) -> { prefs.edit().putBoolean("cloud-audio-consent", true).apply(); begin(); })
                .setNegativeButton("取消", (dialog, which) -> enrollmentMode = "").show();
            return;
        }
        // Marks the call as connecting and takes a new generation before any network work, so a
        // stop during setup cancels it.
        connecting = true; cloudReady = false; store.paused = true; int token = ++generation; state("正在连接…");
        work.execute(() -> {
            try {
                // Reloads speakers first so the enrollment decision uses the server's current
                // list.
                loadSpeakers();
                if (token != generation || !active) return;
                // A call with no mode and no speakers becomes a first enrollment; a chosen mode
                // opens an enrollment before the session.
                if (enrollmentMode.isEmpty() && speakerIds.isEmpty()) enrollmentMode = "first";
                if (!enrollmentMode.isEmpty()) createEnrollment(enrollmentMode);
                connectCloud("", token);
            } catch (Exception error) { if (token == generation) { error(error); stop(); } }
        });
    }

    private void createEnrollment(String mode) throws Exception {
        int token = generation;
        // Add and reset are flagged as started by an already verified speaker; first is not.
        JSONObject result = api.json("POST", "/v2/speakers/enrollments", new JSONObject().put("mode", mode).put("initiatorVerified", mode.equals("add") || mode.equals("reset")));
        synchronized (this) {
            // If a stop or newer call happened during the request, the new enrollment is not
            // adopted.
            if (token != generation || !active) throw new java.io.IOException("本次设置已停止");
            // Any previous enrollment buffer is cleared and replaced, and name, collection and
            // saving flags start over.
            enrollment.clear(); enrollment = new CloudEnrollment(); enrollmentId = result.getString("id"); enrollmentMode = mode; label = ""; collecting = false; saving = false; cloudReady = false;
        }
    }

    private void connectCloud(String activationId, int token) {
        try {
            if (!active || token != generation) return;
            JSONObject request = new JSONObject();
            // A candidate id is sent after an upload, to verify the new speaker; otherwise an open
            // enrollment id is sent, or neither for a plain session.
            if (!activationId.isEmpty()) request.put("candidateId", activationId); else if (!enrollmentId.isEmpty()) request.put("enrollmentId", enrollmentId);
            JSONObject persona = api.json("GET", "/v1/content/fitness/manifest", null).getJSONObject("persona");
            JSONObject cloud = api.json("POST", "/v2/voice/session", request);
            if (!active || token != generation) return;
            // The server's purpose decides how the session starts: verification, enrollment or
            // normal.
            usageId = cloud.getString("usageId"); callStart = System.currentTimeMillis(); String purpose = cloud.getString("purpose");
            AoqVoiceClient client = new AoqVoiceClient(new AoqVoiceClient.Listener() {
                public void state(String value) { if (token == generation) MainActivity.this.state(value); }
                public void text(String value) { if (token == generation) ui(() -> caption.setText(value)); }
                public void failed(String message) { if (token == generation) { state(message); stop(); } }
                // The time speech ends feeds the echo check; speech starting pauses any playing
                // video.
                public void speaking(boolean value) { if (token != generation) return; speaking = value; if (!value) modelQuietAt = System.currentTimeMillis();
                    if (value) ui(() -> { if (video != null && video.isPlaying()) video.pause(); });
                }
                public void pcm(short[] frame) { acceptSample(frame, token); }
                public void ready() {
                    if (token != generation || !active) return; AoqVoiceClient current = voice; if (current == null) return;
                    if (purpose.equals("verification")) {
                        state("正在完成设置…");
                        work.execute(() -> {
                            try {
                                // Activates the uploaded candidate only after the session opened
                                // with it is ready, then reloads speakers.
                                if (token != generation) return; api.json("POST", "/v2/speakers/" + activationId + "/activate", new JSONObject()); loadSpeakers();
                                if (token != generation || !active) return;
                                // After activation, enrollment state is cleared and the session
                                // counts as a verified normal one.
                                enrollment.clear(); enrollmentId = ""; enrollmentMode = ""; collecting = false; saving = false; cloudReady = true; connecting = false;
                                current.setMicEnabled(true); current.speakInstruction("后台与千问均已确认成功。只自然地说：好了，可以开始了。然后询问现在需要什么帮助。不要说声纹、录制或注册。");
                                state("通话中");
                            } catch (Exception error) { if (token == generation) { error(error); stop(); } }
                        });
                    } else { connecting = false; cloudReady = purpose.equals("normal"); current.setMicEnabled(true);
                        current.speakInstruction(purpose.equals("enrollment") ? "现在先正常聊天：你好，我是Tavi，我该怎么称呼你？等用户回答，调用工具记下称呼，然后围绕平时喜欢做什么或运动习惯自然接话，每次一个问题。不要说录制、声纹、采集、注册，也不要求朗读。不足时继续聊；只有收到成功结果后才说好了，可以开始了。界面已经取得必要同意，无需再次口头说明技术流程。" : "简短打招呼，等待用户需要。当前已经完成语音使用者确认。");
                        state("通话中");
                    }
                }
                public void tool(String callId, String name, String arguments) { if (token == generation) handleTool(callId, name, arguments, token); }
            });
            // Publishes the client before the stale check, so a stop racing with this line still
            // finds it or sees it cleared here.
            voice = client;
            // If the call was cancelled meanwhile, the new client is halted and closed without
            // starting.
            if (token != generation || !active) { voice = null; client.halt(); client.close(); return; }
            client.start(this, cloud, GmTools.INSTRUCTIONS + "角色配置："
                    + persona.getString("instructions"));
        } catch (Exception error) { if (token == generation) { error(error); stop(); } }
    }

    private synchronized void acceptSample(short[] pcm, int token) {
        // Frames count only while collecting a named enrollment that is not already being saved.
        if (token != generation || !active || !collecting || saving || enrollmentId.isEmpty()) return;
        // Frames captured while the assistant is talking, or shortly after, are flagged as echo.
        AoqVoiceClient current = voice; boolean echo = speaking || (current != null && current.outputPlaying()) || System.currentTimeMillis() - modelQuietAt < 400;
        // Every frame is added with its echo flag, then the enrollment is checked for
        // completeness.
        enrollment.add(pcm, echo); maybeFinish(token);
    }

    private synchronized void maybeFinish(int token) {
        // Finishing needs a current token, an open enrollment, a spoken name and enough collected
        // audio.
        if (token != generation || saving || enrollmentId.isEmpty() || label.isEmpty() || !enrollment.ready()) return;
        // Setting saving here makes every later frame and check return early, so the upload
        // happens once.
        saving = true; collecting = false; String id = enrollmentId, name = label; byte[] wav = enrollment.wav(); state("正在完成设置…");
        work.execute(() -> {
            try {
                if (token != generation || !id.equals(enrollmentId)) return;
                JSONObject grant = api.upload("https://media.service.example", "/v2/speakers/enrollments/" + id + "/audio?label=" + URLEncoder.encode(name, "UTF-8"), wav);
                // The uploaded audio buffer is zeroed whether the upload succeeds or fails.
                java.util.Arrays.fill(wav, (byte) 0); if (token != generation || !id.equals(enrollmentId)) return;
                // The returned candidate id drives a reconnect that verifies and activates the new
                // speaker.
                enrollment.clear(); switchConnection(grant.getString("candidateId"));
            } catch (Exception error) { java.util.Arrays.fill(wav, (byte) 0); if (token == generation) { error(error); stop(); } }
        });
    }

    private void switchConnection(String activationId) {
        int token; AoqVoiceClient old;
        // Taking a new generation silences the old client's callbacks before it is halted.
        synchronized (this) { cloudReady = false; connecting = true; speaking = false; token = ++generation; old = voice; voice = null; }
        if (old != null) old.halt(); endUsage();
        closer.execute(() -> {
            // If the old client fails to close, no new session is opened.
            if (old != null && !old.close()) { state("语音正在关闭，请结束后重试"); return; }
            // Reconnects on the setup worker only if nothing has stopped or superseded this
            // switch.
            if (active && token == generation && !work.isShutdown()) work.execute(() -> connectCloud(activationId, token));
        });
    }

    private void handleTool(String callId, String name, String arguments, int token) {
        network.execute(() -> {
            // `switching` asks for a reconnect after the result is sent; `output` is always sent,
            // even on failure.
            JSONObject output = new JSONObject(); boolean switching = false;
            AoqVoiceClient client = voice;
            try {
                if (token != generation) return;
                // An open enrollment puts the session in setup, where only the enrollment tools
                // are allowed.
                JSONObject request = new JSONObject(arguments); boolean setup = !enrollmentId.isEmpty();
                switch (name) {
                    case "enrollment_consent":
                        if (!setup || saving) throw new java.io.IOException("当前不在聊天设置状态");
                        // Consent starts collection only once a name is known; otherwise it
                        // reports awaiting_name.
                        if (!label.isEmpty()) { collecting = true; enrollment.start(); } output.put("status", label.isEmpty() ? "awaiting_name" : "collecting"); break;
                    case "set_enrollment_name": {
                        if (!setup || saving) throw new java.io.IOException("当前不在聊天设置状态");
                        // Names are trimmed and must be 1 to 80 characters.
                        String value = request.getString("name").trim(); if (value.isEmpty() || value.length() > 80) throw new java.io.IOException("称呼无效");
                        // Setting the name starts a fresh collection if none is running, then
                        // checks whether the sample is already complete.
                        label = value; if (!collecting) { enrollment.clear(); enrollment.start(); collecting = true; }
                        maybeFinish(token); output.put("status", "name_saved"); break;
                    }
                    case "enrollment_status":
                        output.put("status", setup ? (saving ? "saving" : "collecting") : "registered").put("ready", enrollment.ready()); break;
                    case "cancel_enrollment":
                        if (!enrollmentId.isEmpty()) api.json("DELETE", "/v2/speakers/enrollments/" + enrollmentId, null);
                        // With no registered speakers a cancelled enrollment ends the call;
                        // otherwise the call reconnects as a normal session.
                        collecting = false; enrollment.clear(); enrollmentId = ""; enrollmentMode = ""; saving = false; output.put("status", "cancelled"); if (speakerIds.isEmpty()) stop(); else switching = true; break;
                    case "add_speaker":
                        // Adding needs a verified normal session with at least one registered
                        // speaker; the reconnect then opens the new enrollment.
                        if (setup || !cloudReady || speakerIds.isEmpty()) throw new java.io.IOException("需要有效语音使用者发起");
                        createEnrollment("add"); output.put("status", "awaiting_new_speaker"); switching = true; break;
                    default:
                        // Business tools run only in a verified normal session with at least one
                        // registered speaker.
                        if (setup || !cloudReady || speakerIds.isEmpty()) throw new java.io.IOException("当前尚不能执行业务操作");
                        switch (name) {
                            case "search_content": JSONArray contents = store.search(request.getString("query")); output.put("contents", contents).put("media", store.media()); break;
                            case "show_content": JSONObject exercise = store.exercise(request.getString("id")); ui(() -> detail(exercise)); output.put("status", "displayed"); break;
                            case "play_media": play(store.resource(request.getString("id"))); output.put("status", "loading"); break;
                            case "stop_media": stopMedia(); output.put("status", "stopped"); break;
                            // Keeps the stored value, sets its note, and writes it back with the
                            // revision just read; the server response becomes the tool output.
                            case "save_progress": { JSONObject current = api.json("GET", "/v1/progress/fitness", null); JSONObject value = current.getJSONObject("value").put("note", request.getString("note")); output = api.json("PUT", "/v1/progress/fitness", new JSONObject().put("revision", current.getLong("revision")).put("value", value)); break; }
                            // Only https links with a host are opened.
                            case "open_browser": { Uri uri = Uri.parse(request.getString("url")); if (!"https".equals(uri.getScheme()) || uri.getHost() == null) throw new java.io.IOException("仅允许HTTPS网页"); ui(() -> startActivity(new Intent(Intent.ACTION_VIEW, uri))); output.put("status", "opened"); break; }
                            default: throw new java.io.IOException("未知工具");
                        }
                }
            } catch (Exception error) { try { output.put("status", "failed").put("message", error.getMessage()); } catch (Exception ignored) {} }
            // Results for a superseded session are dropped; the reconnect happens only after the
            // result is sent.
            if (token == generation && client != null) { client.submitToolResult(callId, output.toString()); if (switching) switchConnection(""); }
        });
    }

    private void endUsage() {
        // Clearing usageId first means a second call reports nothing; elapsed seconds are
        // truncated and clamped at 0.
        String current = usageId; usageId = ""; int seconds = (int) Math.max(0, (System.currentTimeMillis() - callStart) / 1000);
        if (!current.isEmpty() && !api.token.isEmpty() && !network.isShutdown()) network.execute(() -> { try { api.json("POST", "/v1/voice/" + current + "/end", new JSONObject().put("seconds", seconds)); } catch (Exception ignored) {} });
    }

    private void stop() {
        if (store != null) store.cancelDownloads();
        String id; AoqVoiceClient old;
        // All call and enrollment state is reset under the same lock used by the sampling path, so
        // no frame is added halfway through.
        synchronized (this) { generation++; connecting = false; cloudReady = false; collecting = false; saving = false; speaking = false; id = enrollmentId; enrollmentId = ""; enrollmentMode = ""; enrollment.clear(); old = voice; voice = null; }
        if (old != null) old.halt();
        // The client is halted at once and closed on the closer thread.
        if (!closer.isShutdown()) closer.execute(() -> { if (old != null) old.close(); });
        endUsage(); stopMedia(); storePaused(false);
        // An enrollment still open on the server is deleted when the call stops.
        if (!id.isEmpty() && !api.token.isEmpty() && !network.isShutdown()) network.execute(() -> { try { api.json("DELETE", "/v2/speakers/enrollments/" + id, null); } catch (Exception ignored) {} });
    }

    private void storePaused(boolean value) { if (store != null) store.paused = value; }

    private void logout() {
        entitled = false;
        speakerIds = java.util.List.of();
        // Stops the event stream before the token is cleared.
        watchGeneration++;
        stop(); String authenticated = api.token;
        // Posts logout only if no other login replaced the token meanwhile, then clears the token
        // and offline window and shows login.
        network.execute(() -> { try { if (api.token.equals(authenticated)) api.json("POST", "/v1/auth/logout", new JSONObject()); } catch (Exception ignored) {} api.token = ""; prefs.edit().remove("token").putLong("offlineUntil", 0).apply(); ui(this::loginView); });
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(code, permissions, results);
        if (code == 7 && results.length > 0 && results[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) begin();
        else { enrollmentMode = ""; state("允许麦克风后就可以聊天"); }
    }

    /**
     * Leaving the screen ends the call and the event stream; onStart restarts the stream through
     * refresh.
     */
    @Override public void onStop() { super.onStop(); active = false; watchGeneration++; stop(); }
    /**
     * Setup and closing queues finish their tasks, while network tasks are interrupted.
     */
    @Override public void onDestroy() { super.onDestroy(); work.shutdown(); network.shutdownNow(); closer.shutdown(); }
}
