package com.tv.hdobox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.react.ReactInstanceManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowViewRootImpl;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpExchange;

import panel.PanelServer;

/** The login screen from the launcher against the panel stand-in on 127.0.0.1 (accounts alice and bob). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land")
public class LoginTest {
    private PanelServer panel;

    @Before
    public void startPanel() throws Exception {
        panel = new PanelServer(0);
        panel.account("alice", "alice-pass");
        panel.account("bob", "b&b pass+1");
        System.setProperty("hdobox.panel", panel.base());
    }

    @After
    public void stopPanel() {
        System.clearProperty("hdobox.panel");
        panel.stop();
    }

    private static SourceHubLoginActivity launch() {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
            .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        return Robolectric.buildActivity(SourceHubLoginActivity.class, intent).setup().get();
    }

    private static <T extends View> T view(Activity a, String id) {
        return a.findViewById(a.getResources().getIdentifier(id, "id", a.getPackageName()));
    }

    private static View tagged(Activity a, String tag) {
        return a.findViewById(android.R.id.content).findViewWithTag(tag);
    }

    private List<HttpExchange> logins() {
        List<HttpExchange> out = new ArrayList<>();
        synchronized (panel.requests) {
            for (HttpExchange e : panel.requests) if (e.getRequestURI().getPath().equals("/player_api.php")) out.add(e);
        }
        return out;
    }

    private static void signIn(SourceHubLoginActivity a, String user, String pass) {
        ((EditText) view(a, "hax_username")).setText(user);
        ((EditText) view(a, "hax_password")).setText(pass);
        view(a, "hax_login").performClick();
    }

    @Test
    public void screenShowsPanelBranding() throws Exception {
        panel.heading = "Panel sign-in";
        panel.description = "Use the account your provider gave you";
        SourceHubLoginActivity a = launch();
        ImageView logo = view(a, "useLogo");
        View skin = ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        // The panel's logo is 240 px wide and its background 320 px; the bundled art is smaller.
        AppRun.await(() -> ((BitmapDrawable) logo.getDrawable()).getBitmap().getWidth() == 240
            && ((BitmapDrawable) skin.getBackground()).getBitmap().getWidth() == 320);
        assertEquals("Panel sign-in", ((TextView) tagged(a, "twisted-heading")).getText().toString());
        assertEquals("Use the account your provider gave you", ((TextView) tagged(a, "twisted-description")).getText().toString());
        assertEquals("", ((EditText) view(a, "hax_password")).getText().toString());
    }

    @Test
    public void overlayCaretStaysOnTheScrolledText() {
        // Below API 29 the caret is drawn on the field's overlay, whose canvas the field has already scrolled.
        SourceHubLoginActivity a = launch();
        ((ShadowViewRootImpl) Shadow.extract(a.getWindow().getDecorView().getViewRootImpl())).callWindowFocusChanged(true);
        EditText field = view(a, "hax_username");
        field.requestFocus();
        field.setText("a-name-far-longer-than-the-field-can-show-".repeat(40));
        field.setSelection(field.length());
        AppRun.idle(0);
        // As the field scrolls its cursor into view.
        field.bringPointIntoView(field.length());
        assertTrue(field.getScrollX() > 0);
        float[] caret = {-1};
        Rect clip = new Rect();
        new InputAccent.Caret(field).draw(new Canvas() {
            @Override public boolean clipRect(int l, int t, int r, int b) { clip.set(l, t, r, b); return true; }
            @Override public void drawRect(float l, float t, float r, float b, Paint p) { caret[0] = l; }
        });
        float x = field.getCompoundPaddingLeft() + field.getLayout().getPrimaryHorizontal(field.length());
        assertEquals(x, caret[0], 0.5f);
        assertTrue(clip.left <= x && x <= clip.right);
    }

    @Test
    public void emptyFieldAsksForBoth() {
        SourceHubLoginActivity a = launch();
        signIn(a, "alice", "");
        assertEquals("Enter username and password", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        signIn(a, "  ", "alice-pass");
        assertEquals("Enter username and password", ShadowToast.getTextOfLatestToast());
        assertTrue(view(a, "hax_login").isEnabled());
        assertTrue(logins().isEmpty());
    }

    @Test
    public void loginShowsBusyThenTheFailureOfItsPath() throws Exception {
        panel.failureLimit = 1;
        SourceHubLoginActivity a = launch();
        Button button = view(a, "hax_login");

        // A right password: the panel answers unsigned and the trust check refuses it.
        signIn(a, "alice", "alice-pass");
        assertFalse(button.isEnabled());
        assertEquals("Signing in\u2026", button.getText().toString());
        assertNotNull(tagged(a, "twisted-login-status"));
        AppRun.await(button::isEnabled);
        assertEquals(LoginMessages.verification(), ShadowToast.getTextOfLatestToast());
        assertNull(tagged(a, "twisted-login-status"));
        assertEquals(LoginMessages.verification(), ((TextView) tagged(a, "twisted-login-error")).getText().toString());
        assertFalse(PanelTrust.isVerified());

        // A wrong password counts against bob; the next attempt gets 429.
        signIn(a, "bob", "wrong");
        AppRun.await(button::isEnabled);
        signIn(a, "bob", "b&b pass+1");
        AppRun.await(button::isEnabled);
        assertEquals(LoginMessages.response(429), ShadowToast.getTextOfLatestToast());
        assertEquals(3, logins().size());

        // The panel is gone.
        panel.stop();
        signIn(a, "alice", "alice-pass");
        AppRun.await(button::isEnabled);
        assertEquals(LoginMessages.connection(), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void panelReceivesNonceAndDeviceHeaders() throws Exception {
        SourceHubLoginActivity a = launch();
        Button button = view(a, "hax_login");
        signIn(a, "bob", "b&b pass+1");
        AppRun.await(button::isEnabled);
        signIn(a, "bob", "b&b pass+1");
        AppRun.await(button::isEnabled);
        List<HttpExchange> sent = logins();
        assertEquals(2, sent.size());
        Map<String, String> first = PanelServer.query(sent.get(0));
        assertEquals("bob", first.get("username"));
        assertEquals("b&b pass+1", first.get("password"));
        assertTrue(first.get("nonce").matches("[0-9a-f]{32}"));
        assertNotEquals(first.get("nonce"), PanelServer.query(sent.get(1)).get("nonce"));
        for (HttpExchange e : sent) {
            assertEquals("GET", e.getRequestMethod());
            assertEquals(DeviceRegistration.id(a), e.getRequestHeaders().getFirst("X-Device-Id"));
            assertTrue(e.getRequestHeaders().getFirst("X-Device-Id").matches("[0-9a-f-]{36}"));
            assertEquals("application/json", e.getRequestHeaders().getFirst("Accept"));
        }
    }

    @Test
    public void savedCredentialsSignInOnNextStart() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("sourcehub_auth", Activity.MODE_PRIVATE).edit()
            .putString("username", "alice").putString("password", "alice-pass").commit();
        SourceHubLoginActivity a;
        // The panel records a request before answering it: holding its log's lock holds the answer back.
        synchronized (panel.requests) {
            a = launch();
            assertFalse(view(a, "hax_login").isEnabled());
            View busy = tagged(a, "twisted-session-busy");
            assertEquals("Restoring your session\u2026", ((TwistedLogin.BusyPane) busy).title.getText().toString());
        }
        Button button = view(a, "hax_login");
        AppRun.await(button::isEnabled);
        Map<String, String> sent = PanelServer.query(logins().get(0));
        assertEquals("alice", sent.get("username"));
        assertEquals("alice-pass", sent.get("password"));
        assertNull(tagged(a, "twisted-session-busy"));
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void handoffStartsMainWithoutCoverWhileUnverified() throws Exception {
        SourceHubLoginActivity login = launch();
        // Behind the trust check (the stand-in cannot sign): what LoginHandoff does with a valid login.
        login.completeLogin("alice", "alice-pass", true, true);
        assertTrue(login.isFinishing());
        assertEquals("alice", login.getSharedPreferences("sourcehub_auth", Activity.MODE_PRIVATE).getString("username", ""));
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The panel stays unverified, so showMain adds no cover and loginLoadingReady has nothing to remove.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        ViewGroup content = main.findViewById(android.R.id.content);
        ArrayList<View> cover = new ArrayList<>();
        content.findViewsWithText(cover, "Getting things\nready", View.FIND_VIEWS_WITH_TEXT);
        assertTrue(cover.isEmpty());
        ReactInstanceManager react = ((MainApplication) main.getApplication()).getReactNativeHost().getReactInstanceManager();
        react.createReactContext().onHostResume(main);
        ((RNToolsManager) react.nativeModules.get(0)).loginLoadingReady();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(main.isFinishing());
    }
}
