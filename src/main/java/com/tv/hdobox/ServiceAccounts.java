package com.tv.hdobox;

import android.content.Context;

import com.facebook.react.bridge.Callback;

import java.net.URLDecoder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user's service accounts, kept per account owner (the logged-in panel account, as
 * LiveFavouriteOwner names it) in SharedPreferences "service_accounts" as {accounts:[{account_id,
 * name, service_id, service_key, token, managed, assignment_id}], settings:{<account_id>:{enabled,
 * order}}, assigned_revision}. command takes {"operation": "list" | "login" | "remove" | "sync", ...}
 * and answers once with JSON: the state with ok true, or {ok:false, error:<code>}.
 */
public final class ServiceAccounts {
    /** One worker runs the commands in turn, so no two change the state at once. */
    private static final ExecutorService WORK = Executors.newSingleThreadExecutor();
    private ServiceAccounts() {}

    public static void command(final Context context, final String action, final Callback cb) {
        final Context app = context.getApplicationContext();
        WORK.execute(new Runnable() { public void run() {
            String reply = "{\"ok\":false,\"error\":\"failed\"}";
            try { reply = answer(app, new JSONObject(action)).toString(); } catch (Exception ignored) {}
            try { cb.invoke(reply); } catch (Exception ignored) {}
        }});
    }

    private static JSONObject answer(Context context, JSONObject action) throws Exception {
        String operation = action.getString("operation"), owner = owner(context);
        JSONObject state = read(context, owner);
        if ("list".equals(operation)) return snapshot(state);
        if ("sync".equals(operation)) return AssignedServices.sync(context, owner, state);
        if ("remove".equals(operation)) {
            String id = action.getString("account_id");
            state.put("accounts", without(state.getJSONArray("accounts"), id)).getJSONObject("settings").remove(id);
            write(context, owner, state); return snapshot(state);
        }
        if (!"login".equals(operation)) throw new IllegalArgumentException(operation);
        if (!ServiceAccountLimit.allowed(context, state.getJSONArray("accounts").length())) return error("account_limit");
        // The command itself is the request; only an answer the panel signed is read.
        JSONObject reply;
        try { reply = AssignedServices.post(context, action); } catch (SecurityException | JSONException refused) { return error("not_verified"); }
        if (!reply.optBoolean("ok")) return error(reply.optString("error"));
        String token = reply.getString("session"), id = decode(token).getString("account_id");
        // Signing in again to an account already kept replaces it.
        JSONArray accounts = without(state.getJSONArray("accounts"), id).put(new JSONObject().put("account_id", id)
                .put("name", reply.getString("name")).put("service_id", action.getString("service_id"))
                .put("service_key", reply.getString("service_key")).put("token", token).put("managed", false));
        state.put("accounts", accounts).getJSONObject("settings").put(id, new JSONObject().put("enabled", true).put("order", accounts.length() - 1));
        write(context, owner, state); return snapshot(state);
    }

    static String owner(Context context) { return LiveFavouriteOwner.read(context); }
    static String bearer(Context context) {
        return context.getSharedPreferences("sourcehub_auth", Context.MODE_PRIVATE).getString("session_token", "");
    }
    static JSONObject snapshot(JSONObject state) throws Exception { return new JSONObject(state.toString()).put("ok", true); }
    /** An "xc2." session is URL-encoded JSON. */
    static JSONObject decode(String session) throws Exception {
        return new JSONObject(URLDecoder.decode(session.substring(4), "UTF-8"));
    }
    static void write(Context context, String owner, JSONObject state) {
        context.getSharedPreferences("service_accounts", Context.MODE_PRIVATE).edit().putString(owner, state.toString()).commit();
    }
    private static JSONObject read(Context context, String owner) throws Exception {
        String saved = context.getSharedPreferences("service_accounts", Context.MODE_PRIVATE).getString(owner, null);
        return saved != null ? new JSONObject(saved) : new JSONObject().put("accounts", new JSONArray()).put("settings", new JSONObject());
    }
    private static JSONObject error(String code) throws Exception { return new JSONObject().put("ok", false).put("error", code); }
    private static JSONArray without(JSONArray accounts, String id) throws Exception {
        JSONArray kept = new JSONArray();
        for (int i = 0; i < accounts.length(); i++) if (!id.equals(accounts.getJSONObject(i).getString("account_id"))) kept.put(accounts.get(i));
        return kept;
    }
}
