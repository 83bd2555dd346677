package com.tv.hdobox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import panel.PanelServer;
import panel.ServicePanel;

/** Service sign-in and service accounts against the service stand-in (stubs/panel) on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class ServiceAccountsTest {
    /**
     * The session token only has to match the key that start maps to "viewer" in the server's
     * sessions.
     */
    private static final String SESSION = "dl1." + hex('5');
    private PanelServer server;
    private ServicePanel panel;
    private Application app;

    @Before
    public void start() throws Exception {
        // The panel user "viewer" holds the session a panel login hands out; two service accounts are assigned to it.
        server = new PanelServer(0);
        server.account("viewer", "panel-pass");
        // The session is put straight into the server's map, so no panel login round trip is
        // needed.
        server.sessions.put(SESSION, "viewer");
        panel = new ServicePanel(server).account("svc-a", "Alpha TV", "alice", "pw-a").account("svc-b", "Beta TV", "bob", "pw-b")
            .assign("viewer", "svc-a", "alice").assign("viewer", "svc-b", "bob");
        // The property is set before any app code runs, so every request in the test goes to this
        // server.
        System.setProperty("hdobox.panel", server.base());
        app = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the token is readable as soon as the tests start.
        app.getSharedPreferences("sourcehub_auth", 0).edit().putString("username", "viewer").putString("session_token", SESSION).commit();
    }

    @After
    public void stop() {
        server.stop();
        // Clearing the property keeps later tests from pointing at a server that has stopped.
        System.clearProperty("hdobox.panel");
    }

    @Test
    public void serviceSignInOpensOnlyWhenVerifiedAndItsFormSignsIn() throws Exception {
        // MainActivity is started and resumed, so serviceSignIn has a current activity to work
        // with.
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        List<String> replies = new ArrayList<>();
        tools(main).serviceSignIn("{\"id\":\"svc-a\",\"name\":\"Alpha TV\"}", args -> replies.add(String.valueOf(args[0])));
        // Idling the main looper runs any work posted by serviceSignIn before its reply is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("serviceSignIn, panel verified " + PanelTrust.isVerified() + " -> " + replies);
        // Here the panel has not been verified, so serviceSignIn answers with this error.
        assertEquals("[{\"ok\":false,\"error\":\"Could not open service sign-in. Please retry.\"}]", replies.toString());
        Intent stale = new Intent(app, ServiceSignInActivity.class).putExtra("twisted_add_service", "no-such-token");
        // An extra naming an unknown token makes the sign-in activity finish during create.
        assertTrue(Robolectric.buildActivity(ServiceSignInActivity.class, stale).create().get().isFinishing());

        // Behind the check: the form as attach builds it.
        replies.clear();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // The flow is built directly on a plain host activity, so its form can be driven without
        // passing the check above.
        ServiceSignIn.Flow flow = new ServiceSignIn.Flow(host, main, "svc-a", "Alpha TV", null, args -> replies.add(String.valueOf(args[0])));
        flow.show();
        // With both fields empty, the click only shows a prompt.
        flow.sign.performClick();
        assertEquals("Enter your username and password.", flow.error.getText().toString());
        flow.user.setText("alice");
        flow.pass.setText("pw-a");
        flow.sign.performClick();
        // Sign-in runs off the main thread, so the test polls until busy clears before reading the
        // form.
        AppRun.await(() -> !flow.busy);
        System.out.println("alice/pw-a -> service answered " + panel.answers + "; form shows \"" + flow.error.getText() + "\"");
        assertEquals("The answer from Alpha TV could not be verified.", flow.error.getText().toString());
        // Back reports a cancelled result to the callback and finishes the host activity.
        flow.back.performClick();
        assertEquals("[{\"ok\":true,\"cancelled\":true}]", replies.toString());
        assertTrue(host.isFinishing());
    }

    @Test
    public void serviceAccountsListAddRemoveSync() throws Exception {
        RNToolsManager tools = tools(null);
        assertEquals(0, call(tools, "{\"operation\":\"list\"}").getJSONArray("accounts").length());
        // Adds and the sync reach the service; its unsigned answers are refused and nothing changes.
        assertEquals("not_verified", call(tools, login("svc-a", "alice", "pw-a")).getString("error"));
        JSONObject sync = call(tools, "{\"operation\":\"sync\"}");
        // The sync is refused as well, so the stored state is retained and stays empty.
        assertEquals("retained", sync.getString("assigned_sync"));
        assertEquals(0, sync.getJSONArray("accounts").length());
        System.out.println("service answered " + panel.answers);
        // There is one answer for the login and one for the sync. The sync's answer claimed auth 1
        // and was still refused.
        assertEquals(2, panel.answers.size());
        assertTrue(panel.answers.get(1).contains("\"auth\":\"1\""));

        // Behind the check: two accounts stored as a signed sync stores them, then one removed.
        JSONObject two = AssignedServicePlan.apply(call(tools, "{\"operation\":\"list\"}"),
            assigned(item('1', "svc-a", "assigned", Long.MAX_VALUE), item('2', "svc-b", "assigned", Long.MAX_VALUE)),
            ServiceAccounts::decode, System.currentTimeMillis() / 1000).state;
        // The state is written under the owner key for the signed-in user, the same place a signed
        // sync would store it.
        ServiceAccounts.write(app, ServiceAccounts.owner(app), two);
        assertEquals(2, call(tools, "{\"operation\":\"list\"}").getJSONArray("accounts").length());
        // Removing by account_id drops the account from both the accounts list and settings.
        JSONObject left = call(tools, "{\"operation\":\"remove\",\"account_id\":\"" + hex('1') + "\"}");
        assertEquals(hex('2'), left.getJSONArray("accounts").getJSONObject(0).getString("account_id"));
        assertEquals(1, left.getJSONArray("accounts").length());
        assertFalse(left.getJSONObject("settings").has(hex('1')));
    }

    @Test
    public void accountLimitReservesASlotForServiceSessionsAndRefusesBeforeTheService() throws Exception {
        // With this session, two service accounts are allowed and a third is not.
        assertTrue(ServiceAccountLimit.allowed(app, 2));
        assertFalse(ServiceAccountLimit.allowed(app, 3));
        // With a session token of this other form, one slot is held back, so the limit drops to
        // one.
        app.getSharedPreferences("sourcehub_auth", 0).edit().putString("session_token", "xc2.%7B%7D").commit();
        assertTrue(ServiceAccountLimit.allowed(app, 1));
        assertFalse(ServiceAccountLimit.allowed(app, 2));
        app.getSharedPreferences("sourcehub_auth", 0).edit().putString("session_token", SESSION).commit();
        JSONObject full = new JSONObject().put("settings", new JSONObject()).put("accounts", new JSONArray()
            .put(new JSONObject().put("account_id", hex('1'))).put(new JSONObject().put("account_id", hex('2'))).put(new JSONObject().put("account_id", hex('3'))));
        // Three stored accounts already exceed the limit for this session.
        ServiceAccounts.write(app, ServiceAccounts.owner(app), full);
        assertEquals("account_limit", call(tools(null), login("svc-a", "alice", "pw-a")).getString("error"));
        // The limit is refused before any request, which is why the service received no answers.
        assertTrue(panel.answers.isEmpty());
    }

    @Test
    public void assignedServicesPlan() throws Exception {
        // now and every expires value are in seconds.
        long now = 1_000_000L;
        JSONObject own = new JSONObject().put("account_id", hex('9')).put("managed", false);
        JSONObject state = new JSONObject().put("accounts", new JSONArray().put(own))
            .put("settings", new JSONObject().put(hex('9'), new JSONObject().put("enabled", true).put("order", 0)));
        // Approved: the assignments replace the user's own accounts; unavailable ones are skipped.
        AssignedServicePlan.Result applied = AssignedServicePlan.apply(state,
            assigned(item('1', "svc-a", "assigned", now + 60), item('2', "svc-b", "unavailable", now + 60)), ServiceAccounts::decode, now);
        // The approved plan removes the user's own account and keeps only the one assigned,
        // available account, marked managed. The settings are rebuilt for it alone.
        assertEquals("applied", applied.status);
        assertEquals("[\"" + hex('9') + "\"]", applied.removed.toString());
        assertEquals(1, applied.state.getJSONArray("accounts").length());
        assertTrue(applied.state.getJSONArray("accounts").getJSONObject(0).getBoolean("managed"));
        assertEquals("{\"" + hex('1') + "\":{\"enabled\":true,\"order\":0}}", applied.state.getJSONObject("settings").toString());
        // apply returns a new state and leaves its input's accounts as they were.
        assertEquals(own.toString(), state.getJSONArray("accounts").getJSONObject(0).toString());
        // Denied: managed accounts go, the user's own stay. A retry keeps everything.
        applied.state.getJSONArray("accounts").put(own);
        AssignedServicePlan.Result denied = AssignedServicePlan.apply(applied.state,
            new JSONObject().put("user_info", new JSONObject().put("auth", "0")), ServiceAccounts::decode, now);
        assertEquals("denied", denied.status);
        assertEquals("[" + own + "]", denied.state.getJSONArray("accounts").toString());
        // A response flagged retry keeps the state as it is.
        assertEquals("retained", AssignedServicePlan.apply(state, assigned().put("retry", true), ServiceAccounts::decode, now).status);
        // Malformed: an expired session, a service assigned twice, a limit other than three.
        JSONObject[] bad = {assigned(item('1', "svc-a", "assigned", now)),
            assigned(item('1', "svc-a", "assigned", now + 60), item('2', "svc-a", "assigned", now + 60)), assigned()};
        // The third response differs only in its limit, which is set to 4.
        bad[2].getJSONObject("assigned_xc").put("limit", 4);
        // Each malformed response must throw JSONException rather than return a plan. In the
        // first, expires equal to now counts as already expired.
        for (JSONObject response : bad) {
            try { AssignedServicePlan.apply(state, response, ServiceAccounts::decode, now); fail(response.toString()); } catch (JSONException expected) {}
        }
    }

    @Test
    public void proofRefusesWhatIsNotSigned() throws Exception {
        // Port 9 is never contacted here, because verify only checks the body it is given.
        ServiceProof proof = new ServiceProof("http://127.0.0.1:9/panel");
        assertTrue(proof.url().matches("http://127\\.0\\.0\\.1:9/panel/api/services\\.php\\?nonce=[0-9a-f]{32}"));
        // The payload carries the proof's own nonce, so only the signature is wrong in the first
        // body.
        String payload = new JSONObject().put("ok", true).put("nonce", proof.url().substring(proof.url().indexOf('=') + 1)).toString();
        String[] bodies = {
            new JSONObject().put("payload", payload).put("signature", Base64.encodeToString(new byte[256], Base64.NO_WRAP)).toString(), "not json"};
        for (String body : bodies) {
            try { proof.verify(body); fail(body); } catch (Exception expected) {}
        }
    }

    /** RNToolsManager as the app's RNToolsPackage builds it, with current as the current activity. */
    private RNToolsManager tools(Activity current) {
        // Each call builds a fresh context, and onHostResume makes current the activity the module
        // sees.
        ReactApplicationContext context = new ReactApplicationContext(app);
        if (current != null) context.onHostResume(current);
        for (NativeModule module : new RNToolsPackage().createNativeModules(context)) if (module instanceof RNToolsManager) return (RNToolsManager) module;
        throw new AssertionError("no RNToolsManager");
    }

    /** serviceAccounts as JS calls it; waits for its one reply. */
    private static JSONObject call(RNToolsManager tools, String action) throws Exception {
        // The callback may run on another thread, so a queue hands the reply back. After 30 s poll
        // yields null, and new JSONObject("null") then throws.
        BlockingQueue<Object> replies = new LinkedBlockingQueue<>();
        tools.serviceAccounts(action, args -> replies.add(args[0]));
        Object reply = replies.poll(30, TimeUnit.SECONDS);
        System.out.println("serviceAccounts " + action + " -> " + reply);
        return new JSONObject(String.valueOf(reply));
    }

    private static String login(String service, String username, String password) throws Exception {
        return new JSONObject().put("operation", "login").put("service_id", service).put("username", username).put("password", password).toString();
    }

    /**
     * Builds a 64-character id from one repeated character, such as hex('1'). It is used for
     * account, assignment, service key and revision ids.
     */
    private static String hex(char c) { return String.valueOf(c).repeat(64); }

    /**
     * Builds an approved response with schema 1, limit 3 and a fixed revision, holding the given
     * items. Tests then alter the retry flag or limit to make the other cases.
     */
    private static JSONObject assigned(JSONObject... items) throws Exception {
        return new JSONObject().put("ok", true).put("retry", false).put("user_info", new JSONObject().put("auth", "1"))
            .put("assigned_xc", new JSONObject().put("schema", 1).put("limit", 3).put("managed_by", "panel")
                .put("sync_mode", "replace_assigned").put("revision", hex('f')).put("accounts", new JSONArray(items)));
    }

    /**
     * Each item carries its session as URL-encoded JSON behind an "xc2." prefix. Its expires is
     * the time that the expiry check compares with now.
     */
    private static JSONObject item(char id, String service, String status, long expires) throws Exception {
        String session = new JSONObject().put("version", 1).put("account_id", hex(id)).put("base", "http://127.0.0.1:9/xc")
            .put("username", "user").put("password", "pass").put("panel_token", "xc1.token").put("expires", expires).toString();
        return new JSONObject().put("assignment_id", hex(id)).put("service_id", service).put("name", service).put("status", status)
            .put("service_key", hex('c')).put("session", "xc2." + URLEncoder.encode(session, "UTF-8"));
    }
}
