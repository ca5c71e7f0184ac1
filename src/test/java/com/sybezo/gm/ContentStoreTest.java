/*
 * Tests ContentStore downloads against the manifest that the server at gm.server reports for a
 * logged-in account. download writes to a ".part" file beside the target and checks size and hash.
 * It resumes from an existing part using a Range request and checks the Content-Range reply. sync
 * must not switch versions when cancelled midway, and cleanMedia trims the media folder. Two tests
 * put a local HttpServer in front by repointing gm.server.
 */
package com.sybezo.gm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** ContentStore's download checks, resume, cancelled sync and media cache trimming. */
@RunWith(RobolectricTestRunner.class)
public class ContentStoreTest {
    private Screen screen;
    private ContentStore store;
    private JSONArray resources;

    @Before
    public void setUp() throws Exception {
        screen = new Screen();
        Api api = new Api();
        api.token = Screen.login("coach", "coach123", "device-1");
        // Stores the username so the store works under accounts/coach, the folder the sync test
        // checks.
        Screen.prefs().edit().putString("username", "coach").apply();
        store = new ContentStore(RuntimeEnvironment.getApplication(), api);
        resources = api.json("GET", "/v1/content/fitness/manifest", null).getJSONArray("resources");
    }

    @After public void tearDown() { screen.close(); }

    private JSONObject resource(String id) throws Exception {
        // Returns a copy made from the JSON text, so a test can change a resource without changing
        // the shared manifest array.
        for (int i = 0; i < resources.length(); i++) if (resources.getJSONObject(i).getString("id").equals(id)) return new JSONObject(resources.getJSONObject(i).toString());
        throw new AssertionError(id);
    }

    @Test
    public void wrongSizeOrHashDeletesThePart() throws Exception {
        File target = store.mediaCache(resource("demo-video")), part = new File(target.getPath() + ".part");
        // Two bad variants of one resource: a hash that does not match the file, and a size one
        // byte too large. Both must be refused.
        for (JSONObject wrong : new JSONObject[]{resource("demo-video").put("sha256", "0".repeat(64)), resource("demo-video").put("size", resource("demo-video").getLong("size") + 1)}) {
            IOException error = assertThrows(IOException.class, () -> store.download(wrong, target, false));
            assertEquals("文件校验失败", error.getMessage());
            // A failed check removes the part as well, so a later download starts from zero rather
            // than resuming bad bytes.
            assertFalse(part.exists());
            assertFalse(target.exists());
        }
    }

    @Test
    public void resumesFromThePartAndChecksContentRange() throws Exception {
        byte[] video = Files.readAllBytes(Paths.get("stubs/server/data/fitness/files/media/demo-video.mp4"));
        File target = store.mediaCache(resource("demo-video")), part = new File(target.getPath() + ".part");
        // A 300-byte part makes the download ask for the rest, from byte 300 on.
        Files.write(part.toPath(), Arrays.copyOf(video, 300));
        store.download(resource("demo-video"), target, false);
        assertArrayEquals(video, Files.readAllBytes(target.toPath()));
        assertFalse(part.exists());

        // A 206 whose range does not start at the part's length is refused; the part stays.
        HttpServer wrong = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        wrong.createContext("/", exchange -> {
            // The reply starts at byte 0 while the part already holds 300 bytes, so the two do not
            // line up.
            exchange.getResponseHeaders().set("Content-Range", "bytes 0-9/" + video.length);
            exchange.sendResponseHeaders(206, 10);
            exchange.getResponseBody().write(video, 0, 10);
            exchange.close();
        });
        wrong.start();
        try {
            System.setProperty("gm.server", "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + wrong.getAddress().getPort());
            // Written again because the successful download above consumed the part.
            Files.write(part.toPath(), Arrays.copyOf(video, 300));
            IOException error = assertThrows(IOException.class, () -> store.download(resource("demo-video"), target, false));
            assertEquals("续传范围错误", error.getMessage());
            assertEquals(300, part.length());
        } finally { wrong.stop(0); }
    }

    @Test
    public void syncCancelledDuringAnImageKeepsThePreviousVersion() throws Exception {
        // Passes requests on to the server, cancelling the store's downloads as an image is asked for.
        String origin = System.getProperty("gm.server");
        HttpServer proxy = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        proxy.createContext("/", exchange -> {
            // Cancels before forwarding, so the image request itself is the one that meets the
            // cancellation.
            if (exchange.getRequestURI().getPath().startsWith("/v1/files/img-squat/")) store.cancelDownloads();
            HttpURLConnection c = (HttpURLConnection) new URL(origin + exchange.getRequestURI()).openConnection();
            // Passes on the Authorization header, since the real server expects the logged-in
            // token.
            c.setRequestProperty("Authorization", exchange.getRequestHeaders().getFirst("Authorization"));
            byte[] body = c.getInputStream().readAllBytes();
            exchange.sendResponseHeaders(c.getResponseCode(), body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        proxy.start();
        try {
            System.setProperty("gm.server", "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + proxy.getAddress().getPort());
            store.sync();
        } finally { proxy.stop(0); }
        // This account had no earlier sync, so keeping the previous version means no active.json
        // appears.
        assertFalse(new File(RuntimeEnvironment.getApplication().getFilesDir(), "accounts/coach/content/active.json").exists());
    }

    @Test
    public void cleanMediaDeletesOldestButKeepsTheGivenFile() throws Exception {
        File directory = store.mediaCache(resource("demo-video")).getParentFile();
        File keep = new File(directory, "keep.mp4"), old = new File(directory, "old.mp4"), recent = new File(directory, "recent.mp4");
        long mib = 1024 * 1024, now = System.currentTimeMillis();
        File[] files = {keep, old, recent};
        // 70 + 70 + 10 = 150 MiB in the folder before trimming.
        long[] sizes = {70 * mib, 70 * mib, 10 * mib};
        for (int i = 0; i < files.length; i++) {
            try (RandomAccessFile file = new RandomAccessFile(files[i], "rw")) { file.setLength(sizes[i]); }
            // Sets ages from oldest to newest: keep three minutes old, old two minutes, recent one
            // minute.
            assertTrue(files[i].setLastModified(now - (3 - i) * 60_000L));
        }
        // keep is the oldest but is spared; deleting old, the oldest of the rest, leaves 80 MiB
        // and is enough here, so recent stays.
        store.cleanMedia(keep);
        assertTrue(keep.exists());
        assertFalse(old.exists());
        assertTrue(recent.exists());
    }
}
