/*
 * Fetches the panel's assigned-services payload and passes it through AssignedServicePlan, writing
 * the new state only when the plan did not keep the old one. sync calls current before and after
 * the fetch and around the write, so a change of owner, bearer or panel base during a sync throws
 * SecurityException. A fetch or plan failure returns the unchanged state marked "retained". Each
 * result is a ServiceAccounts snapshot tagged with assigned_sync and removed_accounts.
 */
package com.tv.hdobox;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AssignedServices {
    /**
     * Throws if the owner, bearer token or panel base differs from the values captured at the
     * start of sync.
     */
    private static void current(Context context, String owner, String token, String base) throws Exception {
        if (!owner.equals(ServiceAccounts.owner(context)) || !token.equals(ServiceAccounts.bearer(context)) || !base.equals(KBConfig.getPanelBase())) throw new SecurityException("Assignment account changed");
    }
    private static JSONObject result(JSONObject state, String status, JSONArray removed) throws Exception { return ServiceAccounts.snapshot(state).put("assigned_sync", status).put("removed_accounts", removed); }
    static JSONObject fetch(Context context) throws Exception { return post(context, new JSONObject().put("operation", "assigned")); }
    /** Posts a command to the panel's service endpoint and answers the payload that the panel signed. */
    static JSONObject post(Context context, JSONObject command) throws Exception {
        // Redirects are disabled, so the bearer header goes only to proof.url().
        ServiceProof proof = new ServiceProof(KBConfig.getPanelBase()); HttpURLConnection connection = (HttpURLConnection) new URL(proof.url()).openConnection(); try {
            connection.setInstanceFollowRedirects(false); connection.setConnectTimeout(10000); connection.setReadTimeout(20000); connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8"); connection.setRequestProperty("Accept", "application/json"); connection.setRequestProperty("Authorization", "Bearer " + ServiceAccounts.bearer(context));
            connection.setDoOutput(true); byte[] post = command.toString().getBytes("UTF-8"); connection.setFixedLengthStreamingMode(post.length);
            OutputStream output = connection.getOutputStream(); try { output.write(post); } finally { output.close(); }
            // Any status other than 200 throws an IOException.
            if (connection.getResponseCode() != 200) throw new IOException(); ByteArrayOutputStream stream = new ByteArrayOutputStream(); byte[] buffer = new byte[4096]; InputStream input = connection.getInputStream();
            // The body is capped at 196608 bytes, and the read throws before that limit is
            // exceeded.
            try { int count; while ((count = input.read(buffer)) != -1) { if (stream.size() + count > 196608) throw new IOException(); stream.write(buffer, 0, count); } } finally { input.close(); }
            // Only the string returned by proof.verify is parsed.
            return new JSONObject(proof.verify(stream.toString("UTF-8")));
        } finally { connection.disconnect(); }
    }
    public static JSONObject sync(Context context, String owner, JSONObject state) throws Exception {
        // A token that is not "dl1." followed by 64 hex characters skips the sync without any
        // network call.
        String token = ServiceAccounts.bearer(context); String base = KBConfig.getPanelBase(); if (!token.matches("dl1\\.[a-f0-9]{64}")) return result(state, "skipped", new JSONArray());
        // The catch block also calls current, so an account change during a failed fetch still
        // throws instead of returning "retained".
        AssignedServicePlan.Result planned; try { current(context, owner, token, base); JSONObject response = fetch(context); current(context, owner, token, base);
            planned = AssignedServicePlan.apply(state, response, new AssignedServicePlan.Decoder() { public JSONObject decode(String session) throws Exception { return ServiceAccounts.decode(session); } }, System.currentTimeMillis() / 1000L);
        } catch (Exception ignored) { current(context, owner, token, base); return result(state, "retained", new JSONArray()); }
        // For "retained" the original state is returned and nothing is written.
        if ("retained".equals(planned.status)) return result(state, "retained", new JSONArray()); current(context, owner, token, base); ServiceAccounts.write(context, owner, planned.state); current(context, owner, token, base);
        return result(planned.state, planned.status, planned.removed);
    }
}
