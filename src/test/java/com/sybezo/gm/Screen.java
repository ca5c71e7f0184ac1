/*
 * Wraps a Robolectric-built MainActivity and a BackendServer serving stubs/server/data on a free
 * port. It gives tests a small vocabulary: type into fields by hint, tap views by their text, read
 * all visible texts, and wait for a condition. The constructor must run before start(), because it
 * sets the gm.server property that points the app at this server. Waiting drains the main looper
 * and sleeps briefly in a loop, so background threads and the server can deliver results between
 * checks.
 */
package com.sybezo.gm;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import gmstub.BackendServer;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Drives MainActivity against an in-process backend stand-in (shared by the app's tests). */
final class Screen {
    final BackendServer server;
    ActivityController<MainActivity> controller;
    MainActivity activity;

    Screen() throws Exception {
        server = new BackendServer(Paths.get("stubs/server/data"));
        // Port 0 lets the system choose a free port, which origin() then reports.
        server.start(0);
        System.setProperty("gm.server", server.origin());
    }

    /**
     * Static so tests can seed or inspect the app's preferences before an activity exists or after
     * it is gone.
     */
    static SharedPreferences prefs() { return RuntimeEnvironment.getApplication().getSharedPreferences("gm", Context.MODE_PRIVATE); }

    /** Signs in through the server as another device would and returns the token. */
    static String login(String username, String password, String device) throws Exception {
        return new Api().json("POST", "/v1/auth/login", new JSONObject().put("username", username).put("password", password).put("deviceId", device)).getString("token");
    }

    Screen start() {
        // setup() takes the activity through create, start and resume, so its views exist once
        // this returns.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        return this;
    }

    /** Starts the app and signs in; returns once the first content sync has finished. */
    Screen signIn(String username, String password) throws Exception {
        start();
        type("测试账号", username);
        type("密码", password);
        tap("登录");
        until("资料已校验并同步");
        return this;
    }

    void close() {
        // The controller exists only after start(), but the server always runs, so it is stopped
        // in every case.
        if (controller != null) controller.pause().stop().destroy();
        server.stop();
    }

    List<View> views() {
        List<View> out = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), out);
        return out;
    }

    /**
     * Walks the tree depth-first with each parent before its children. Searches over views()
     * therefore find the outermost, earliest match first.
     */
    private static void collect(View view, List<View> out) {
        out.add(view);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
    }

    List<String> texts() {
        List<String> out = new ArrayList<>();
        // EditTexts are left out, so text a test typed cannot satisfy until() or a contains check
        // on texts().
        for (View view : views()) if (view instanceof TextView && !(view instanceof EditText)) out.add(((TextView) view).getText().toString());
        return out;
    }

    void type(String hint, String text) {
        // Sets every EditText whose hint equals hint. If none matches, nothing happens and no
        // error is raised.
        for (View view : views()) if (view instanceof EditText && hint.contentEquals(((EditText) view).getHint())) ((EditText) view).setText(text);
    }

    void tap(String text) throws Exception {
        // Idles first so views from pending UI work exist. Only the first clickable TextView with
        // exactly this text is clicked, which includes Buttons.
        idle();
        for (View view : views()) if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isClickable()) { view.performClick(); return; }
        fail("no button " + text + " in " + texts());
    }

    static void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        // The short sleep gives background threads and the server time to post their results back
        // to the looper.
        Thread.sleep(10);
    }

    /** Runs the main looper until some text on screen contains value (15 s at most). */
    void until(String value) throws Exception {
        until(() -> texts().stream().anyMatch(text -> text.contains(value)), value);
    }

    void until(BooleanSupplier condition, String what) throws Exception {
        // The condition is checked before the deadline, so it still passes if it turns true in the
        // last round. On timeout the failure lists the current screen texts.
        for (long end = System.currentTimeMillis() + 15_000; !condition.getAsBoolean(); ) {
            if (System.currentTimeMillis() > end) fail("waited for " + what + "; screen: " + texts());
            idle();
        }
    }
}
