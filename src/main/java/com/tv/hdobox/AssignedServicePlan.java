/*
 * Validates a panel response that lists up to three assigned service accounts, and builds a new
 * account state from it on a copy, so the caller's state is never changed. apply first reads
 * user_info.auth to choose between keeping the state, a denial, or applying the manifest. It then
 * checks each item, decodes its session through the supplied Decoder, and rebuilds the accounts
 * list and the settings for each account. Any failed check throws, so a partly applied state is
 * never returned.
 */
package com.tv.hdobox;

import java.net.URI;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AssignedServicePlan {
    /**
     * apply calls this once for each item that has the status "assigned", and the returned object
     * must hold the connection fields that apply checks.
     */
    public interface Decoder { JSONObject decode(String token) throws Exception; }
    /**
     * status is "retained", "denied" or "applied", and removed lists the dropped account ids.
     */
    public static final class Result {
        public final JSONObject state; public final String status; public final JSONArray removed;
        Result(JSONObject state, String status, JSONArray removed) { this.state = state; this.status = status; this.removed = removed; }
    }
    /**
     * True only for exactly 64 lowercase hex characters, so null or uppercase input fails.
     */
    private static boolean hex(String value) { return value != null && value.matches("[a-f0-9]{64}"); }
    /**
     * A missing key makes get throw, and a non-string, an empty string or a string longer than max
     * also throws, so a 65-character value fails with max 64.
     */
    private static String text(JSONObject object, String key, int max) throws Exception {
        Object value = object.get(key);
        if (!(value instanceof String) || ((String) value).isEmpty() || ((String) value).length() > max) throw new JSONException("Invalid assignment field");
        return (String) value;
    }
    /**
     * The copy is made by reserializing, so edits to the clone never reach the caller's object.
     */
    private static JSONObject copy(JSONObject state) throws Exception { return new JSONObject(state.toString()); }
    public static Result apply(JSONObject state, JSONObject response, Decoder decoder, long now) throws Exception {
        // auth is "" when user_info is absent, and that case falls through to "retained".
        String auth = response.optJSONObject("user_info") == null ? "" : response.getJSONObject("user_info").optString("auth");
        // Anything other than an explicit denial or a clean approval keeps the current state.
        if (!"0".equals(auth) && !("1".equals(auth) && response.optBoolean("ok") && !response.optBoolean("retry"))) return new Result(copy(state), "retained", new JSONArray());
        // The copy must contain settings and accounts, or getJSONObject and getJSONArray throw
        // here.
        JSONObject clone = copy(state); JSONObject settings = clone.getJSONObject("settings"); JSONArray old = clone.getJSONArray("accounts"), accounts = new JSONArray();
        // A denial leaves items empty, so every managed account is dropped.
        boolean denied = "0".equals(auth); JSONArray items = new JSONArray();
        // The revision is stored only on approval, after the fixed schema, limit and mode values
        // and the hex revision all pass.
        if (!denied) { JSONObject manifest = response.getJSONObject("assigned_xc"); if (manifest.getInt("schema") != 1 || manifest.getInt("limit") != 3 || !"panel".equals(manifest.getString("managed_by")) || !"replace_assigned".equals(manifest.getString("sync_mode")) || !hex(manifest.getString("revision"))) throw new JSONException("Invalid assignment manifest"); items = manifest.getJSONArray("accounts"); if (items.length() > 3) throw new JSONException("Too many assignments"); clone.put("assigned_revision", manifest.getString("revision")); }
        Set<String> assignments = new HashSet<String>(), services = new HashSet<String>(), panels = new HashSet<String>();
        Map<String, JSONObject> managed = new HashMap<String, JSONObject>();
        // Old managed accounts are indexed by assignment_id so that a returning assignment keeps
        // its preferences even if its account id changes; for a repeated id the later account
        // wins.
        for (int i = 0; i < old.length(); i++) { JSONObject account = old.getJSONObject(i); if (account.optBoolean("managed")) managed.put(account.optString("assignment_id"), account); }
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i); String assignment = text(item, "assignment_id", 64), service = text(item, "service_id", 128), status = text(item, "status", 64);
            // Ids are recorded even for items that are skipped later, so any repeat rejects the
            // whole batch.
            if (!hex(assignment) || !assignments.add(assignment) || !services.add(service)) throw new JSONException("Duplicate assignment");
            // A skipped item adds no panel id, so an old account with that id is removed below.
            if ("unavailable".equals(status) || "credentials_unavailable".equals(status)) continue; if (!"assigned".equals(status) || !hex(text(item, "service_key", 64))) throw new JSONException("Invalid assignment status");
            String token = text(item, "session", 16384); if (!token.startsWith("xc2.")) throw new JSONException("Invalid service session");
            JSONObject session = decoder.decode(token); String panel = text(session, "account_id", 64); URI base = new URI(text(session, "base", 2048));
            // A session with expires equal to now is rejected, and the base must be http or https
            // with a host and no user info, query or fragment.
            if (!hex(panel) || !panels.add(panel) || session.getInt("version") != 1 || session.getLong("expires") <= now || (!"http".equalsIgnoreCase(base.getScheme()) && !"https".equalsIgnoreCase(base.getScheme())) || base.getHost() == null || base.getUserInfo() != null || base.getRawQuery() != null || base.getRawFragment() != null) throw new JSONException("Invalid service connection");
            // Username and password are only checked for presence and length; neither is copied
            // into the account.
            text(session, "username", 512); text(session, "password", 1024); if (!text(session, "panel_token", 16384).startsWith("xc1.")) throw new JSONException("Invalid panel token");
            // allowed is false only when imports exists and both movies and series are explicitly
            // false, because each defaults to true.
            JSONObject account = new JSONObject().put("account_id", panel).put("name", text(item, "name", 512)).put("service_id", service).put("service_key", item.getString("service_key")).put("token", token).put("managed", true).put("assignment_id", assignment); JSONObject previous = managed.get(assignment), prefs = previous == null ? null : settings.optJSONObject(previous.optString("account_id")), filters = session.optJSONObject("imports"); boolean allowed = filters == null || filters.optBoolean("movies", true) || filters.optBoolean("series", true);
            // order is the item's index in the manifest, counting skipped items, so [unavailable,
            // assigned] gives order 1.
            settings.put(panel, new JSONObject().put("enabled", allowed && (prefs == null || prefs.optBoolean("enabled", true))).put("order", i)); accounts.put(account);
        }
        // Unmanaged accounts survive only on a denial or an empty list, and their ids join panels
        // so that their settings are kept.
        if (denied || items.length() == 0) for (int i = 0; i < old.length(); i++) { JSONObject account = old.getJSONObject(i); if (!account.optBoolean("managed")) { accounts.put(account); panels.add(account.getString("account_id")); } }
        // Every old id not in panels loses its settings, but only hex ids are reported, each once.
        JSONArray removed = new JSONArray(); Set<String> removedIds = new HashSet<String>(); for (int i = 0; i < old.length(); i++) { String id = old.getJSONObject(i).getString("account_id"); if (!panels.contains(id)) { settings.remove(id); if (hex(id) && removedIds.add(id)) removed.put(id); } } clone.put("accounts", accounts); return new Result(clone, denied ? "denied" : "applied", removed);
    }
}
