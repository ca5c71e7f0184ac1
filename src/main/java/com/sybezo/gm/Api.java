package com.sybezo.gm;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Member backend client. Each request names its host; the system property gm.server, when set,
 * is the origin that every request goes to instead. Any answer outside 2xx throws a Failure that
 * carries the status and the server's message.
 */
public final class Api {
    private static final String HOST = "https://api.service.example";
    public volatile String token = "";

    public static final class Failure extends IOException {
        public final int status;

        public Failure(int status, String message) { super(message); this.status = status; }
    }

    /**
     * Returns the origin that stands for base: gm.server when set, base otherwise.
     */
    static String origin(String base) {
        String server = System.getProperty("gm.server", "");
        return server.isEmpty() ? base : server;
    }

    public HttpURLConnection open(String base, String path, String method) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(origin(base) + path).openConnection();
        connection.setRequestMethod(method);
        connection.setConnectTimeout(15_000);
        connection.setRequestProperty("Authorization", "Bearer " + token);
        return connection;
    }

    /**
     * Sends body (or nothing when null) to the API host and returns the answer; an empty answer
     * gives an empty object.
     */
    public JSONObject json(String method, String path, JSONObject body) throws Exception {
        return send(open(HOST, path, method), body == null ? null : body.toString().getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
    }

    public JSONObject upload(String base, String path, byte[] bytes) throws Exception {
        return send(open(base, path, "POST"), bytes, "application/octet-stream");
    }

    private static JSONObject send(HttpURLConnection connection, byte[] body, String type) throws Exception {
        try {
            connection.setReadTimeout(30_000);
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", type);
                try (OutputStream out = connection.getOutputStream()) { out.write(body); }
            }
            int status = connection.getResponseCode();
            if (status < 200 || status > 299) {
                InputStream error = connection.getErrorStream();
                String text = error == null ? "" : new String(readAll(error), StandardCharsets.UTF_8).trim();
                String message = text;
                try { message = new JSONObject(text).optString("message", text); } catch (Exception ignored) {}
                throw new Failure(status, message.isEmpty() ? "请求失败（" + status + "）" : message);
            }
            String text = new String(readAll(connection.getInputStream()), StandardCharsets.UTF_8).trim();
            return text.isEmpty() ? new JSONObject() : new JSONObject(text);
        } finally { connection.disconnect(); }
    }

    public static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }
}
