/*
 * Listens only on the loopback address, with TLS keys from a PKCS12 key store, and sends status
 * 200 with the JSON that check returns, so a rejected request shows only in code and msg; data
 * counts as a JPEG by its first two bytes alone (past a length of more than 3), and token must
 * equal the lowercase hex of the digest exactly.
 */
package com.pingan.alivedemo.stub;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Base64;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the silent-liveness backend that BackendSilentLiveRequest posts to: a small HTTPS
 * server on this machine. It checks the posted face itself: file.data, in base64, must be a JPEG
 * whose SHA-256 hex is file.token for is_alive to be true. A request without request_id,
 * file.type, file.data or file.token, or whose data is not base64, gets a non-zero code and a msg
 * that says which. Start it with: mvn -B -q test-compile exec:java@silent-live-server
 */
public class SilentLiveServer {
    public static final int PORT = 10565;
    public static final String PATH = "/dev-auth-web/biap/demo/acticatecode/sdkbiodetect";

    public static HttpsServer start(int port, String keyStorePath) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStorePath)) {
            keyStore.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext(PATH, exchange -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = exchange.getRequestBody()) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    body.write(buffer, 0, n);
                }
            }
            byte[] answer = check(body.toString("UTF-8")).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        return server;
    }

    static String check(String body) {
        JsonObject answer = new JsonObject();
        JsonObject request;
        try {
            request = JsonParser.parseString(body).getAsJsonObject();
        } catch (RuntimeException e) {
            return fail(answer, 1, "body is not a JSON object");
        }
        JsonObject file = request.has("file") && request.get("file").isJsonObject() ? request.getAsJsonObject("file") : null;
        if (!request.has("request_id")) {
            return fail(answer, 1, "missing request_id");
        }
        if (file == null) {
            return fail(answer, 1, "missing file");
        }
        for (String field : new String[]{"type", "data", "token"}) {
            if (!file.has(field)) {
                return fail(answer, 1, "missing file." + field);
            }
        }
        byte[] image;
        try {
            image = Base64.getDecoder().decode(file.get("data").getAsString());
        } catch (IllegalArgumentException e) {
            return fail(answer, 2, "file.data is not base64");
        }
        boolean jpeg = image.length > 3 && (image[0] & 0xFF) == 0xFF && (image[1] & 0xFF) == 0xD8;
        boolean alive = jpeg && sha256Hex(image).equals(file.get("token").getAsString());
        answer.addProperty("code", 0);
        answer.addProperty("msg", alive ? "alive" : "not alive");
        JsonObject data = new JsonObject();
        data.addProperty("is_alive", alive);
        answer.add("data", data);
        return answer.toString();
    }

    private static String fail(JsonObject answer, int code, String msg) {
        answer.addProperty("code", code);
        answer.addProperty("msg", msg);
        return answer.toString();
    }

    private static String sha256Hex(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) throws Exception {
        start(PORT, args.length > 0 ? args[0] : "target/stub-server.p12");
        System.out.println("silent-liveness stand-in on https://127.0.0.1:" + PORT + PATH);
    }
}
