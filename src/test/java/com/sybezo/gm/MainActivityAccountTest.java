/*
 * Tests MainActivity's account flow end to end through Screen. Each test starts a fresh backend
 * server and activity, then drives the login form and buttons by their visible labels. It then
 * checks the messages on screen and what the app stored in the "gm" preferences: token, username,
 * device id, entitlement flag and offline deadline. Server-side effects are read from the server's
 * request log. An Api client using the app's own stored token reads the account data the screen
 * should match.
 */
package com.sybezo.gm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import java.time.Instant;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Sign-in, the account line, sign-out and ended sessions, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityAccountTest {
    private Screen screen;

    /**
     * Each test gets its own Screen, so the server, its request log and the gm.server property are
     * new. tearDown stops the activity, if it was started, and the server.
     */
    @Before public void setUp() throws Exception { screen = new Screen(); }
    @After public void tearDown() { screen.close(); }

    @Test
    public void signInShowsServerMessagesThenSavesTokenAndDevice() throws Exception {
        screen.start();
        screen.tap("登录");
        screen.until("请输入账号和密码");
        // A device id is already stored by the time the empty-field prompt shows, before any
        // successful sign-in. It is kept here to check that signing in does not replace it.
        String device = Screen.prefs().getString("device", "");
        assertFalse(device.isEmpty());
        screen.type("测试账号", "coach");
        screen.type("密码", "wrong");
        screen.tap("登录");
        screen.until("账号或密码错误");
        screen.type("密码", "coach123");
        screen.tap("登录");
        screen.until("语音使用者 1 个");
        SharedPreferences prefs = Screen.prefs();
        assertTrue(prefs.getString("token", "").startsWith("tok-"));
        assertEquals("coach", prefs.getString("username", ""));
        assertEquals(device, prefs.getString("device", ""));
    }

    @Test
    public void accountLineEntitlementOfflineWindowAndBackgroundWork() throws Exception {
        screen.signIn("family", "family123");
        Api api = new Api();
        api.token = Screen.prefs().getString("token", "");
        // Reads the expiry with the app's own token, so the expected account line uses exactly the
        // string the server sends.
        String expires = api.json("GET", "/v1/me", null).getJSONObject("account").getString("expires_at");
        assertTrue(screen.texts().contains("family · 测试额度放开 · 有效期 " + expires + " · 语音使用者 0 个"));
        SharedPreferences prefs = Screen.prefs();
        assertTrue(prefs.getBoolean("fitness-entitled-family", false));
        // Expiry in 10 days is earlier than the 30-day offline limit.
        assertEquals(Instant.parse(expires).toEpochMilli(), prefs.getLong("offlineUntil", 0));
        // Both requests come from background work that starts after sign-in, so the test polls for
        // them instead of asserting at once.
        screen.until(() -> screen.server.requests().contains("GET /v1/events"), "event stream");
        assertTrue(screen.server.requests().contains("GET /v1/files/catalogue/v2"));
    }

    @Test
    public void signOutAndSignInElsewhereReturnToLogin() throws Exception {
        screen.signIn("coach", "coach123");
        screen.tap("退出");
        screen.until("会员登录");
        assertTrue(screen.server.requests().contains("POST /v1/auth/logout"));
        assertEquals("", Screen.prefs().getString("token", ""));

        screen.type("密码", "coach123");
        screen.tap("登录");
        screen.until("资料已校验并同步");
        // Waits until the event stream has been requested a second time, once more after this
        // second sign-in, before another device takes over the session.
        screen.until(() -> screen.server.requests().stream().filter("GET /v1/events"::equals).count() >= 2, "event stream");
        Screen.login("coach", "coach123", "another-device");
        screen.until("账号已在其他设备登录或已到期，请重新登录");
        screen.until("会员登录");
        assertEquals("", Screen.prefs().getString("token", ""));
        // The default of -1 makes the assertion pass only if the offline deadline was written as
        // 0, not removed.
        assertEquals(0, Screen.prefs().getLong("offlineUntil", -1));
    }

    @Test
    public void rejectedTokenSendsUserToLogin() throws Exception {
        // Seeds a token the server rejects before the activity exists, so the only way to the
        // login screen is the app's GET /v1/me check at startup.
        Screen.prefs().edit().putString("token", "tok-ended").putString("username", "coach").apply();
        screen.start();
        screen.until("账号已在其他设备登录或已到期，请重新登录");
        screen.until("会员登录");
        assertTrue(screen.server.requests().contains("GET /v1/me"));
    }
}
