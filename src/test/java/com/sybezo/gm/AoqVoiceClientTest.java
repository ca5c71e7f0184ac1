/*
 * Runs AoqVoiceClient end to end against a BackendServer serving stubs/server/data and a
 * ModelStandIn that the server relays to. The gm.server property points the client code at that
 * server. credential() logs in and requests a voice session, whose JSON start() takes along with a
 * prompt. Each test logs what the Events listener reports and waits on that log with until(). The
 * two tests cover a voiceprint check that ends the call before it is ready, and tool results for a
 * replaced call that must never reach the model.
 */
package com.sybezo.gm;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import gmstub.BackendServer;
import gmstub.ModelStandIn;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** One voice call over both stand-ins: the voiceprint check and tool results. */
@RunWith(RobolectricTestRunner.class)
public class AoqVoiceClientTest {
    private BackendServer server;
    private ModelStandIn model;

    /** Records what the client reports, in order. */
    private static final class Events implements AoqVoiceClient.Listener {
        /**
         * Only ready, tool and failed are logged; state and text are ignored so the log stays
         * small enough to match on.
         */
        final List<String> log = new CopyOnWriteArrayList<>();
        public void ready() { log.add("ready"); }
        public void state(String value) {}
        public void text(String value) {}
        public void tool(String id, String name, String arguments) { log.add("tool " + id); }
        public void failed(String message) { log.add("failed"); }
    }

    @Before
    public void setUp() throws Exception {
        server = new BackendServer(Paths.get("stubs/server/data"));
        server.start(0);
        System.setProperty("gm.server", server.origin());
        model = new ModelStandIn(System.out);
        server.setRelay(null, model.start(0));
    }

    @After
    public void tearDown() throws Exception {
        // The model is stopped before the server that relays to it.
        model.stop();
        server.stop();
    }

    /**
     * Logs in first so the session POST carries a token; the empty JSON body asks for a session
     * with default settings.
     */
    private JSONObject credential() throws Exception {
        Api api = new Api();
        api.token = Screen.login("coach", "coach123", "client-test");
        return api.json("POST", "/v2/voice/session", new JSONObject());
    }

    /**
     * Polls for up to 15 seconds, running Screen.idle between checks, and fails with a message
     * naming what was awaited.
     */
    private static void until(BooleanSupplier condition, String what) throws Exception {
        for (long end = System.currentTimeMillis() + 15_000; !condition.getAsBoolean(); ) {
            if (System.currentTimeMillis() > end) fail("waited for " + what);
            Screen.idle();
        }
    }

    /**
     * Returns only once the client reports ready, so a test can start issuing tool calls straight
     * away.
     */
    private AoqVoiceClient call(Events events) throws Exception {
        AoqVoiceClient client = new AoqVoiceClient(events);
        client.start(RuntimeEnvironment.getApplication(), credential(), "提示");
        until(() -> events.log.contains("ready"), "ready");
        return client;
    }

    @Test
    public void failedVoiceprintCheckEndsTheCall() throws Exception {
        Events events = new Events();
        AoqVoiceClient client = new AoqVoiceClient(events);
        // Adds a voiceprint URL on the test server; the test expects the client's check against it
        // to fail the call.
        JSONObject credential = credential().put("voiceprintAudioUrls", new JSONArray().put(server.origin() + "/v2/voiceprints/vp-gone"));
        client.start(RuntimeEnvironment.getApplication(), credential, "提示");
        until(() -> events.log.contains("failed"), "failed");
        // The check fails before the session becomes ready, so no ready event may appear.
        assertFalse(events.log.contains("ready"));
        assertTrue(client.close());
    }

    @Test
    public void toolResultOfASupersededCallIsDropped() throws Exception {
        Events first = new Events();
        AoqVoiceClient old = call(first);
        // model.call makes the model side issue a tool call and returns its id, which the client
        // reports as "tool <id>".
        String stale = model.call("enrollment_status", "{}");
        until(() -> first.log.contains("tool " + stale), "tool call");
        old.halt();
        assertTrue(old.close());

        Events second = new Events();
        AoqVoiceClient current = call(second);
        // The stale id is submitted through both the halted client and the new one; neither may
        // forward it.
        old.submitToolResult(stale, "{\"status\":\"late\"}");
        current.submitToolResult(stale, "{\"status\":\"late\"}");
        String next = model.call("enrollment_status", "{}");
        until(() -> second.log.contains("tool " + next), "tool call");
        current.submitToolResult(next, "{\"status\":\"registered\"}");
        // Waiting for the fresh call's output also gives the earlier stale submissions time to
        // reach the model had they been forwarded.
        until(() -> model.output(next) != null, "tool output");
        assertNull(model.output(stale));
        assertTrue(current.close());
    }
}
