// Stand-in for the HDO panel, the server the app signs in to, for runs and tests on this machine.
// A com.sun.net.httpserver server on 127.0.0.1 (port given, or 0 for any free one) holding the accounts
// given to it. It answers GET /player_api.php with the user_info of the named account and
// GET /api/branding.php with the login branding and its two images (small PNGs made here). It holds no
// signing key, so its login answers come in the signed-answer form with an empty signature, and
// PanelTrust refuses them. Every request is kept in `requests`; handle() adds further endpoints.
package panel;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import org.json.JSONObject;

public final class PanelServer {
    public static final class Account {
        public final String password;
        public String status = "Active";
        public int maxDevices = 2;
        final Set<String> devices = new HashSet<>();
        Account(String password) { this.password = password; }
    }

    public final Map<String, Account> accounts = new ConcurrentHashMap<>();
    /** Session tokens handed out at login (dl1.<64 hex>) and the user each belongs to. */
    public final Map<String, String> sessions = new ConcurrentHashMap<>();
    public final List<HttpExchange> requests = Collections.synchronizedList(new ArrayList<>());
    /** Wrong passwords a user may send before the panel answers 429. */
    public int failureLimit = 3;
    public String heading = "Welcome to HDO Box", description = "Sign in with your panel account", buttonText = "Sign In";
    public final Map<String, String> colors = new LinkedHashMap<>();
    public long revision = 1;
    private final Map<String, Integer> failures = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final HttpServer server;

    public PanelServer(int port) throws IOException {
        String[] keys = {"accent", "focus_border", "selected_background", "background", "surface", "text",
            "muted_text", "on_accent", "loading_bar", "success", "warning", "error"};
        String[] values = {"#2E7DFF", "#7FB2FF", "#1C3A66", "#0B1220", "#16213A", "#F5F7FA",
            "#A9B4C8", "#FFFFFF", "#2E7DFF", "#22C55E", "#F59E0B", "#EF4444"};
        for (int i = 0; i < keys.length; i++) colors.put(keys[i], values[i]);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        handle("/player_api.php", this::login);
        handle("/api/branding.php", exchange -> send(exchange, 200, "application/json", branding()));
        handle("/branding/", this::image);
        server.start();
    }

    public String base() { return "http://127.0.0.1:" + server.getAddress().getPort(); }

    public void account(String username, String password) { accounts.put(username, new Account(password)); }

    public boolean check(String username, String password) {
        Account account = accounts.get(username);
        return account != null && account.password.equals(password);
    }

    /** Adds an endpoint; its requests are recorded like the panel's own. */
    public void handle(String path, HttpHandler handler) {
        server.createContext(path, exchange -> {
            requests.add(exchange);
            try { handler.handle(exchange); } finally { exchange.close(); }
        });
    }

    public void stop() { server.stop(0); }

    public static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> out = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            out.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return out;
    }

    public static void send(HttpExchange exchange, int code, String type, String body) throws IOException {
        send(exchange, code, type, body.getBytes(StandardCharsets.UTF_8));
    }

    public static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
    }

    private void login(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange);
        String username = query.getOrDefault("username", ""), password = query.getOrDefault("password", "");
        if (failures.getOrDefault(username, 0) >= failureLimit) {
            exchange.getResponseHeaders().set("Retry-After", "60");
            send(exchange, 429, "text/plain", "Too many attempts");
            return;
        }
        Map<String, String> info = new LinkedHashMap<>();
        info.put("username", username);
        Account account = accounts.get(username);
        if (!check(username, password)) {
            failures.merge(username, 1, Integer::sum);
            info.put("auth", "0");
        } else {
            failures.remove(username);
            String device = exchange.getRequestHeaders().getFirst("X-Device-Id");
            String status = account.status;
            synchronized (account) {
                if (device == null || device.isEmpty()) status = "DeviceRequired";
                else if (!account.devices.contains(device) && account.devices.size() >= account.maxDevices) status = "DeviceLimit";
                else account.devices.add(device);
                info.put("active_cons", String.valueOf(account.devices.size()));
            }
            info.put("auth", "1");
            info.put("status", status);
            info.put("max_connections", String.valueOf(account.maxDevices));
            if ("Active".equals(status)) {
                byte[] bytes = new byte[32];
                random.nextBytes(bytes);
                StringBuilder token = new StringBuilder("dl1.");
                for (byte b : bytes) token.append(String.format("%02x", b & 0xff));
                sessions.put(token.toString(), username);
                info.put("sourcehub_session", token.toString());
            }
        }
        String payload = new JSONObject(Map.of("nonce", query.getOrDefault("nonce", ""), "user_info", info)).toString();
        // The panel's key is not here: the answer goes out unsigned.
        send(exchange, 200, "application/json", new JSONObject(Map.of("payload", payload, "signature", "")).toString());
    }

    private String branding() {
        Map<String, Object> login = new LinkedHashMap<>();
        login.put("logo_url", base() + "/branding/logo.png");
        login.put("background_url", base() + "/branding/background.png");
        login.put("heading", heading);
        login.put("description", description);
        login.put("button_text", buttonText);
        return new JSONObject(Map.of("schema", 1, "revision", revision, "login", login, "theme",
            Map.of("schema", 1, "enabled", true, "revision", revision, "colors", colors))).toString();
    }

    /** The logo is a 240x120 accent block, the background a 320x180 fill of the background colour. */
    private void image(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        boolean logo = path.equals("/branding/logo.png");
        if (!logo && !path.equals("/branding/background.png")) {
            send(exchange, 404, "text/plain", "Not found");
            return;
        }
        BufferedImage image = new BufferedImage(logo ? 240 : 320, logo ? 120 : 180, BufferedImage.TYPE_INT_RGB);
        int rgb = Integer.parseInt(colors.get(logo ? "accent" : "background").substring(1), 16);
        for (int y = 0; y < image.getHeight(); y++) for (int x = 0; x < image.getWidth(); x++) image.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        send(exchange, 200, "image/png", out.toByteArray());
    }
}
