// A small working replacement for the app's HTTP server (login, bagent config, feedback and the
// account pages), used for tests and the start example. Settings: stubs/server.properties.
package app.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import org.json.JSONException;
import org.json.JSONObject;

public final class ApiServer {
    private final Properties settings;
    private final byte[] key;
    private final Map<String, String> md5ByEmail = new HashMap<>();   // lower-case email -> md5 hex
    private final Map<String, String> emailByIdToken = new HashMap<>();
    private final Set<String> loggedInIds = ConcurrentHashMap.newKeySet();   // install ids
    private HttpServer server;

    public static Properties load(String path) throws IOException {
        Properties settings = new Properties();
        try (InputStream in = new FileInputStream(path)) {
            settings.load(in);
        }
        return settings;
    }

    public ApiServer(Properties settings) {
        this.settings = settings;
        key = setting("key").getBytes(StandardCharsets.UTF_8);
        if (key.length != 16) {
            throw new IllegalArgumentException("key must be exactly 16 bytes");
        }
        for (String user : setting("users").split(",")) {
            int colon = user.indexOf(':');
            if (colon > 0) {
                md5ByEmail.put(user.substring(0, colon).trim().toLowerCase(),
                        md5(user.substring(colon + 1).trim()));
            }
        }
        for (String entry : settings.getProperty("idtokens", "").split(",")) {
            int colon = entry.lastIndexOf(':');
            if (colon > 0) {
                emailByIdToken.put(entry.substring(0, colon).trim(), entry.substring(colon + 1).trim());
            }
        }
    }

    public ApiServer start() throws IOException {
        int port = Integer.parseInt(setting("port"));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** The port actually bound (useful when the setting is 0). */
    public int port() {
        return server.getAddress().getPort();
    }

    public File reportsFile() {
        return new File(setting("data.dir"), "reports.txt");
    }

    public static void main(String[] args) throws IOException {
        ApiServer server = new ApiServer(load(args.length > 0 ? args[0] : "stubs/server.properties")).start();
        System.out.println("ApiServer listening on http://localhost:" + server.port());
    }

    private String setting(String name) {
        String value = settings.getProperty(name);
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException("missing setting: " + name);
        }
        return value.trim();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            if (path.equals("/login") && method.equals("GET")) {
                send(exchange, 200, "application/json", login(query(exchange)).toString());
            } else if (path.equals("/bagent_config") && method.equals("POST")) {
                send(exchange, 200, "application/json", bagentConfig(body(exchange)).toString());
            } else if (path.equals("/feedback") && method.equals("POST")) {
                send(exchange, 200, "application/json", feedback(body(exchange)).toString());
            } else if (path.matches("/(account|forgot|register)") && method.equals("GET")) {
                String title = path.substring(1);
                send(exchange, 200, "text/html", "<!DOCTYPE html><html><head><title>" + title
                        + "</title></head><body><h1>" + title + "</h1><p>Test server page.</p></body></html>\n");
            } else if (path.matches("/(login|bagent_config|feedback|account|forgot|register)")) {
                send(exchange, 405, "text/plain", "Method not allowed\n");
            } else {
                send(exchange, 404, "text/plain", "Not found\n");
            }
        } catch (Exception e) {
            System.err.println("ApiServer: " + exchange.getRequestURI().getPath() + ": " + e);
            send(exchange, 500, "text/plain", "Server error\n");
        } finally {
            exchange.close();
        }
    }

    private JSONObject login(Map<String, String> query) throws IOException, GeneralSecurityException {
        String idToken = query.getOrDefault("idToken", "");
        String email = query.getOrDefault("u", "").trim().toLowerCase();
        boolean known = idToken.isEmpty()
                ? md5ByEmail.containsKey(email) && md5ByEmail.get(email).equalsIgnoreCase(query.getOrDefault("p", ""))
                : emailByIdToken.containsKey(idToken.trim());
        if (!known) {
            return json("auth_status", "ACCESS DENIED", "message", "Wrong email, password or sign-in token.");
        }
        String installId = query.getOrDefault("installid", "");
        if (!installId.isEmpty()) {
            loggedInIds.add(installId);
        }
        String newest = setting("client.version");
        if (isOlder(query.getOrDefault("ver", ""), newest)) {
            return json("auth_status", "SUCCESS", "message", "Please update the app.",
                    "client_update", "Version " + newest + " is available, please download it.");
        }
        byte[] config = Files.readAllBytes(new File(setting("config.file")).toPath());
        return json("auth_status", "SUCCESS", "message", "", "config_data", encrypt(config));
    }

    private JSONObject bagentConfig(JSONObject body) {
        if (!loggedInIds.contains(body.optString("installid"))) {
            return json("status", "FAIL");
        }
        return json("status", "SUCCESS", "data", json("node", setting("bagent.node"), "port", setting("bagent.port")));
    }

    private JSONObject feedback(JSONObject body) throws IOException {
        String message;
        String report;
        try {
            message = decode(body.optString("message"));
            report = "==== feedback " + Instant.now() + " ====\n"
                    + "installid: " + body.optString("installid") + "\n"
                    + "email: " + decode(body.optString("email")) + "\n"
                    + "ver: " + body.optString("ver") + ", os: " + body.optString("os") + "\n"
                    + "--- message ---\n" + message + "\n"
                    + "--- log ---\n" + decode(body.optString("log")) + "\n"
                    + "--- bagent log ---\n" + decode(body.optString("bagent_log")) + "\n\n";
        } catch (IllegalArgumentException e) {
            return json("status", "FAIL");   // not Base64
        }
        if (message.isBlank()) {
            return json("status", "FAIL");
        }
        File file = reportsFile();
        synchronized (this) {
            file.getParentFile().mkdirs();
            Files.writeString(file.toPath(), report, StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        }
        return json("status", "SUCCESS");
    }

    /** AES/CBC/NoPadding, zero IV, padded with 0x0C bytes to a multiple of 16, as AesEncrypter does. */
    private String encrypt(byte[] data) throws GeneralSecurityException {
        byte[] padded = new byte[(data.length + 15) / 16 * 16];
        Arrays.fill(padded, (byte) 0x0C);
        System.arraycopy(data, 0, padded, 0, data.length);
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
        return Base64.getEncoder().encodeToString(cipher.doFinal(padded));
    }

    /** Compares the numeric dotted parts, so "1.32A" equals "1.32" and "1.9" is older than "1.32". */
    private static boolean isOlder(String version, String newest) {
        String[] a = version.split("\\.");
        String[] b = newest.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? number(a[i]) : 0;
            int y = i < b.length ? number(b[i]) : 0;
            if (x != y) {
                return x < y;
            }
        }
        return false;
    }

    private static int number(String part) {
        String digits = part.replaceAll("\\D.*", "");
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }

    private static String decode(String base64) {
        return new String(Base64.getMimeDecoder().decode(base64), StandardCharsets.UTF_8);
    }

    private static String md5(String text) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject json(Object... keysAndValues) {
        try {
            JSONObject json = new JSONObject();
            for (int i = 0; i < keysAndValues.length; i += 2) {
                json.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
            return json;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> params = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }

    private static JSONObject body(HttpExchange exchange) throws IOException {
        String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            return new JSONObject();   // a body that is not JSON has no install id or message: FAIL
        }
    }

    private static void send(HttpExchange exchange, int status, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
