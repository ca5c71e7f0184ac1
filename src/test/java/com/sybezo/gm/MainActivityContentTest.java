/*
 * Checks MainActivity's content handling: paging and search over the exercise list, the detail
 * view from bundled and from synced content, and saving progress under the fitness entitlement. It
 * also covers versioned content sync and cached media playback. Tests drive the UI through Screen
 * and compare visible texts with counts and titles from the data files under stubs/server/data.
 * The per-account content directory and the server's request log show what was downloaded, reused
 * or deleted. Later steps depend on what earlier sign-ins and syncs left behind, so the order
 * within each test matters.
 */
package com.sybezo.gm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.VideoView;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** Browsing, detail, progress, content sync and test media, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityContentTest {
    private Screen screen;

    @Before public void setUp() throws Exception { screen = new Screen(); }
    @After public void tearDown() { screen.close(); }

    /**
     * Resolves a path inside coach's content tree, such as "r2/img-kb-swing" for a file of content
     * version r2, or "active.json" naming the version in use. It is only meaningful for tests
     * signed in as coach.
     */
    private static File content(String path) { return new File(RuntimeEnvironment.getApplication().getFilesDir(), "accounts/coach/content/" + path); }

    /**
     * Counts request-log entries exactly equal to line, such as "GET /v1/files/catalogue/v3". The
     * log covers every request since this test's server started.
     */
    private long requests(String line) { return screen.server.requests().stream().filter(line::equals).count(); }

    @Test
    public void browsePagesWrapAndSearch() throws Exception {
        screen.signIn("coach", "coach123");
        screen.until("本地资料 13 条 · 第 1 页");
        assertTrue(screen.texts().contains("徒手深蹲"));
        assertFalse(screen.texts().contains("臀桥"));
        // The 13 entries span three pages, and a fourth tap on the next-page button wraps back to
        // page 1 instead of stopping.
        screen.tap("下一页");
        screen.until("第 2 页");
        assertTrue(screen.texts().contains("臀桥"));
        screen.tap("下一页");
        screen.until("第 3 页");
        assertTrue(screen.texts().containsAll(java.util.List.of("提踵", "侧平板支撑", "壶铃摆动")));
        screen.tap("下一页");
        screen.until("本地资料 13 条 · 第 1 页");
        // A search replaces the list with its matches and resets to page 1. The empty query below
        // restores all 13 entries.
        screen.type("搜索动作，如 深蹲、哑铃", "哑铃");
        screen.tap("搜索");
        screen.until("本地资料 3 条 · 第 1 页");
        assertTrue(screen.texts().containsAll(java.util.List.of("哑铃高脚杯深蹲", "哑铃划船", "哑铃肩推")));
        screen.type("搜索动作，如 深蹲、哑铃", "");
        screen.tap("搜索");
        screen.until("本地资料 13 条 · 第 1 页");
    }

    @Test
    public void detailFromBundledContentThenAfterSync() throws Exception {
        // Signed in earlier and now offline within the offline window: bundled content is shown.
        Screen.prefs().edit().putString("token", Screen.login("coach", "coach123", "device-1")).putString("username", "coach").putString("device", "device-1")
                .putBoolean("fitness-entitled-coach", true).putLong("offlineUntil", System.currentTimeMillis() + 3_600_000)
                .putString("cloud-speakers-coach", "{\"speakers\":[{\"id\":\"spk-coach\",\"label\":\"教练\"}]}").apply();
        // Binds a free loopback port and closes it again when the try block ends. gm.server then
        // points at a port nobody listens on, so every request fails as if offline.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            System.setProperty("gm.server", "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + closed.getLocalPort());
        }
        screen.start();
        // Without a sync only bundled content is available, which has 12 entries, one fewer than
        // the 13 the server offers.
        screen.until("本地资料 12 条 · 第 1 页");
        screen.tap("徒手深蹲");
        screen.until("下肢基础动作，练习髋膝协同。");
        assertTrue(screen.texts().containsAll(java.util.List.of("1. 双脚与肩同宽，脚尖略外展。", "3. 大腿接近水平后蹬地站起。")));
        screen.until(() -> image() != null && image().getDrawable() != null, "bundled image");
        screen.tap("返回列表");

        // Restoring gm.server lets the manual sync reach the server. The kettlebell swing entry
        // exists only in the synced catalogue, and its image is stored under content version r2.
        System.setProperty("gm.server", screen.server.origin());
        screen.tap("同步资料");
        screen.until("本地资料 13 条");
        screen.type("搜索动作，如 深蹲、哑铃", "壶铃");
        screen.tap("搜索");
        screen.tap("壶铃摆动");
        screen.until("1. 双脚略宽于肩，双手握壶铃。");
        screen.until(() -> image() != null && image().getDrawable() != null, "synced image");
        assertTrue(content("r2/img-kb-swing").isFile());
    }

    /**
     * Returns the first ImageView in the depth-first walk of the view tree, or null while no image
     * view is shown.
     */
    private ImageView image() {
        for (View view : screen.views()) if (view instanceof ImageView) return (ImageView) view;
        return null;
    }

    @Test
    public void saveProgressNeedsTheFitnessEntitlement() throws Exception {
        screen.signIn("coach", "coach123");
        // A note stored earlier, as the assistant's save_progress does, is kept.
        Api api = new Api();
        api.token = Screen.prefs().getString("token", "");
        // Writes revision 1 directly through the API. The app's save must then reach revision 2
        // and add lastViewed while the note stays, so it merges into the stored value.
        api.json("PUT", "/v1/progress/fitness", new JSONObject().put("revision", 0).put("value", new JSONObject().put("note", "练了深蹲")));
        screen.tap("徒手深蹲");
        screen.tap("保存浏览进度");
        screen.until("账号进度已保存");
        JSONObject progress = api.json("GET", "/v1/progress/fitness", null);
        assertEquals(2, progress.getLong("revision"));
        assertEquals("squat", progress.getJSONObject("value").getString("lastViewed"));
        assertEquals("练了深蹲", progress.getJSONObject("value").getString("note"));

        screen.tap("退出");
        screen.until("会员登录");
        // The basic account can sign in but lacks the fitness entitlement. Opening an exercise
        // then shows a message that authorization must be confirmed online.
        screen.type("测试账号", "basic");
        screen.type("密码", "basic123");
        screen.tap("登录");
        screen.until("账号没有健身资料权益");
        screen.tap("徒手深蹲");
        screen.until("账号授权需要联网确认");
    }

    @Test
    public void syncReusesUnchangedFilesAndActivatesNewVersion() throws Exception {
        screen.signIn("coach", "coach123");
        byte[] catalogue = Files.readAllBytes(Paths.get("stubs/server/data/fitness/files/catalogue-v2.json"));
        // Publishing a changed catalogue makes the server offer catalogue v3, while the squat
        // image stays at v1.
        screen.server.publish("catalogue", new String(catalogue, StandardCharsets.UTF_8).replace("徒手深蹲", "徒手深蹲（新版）").getBytes(StandardCharsets.UTF_8));
        screen.tap("同步资料");
        screen.until("徒手深蹲（新版）");
        // Each file is fetched once across both syncs. The squat image downloaded at sign-in is
        // not requested again, yet it exists under r3, and active.json now names r3.
        assertEquals(1, requests("GET /v1/files/catalogue/v3"));
        assertEquals(1, requests("GET /v1/files/img-squat/v1"));
        assertTrue(content("r3/img-squat").isFile());
        assertEquals("r3", new JSONObject(new String(Files.readAllBytes(content("active.json").toPath()), StandardCharsets.UTF_8)).getString("version"));
    }

    @Test
    public void mediaStreamsThenPlaysCachedAndRefusesUnpublishedVersion() throws Exception {
        screen.signIn("coach", "coach123");
        VideoView video = null;
        for (View view : screen.views()) if (view instanceof VideoView) video = (VideoView) view;
        // An effectively final copy, so the polling lambdas below can capture the player.
        VideoView player = video;
        File cache = content("media-cache/demo-video-v1.mp4");
        byte[] published = Files.readAllBytes(Paths.get("stubs/server/data/fitness/files/media/demo-video.mp4"));

        screen.tap("测试媒体");
        assertArrayEquals(new CharSequence[]{"深蹲示范视频", "呼吸引导音频"}, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems());
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // The first play streams from the server URL while the same bytes fill the cache file. The
        // wait ends when the file has the published length and the player is visible.
        screen.until(() -> cache.isFile() && cache.length() == published.length && player.getVisibility() == View.VISIBLE, "cached video shown");
        assertEquals(screen.server.origin() + "/v1/files/demo-video/v1", ReflectionHelpers.getField(video, "mUri").toString());
        assertEquals(1, requests("GET /v1/resources/demo-video/v1/status"));

        screen.tap("测试媒体");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // The second play uses the cached file, so the file request count below stays at 1.
        screen.until(() -> ("file://" + cache.getPath()).equals(shadowOf(player).getVideoURIString()), "cached playback");
        assertEquals(1, requests("GET /v1/files/demo-video/v1"));

        // Publishing demo-video again leaves v1 unpublished, so playing it is refused and its
        // cache file is deleted.
        screen.server.publish("demo-video", published);
        screen.tap("测试媒体");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        screen.until("该资料版本已下线");
        assertFalse(cache.exists());

        screen.tap("测试媒体");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        screen.until(() -> content("media-cache/breath-audio-v1.mp4").isFile(), "cached audio");
        // Clearing leaves the media-cache directory in place but empty; list() would return null
        // if the directory were gone.
        screen.tap("清空缓存");
        screen.until("媒体缓存已清理");
        screen.until(() -> content("media-cache").list().length == 0, "empty cache");
    }
}
