/*
 * Runs voice calls through MainActivity, with the backend server relaying to a ModelStandIn and
 * the audio engine reading its microphone input from a WAV file named by the aoq.capture property.
 * The model side invokes the assistant's tools, and the tests read the app's JSON replies.
 * Voice-user setup is followed through the request log, matching enrollment, activation, session
 * and usage-end requests by regular expression. Dialogs are answered through the latest
 * AlertDialog. Usage-end counts accumulate over a test, so each wait names the running total
 * expected after that call.
 */
package com.sybezo.gm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.VideoView;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import gmstub.ModelStandIn;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

/** Voice calls through MainActivity with the engine and model stand-ins; a tone is the microphone. */
@RunWith(RobolectricTestRunner.class)
public class VoiceCallTest {
    private Screen screen;
    private ModelStandIn model;

    @Before
    public void setUp() throws Exception {
        screen = new Screen();
        model = new ModelStandIn(System.out);
        // Points the server's relay at the model's port, which must be listening before any call
        // begins.
        screen.server.setRelay(null, model.start(0));
        // One second of a 440 Hz tone, 16 kHz mono 16-bit; the engine stand-in loops it.
        File wav = File.createTempFile("voice", ".wav");
        wav.deleteOnExit();
        // A 44-byte header plus 32000 data bytes; 16000 samples of 2 bytes each make one second at
        // 16 kHz mono.
        ByteBuffer out = ByteBuffer.allocate(44 + 32000).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size is 36 plus the data length. The 16-byte fmt chunk holds PCM format 1, 1
        // channel, 16000 Hz, byte rate 16000 × 2 = 32000, block align 2 and 16 bits per sample.
        out.put("RIFF".getBytes()).putInt(36 + 32000).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(16000).putInt(32000).putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(32000);
        // An amplitude of 6000 stays well inside the 16-bit range of ±32767.
        for (int i = 0; i < 16000; i++) out.putShort((short) (6000 * Math.sin(2 * Math.PI * 440 * i / 16000)));
        Files.write(wav.toPath(), out.array());
        System.setProperty("aoq.capture", wav.getPath());
        // The playback echo window counts from an elapsed time of zero.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
    }

    @After
    public void tearDown() throws Exception {
        // The activity's closer executor is read before close(). The test can then wait up to 10 s
        // for its queued work before stopping the model.
        ExecutorService closer = screen.activity == null ? null : ReflectionHelpers.getField(screen.activity, "closer");
        screen.close();
        if (closer != null) closer.awaitTermination(10, TimeUnit.SECONDS);
        model.stop();
        System.clearProperty("aoq.capture");
    }

    /** The assistant calls a tool; returns the app's output. */
    private JSONObject tool(String name, String arguments) throws Exception {
        // model.call returns an id and the app replies asynchronously, so the looper runs until an
        // output for that id exists.
        String id = model.call(name, arguments);
        screen.until(() -> model.output(id) != null, name + " output");
        return new JSONObject(model.output(id));
    }

    private long requests(String pattern) {
        // String.matches must match the whole log line; [\\w-]+ in the patterns stands for any id.
        return screen.server.requests().stream().filter(request -> request.matches(pattern)).count();
    }

    private static void confirm(String button) throws Exception {
        Screen.idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Checks the positive button's label, so the test knows it is accepting the intended
        // dialog.
        assertEquals(button, dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private void menu(String item) throws Exception {
        screen.tap("声纹管理");
        Screen.idle();
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // Chooses the menu entry by its label in the dialog opened by the voiceprint-management
        // button; a missing label gives index -1.
        dialog.clickOnItem(Arrays.asList(dialog.getItems()).indexOf(item));
    }

    /** Names the speaker and waits, while the tone plays, until the voice user is activated. */
    private void enroll(String name) throws Exception {
        assertEquals("name_saved", tool("set_enrollment_name", "{\"name\":\"" + name + "\"}").getString("status"));
        // Counts activations before naming so the loop waits for a new one. The 30 s limit is
        // longer than until()'s 15 s because enrollment listens to the looping tone.
        long activated = requests("POST /v2/speakers/[\\w-]+/activate");
        for (long end = System.currentTimeMillis() + 30_000; requests("POST /v2/speakers/[\\w-]+/activate") == activated; ) {
            assertTrue("enrollment not finished", System.currentTimeMillis() < end);
            Screen.idle();
        }
        screen.until("通话中");
        assertTrue(screen.texts().contains("通话中"));
    }

    private JSONArray speakers() throws Exception {
        Api api = new Api();
        api.token = Screen.prefs().getString("token", "");
        return api.json("GET", "/v2/speakers", null).getJSONArray("speakers");
    }

    @Test
    public void firstCallSetsUpTheFirstVoiceUser() throws Exception {
        screen.signIn("family", "family123");
        // The app requests RECORD_AUDIO on its own after sign-in. The test grants it and delivers
        // the result itself with request code 7.
        screen.until(() -> shadowOf(screen.activity).getLastRequestedPermission() != null, "permission request");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        screen.activity.onRequestPermissionsResult(7, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_GRANTED});
        confirm("同意并继续");
        screen.until("我该怎么称呼你");
        // For an account with no voice users, the first call opens exactly one enrollment once
        // consent is given.
        assertEquals(1, requests("POST /v2/speakers/enrollments"));
        assertEquals("awaiting_name", tool("enrollment_consent", "{}").getString("status"));
        enroll("小林");
        assertEquals(1, requests("POST /v2/speakers/enrollments/[\\w-]+/audio"));
        // After enrollment the log holds two voice sessions, and ending the call later ends two
        // usages.
        assertEquals(2, requests("POST /v2/voice/session"));
        assertEquals("小林", speakers().getJSONObject(0).getString("label"));
        screen.tap("结束");
        screen.until(() -> requests("POST /v1/voice/[\\w-]+/end") == 2, "usage ends");
        // Cycling the activity through pause, stop, start and resume brings back an account line
        // that counts one voice user.
        screen.controller.pause().stop().start().resume();
        screen.until("语音使用者 1 个");
    }

    @Test
    public void normalCallRunsTheAssistantsTools() throws Exception {
        // Permission and cloud-audio consent are set before sign-in, so this call starts without
        // any dialog.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Screen.prefs().edit().putBoolean("cloud-audio-consent", true).apply();
        screen.signIn("coach", "coach123");
        screen.tap("开始通话");
        screen.until("通话中");
        JSONObject found = tool("search_content", "{\"query\":\"深蹲\"}");
        JSONObject exercise = found.getJSONArray("contents").getJSONObject(0);
        assertEquals("displayed", tool("show_content", "{\"id\":\"" + exercise.getString("id") + "\"}").getString("status"));
        screen.until("返回列表");
        assertTrue(screen.texts().contains(exercise.getString("title")));
        String media = found.getJSONArray("media").getJSONObject(0).getString("id");
        // play_media answers "loading" at once; the video view becomes visible only later.
        assertEquals("loading", tool("play_media", "{\"id\":\"" + media + "\"}").getString("status"));
        screen.until(() -> screen.views().stream().anyMatch(view -> view instanceof VideoView && view.getVisibility() == View.VISIBLE), "video");
        assertEquals("stopped", tool("stop_media", "{}").getString("status"));
        screen.until(() -> screen.views().stream().noneMatch(view -> view instanceof VideoView && view.getVisibility() == View.VISIBLE), "video stops");
        JSONObject saved = tool("save_progress", "{\"note\":\"练了深蹲\"}");
        // Revision 1, because this server has no earlier progress for coach; the stored value
        // comes back with the note.
        assertEquals(1, saved.getInt("revision"));
        assertEquals("练了深蹲", saved.getJSONObject("value").getString("note"));
        // A plain http URL is refused with a message, while an https URL opens an ACTION_VIEW
        // intent carrying that URL.
        assertEquals("仅允许HTTPS网页", tool("open_browser", "{\"url\":\"http://example.com/\"}").getString("message"));
        assertEquals("opened", tool("open_browser", "{\"url\":\"https://example.com/plan\"}").getString("status"));
        screen.until(() -> shadowOf(screen.activity).peekNextStartedActivity() != null, "browser");
        Intent browser = shadowOf(screen.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.com/plan", browser.getDataString());
        assertEquals("registered", tool("enrollment_status", "{}").getString("status"));

        // add_speaker opens a setup for a new person, in which business tools are refused.
        assertEquals("awaiting_new_speaker", tool("add_speaker", "{}").getString("status"));
        screen.until("我该怎么称呼你");
        JSONObject refused = tool("search_content", "{\"query\":\"深蹲\"}");
        assertEquals("failed", refused.getString("status"));
        assertEquals("当前尚不能执行业务操作", refused.getString("message"));
        screen.tap("结束");
        // Ending after the refused add_speaker setup ends two usages and deletes the one open
        // enrollment.
        screen.until(() -> requests("POST /v1/voice/[\\w-]+/end") == 2 && requests("DELETE /v2/speakers/enrollments/[\\w-]+") == 1, "usage ends");
    }

    @Test
    public void voiceUsersAreAddedResetAndDeleted() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        screen.signIn("coach", "coach123");
        // A reset that is chosen, then declined at the consent, leaves the next call a normal one.
        menu("重新设置（成功后替换全部旧设置）");
        confirm("继续");
        Screen.idle();
        // The negative button declines the consent dialog that follows the reset choice.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        screen.tap("开始通话");
        // A consent dialog is shown again when this call starts, and the app then confirms the
        // voice user is already set up without opening an enrollment.
        confirm("同意并继续");
        screen.until("当前已经完成语音使用者确认");
        assertEquals(0, requests("POST /v2/speakers/enrollments"));
        screen.tap("结束");
        screen.until(() -> requests("POST /v1/voice/[\\w-]+/end") == 1, "usage ends");

        // Added from the menu, then cancelled: the call goes on as a normal one.
        menu("添加语音使用者");
        confirm("继续");
        screen.until("我该怎么称呼你");
        assertEquals("cancelled", tool("cancel_enrollment", "{}").getString("status"));
        screen.until("当前已经完成语音使用者确认");
        assertEquals(1, requests("DELETE /v2/speakers/enrollments/[\\w-]+"));
        screen.tap("结束");

        // A reset replaces every other voice user once it succeeds.
        screen.until(() -> requests("POST /v1/voice/[\\w-]+/end") == 3, "usage ends");
        menu("重新设置（成功后替换全部旧设置）");
        confirm("继续");
        screen.until("我该怎么称呼你");
        enroll("阿杰");
        JSONArray speakers = speakers();
        assertEquals(1, speakers.length());
        assertEquals("阿杰", speakers.getJSONObject(0).getString("label"));
        screen.tap("结束");

        screen.until(() -> requests("POST /v1/voice/[\\w-]+/end") == 5, "usage ends");
        menu("删除：阿杰");
        confirm("删除");
        screen.until("已删除");
        assertEquals(0, speakers().length());

        // With no voice user left, cancelling the first setup ends the call (its result goes nowhere).
        screen.tap("开始通话");
        screen.until("我该怎么称呼你");
        model.call("cancel_enrollment", "{}");
        // Six usage ends and a second enrollment deletion show the call ended right after the
        // cancelled first setup.
        screen.until(() -> requests("POST /v1/voice/[\\w-]+/end") == 6 && requests("DELETE /v2/speakers/enrollments/[\\w-]+") == 2, "call ends");
    }
}
