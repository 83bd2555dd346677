// Stand-in for the panel's service endpoint, POST {base}/api/services.php?nonce=..., which the app's
// ServiceAccounts and AssignedServices call; it registers itself on a PanelServer. It keeps service
// accounts (service id, name, username, password) and the ones assigned to each panel user.
// {"operation":"login","service_id","username","password"} gets {ok, name, service_key,
// session:"xc2.<url-encoded JSON>"} or error "invalid_credentials"; {"operation":"assigned"} with
// Authorization: Bearer <a session the PanelServer handed out> gets its user's assigned_xc manifest,
// or user_info.auth "0" for an unknown session. Answers come in the panel's envelope {"payload",
// "signature"} with the request's nonce in the payload; having no panel key, it leaves the signature
// empty, so the app refuses them. Each payload it answers is kept in answers.
package panel;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ServicePanel implements HttpHandler {
    public final List<String> answers = Collections.synchronizedList(new ArrayList<String>());
    private final Map<String, String[]> accounts = new HashMap<>();
    private final Map<String, List<String>> assigned = new HashMap<>();
    private final PanelServer panel;

    public ServicePanel(PanelServer panel) {
        this.panel = panel;
        panel.handle("/api/services.php", this);
    }

    public synchronized ServicePanel account(String serviceId, String name, String username, String password) {
        accounts.put(serviceId + "\n" + username, new String[] {serviceId, name, username, password});
        return this;
    }

    public synchronized ServicePanel assign(String panelUser, String serviceId, String username) {
        assigned.computeIfAbsent(panelUser, k -> new ArrayList<>()).add(serviceId + "\n" + username);
        return this;
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String base = panel.base() + "/xc";
            JSONObject payload = new JSONObject().put("nonce", PanelServer.query(exchange).getOrDefault("nonce", ""));
            if ("login".equals(request.optString("operation"))) {
                String[] account = accounts.get(request.optString("service_id") + "\n" + request.optString("username"));
                if (account == null || !account[3].equals(request.optString("password"))) payload.put("ok", false).put("error", "invalid_credentials");
                else payload.put("ok", true).put("name", account[1]).put("service_key", hash(account[0])).put("session", session(account, base));
            } else if ("assigned".equals(request.optString("operation"))) {
                String bearer = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")).replaceFirst("^Bearer ", "");
                String user = panel.sessions.get(bearer);
                payload.put("ok", true).put("retry", false).put("user_info", new JSONObject().put("auth", user == null ? "0" : "1"));
                if (user != null) {
                    JSONArray items = new JSONArray();
                    for (String key : assigned.getOrDefault(user, List.of())) {
                        String[] account = accounts.get(key);
                        items.put(new JSONObject().put("assignment_id", hash("assignment\n" + user + "\n" + key)).put("service_id", account[0])
                                .put("name", account[1]).put("status", "assigned").put("service_key", hash(account[0])).put("session", session(account, base)));
                    }
                    payload.put("assigned_xc", new JSONObject().put("schema", 1).put("limit", 3).put("managed_by", "panel")
                            .put("sync_mode", "replace_assigned").put("revision", hash(items.toString())).put("accounts", items));
                }
            } else {
                throw new IllegalArgumentException("Unknown operation");
            }
            answers.add(payload.toString());
            PanelServer.send(exchange, 200, "application/json", new JSONObject().put("payload", payload.toString()).put("signature", "").toString());
        } catch (Exception e) {
            PanelServer.send(exchange, 400, "application/json", "{\"ok\":false}");
        }
    }

    private static String session(String[] account, String base) throws Exception {
        JSONObject value = new JSONObject().put("version", 1).put("account_id", hash(account[0] + "\n" + account[2])).put("base", base)
                .put("username", account[2]).put("password", account[3]).put("panel_token", "xc1." + hash("panel\n" + account[0] + "\n" + account[2]))
                .put("expires", System.currentTimeMillis() / 1000L + 86400);
        return "xc2." + URLEncoder.encode(value.toString(), "UTF-8");
    }

    private static String hash(String value) throws Exception {
        return String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8))));
    }
}
