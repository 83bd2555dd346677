/*
 * Calls small RNToolsManager methods taken from AppRun's module list and checks the values their
 * callbacks hand back. The first test collects each callback's first argument into one list in
 * call order, so the single assertEquals at the end checks all seven answers and their order at
 * once. The second test writes LoginHandoff's static fields by reflection. It then checks that
 * loginLoadingReady removes the cover only while the cover's own activity is the host.
 */
package com.tv.hdobox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The small RNToolsManager calls, from the app's package. */
@RunWith(RobolectricTestRunner.class)
public class ToolsCallsTest {
    @Test
    public void smallCallsAnswerFromTheApp() throws Exception {
        AppRun app = new AppRun();
        RNToolsManager tools = app.module("RNToolsManager");
        List<Object> got = new ArrayList<>();
        // The app's own package answers the number asserted below, while an unknown package
        // answers an empty string.
        tools.getAppVersion(app.activity.getPackageName(), args -> got.add(args[0]));
        tools.getAppVersion("com.example.absent", args -> got.add(args[0]));
        tools.getStartupProgressColor(args -> got.add(args[0]));
        // Before any token is stored, the session answers an empty string; afterwards it answers
        // the stored token unchanged.
        tools.getSourceHubSession(args -> got.add(args[0]));
        String token = "dl1." + "0f".repeat(32);
        // commit writes synchronously, so the next getSourceHubSession call already sees the
        // token.
        app.activity.getSharedPreferences("sourcehub_auth", 0).edit().putString("session_token", token).commit();
        tools.getSourceHubSession(args -> got.add(args[0]));
        tools.getPanelBase(args -> got.add(args[0]));
        // The hdobox.panel system property replaces the default panel base. It is cleared in
        // finally so that later tests in the same JVM see the default again.
        System.setProperty("hdobox.panel", "http://127.0.0.1:8480/base");
        try {
            tools.getPanelBase(args -> got.add(args[0]));
        } finally {
            System.clearProperty("hdobox.panel");
        }
        assertEquals(Arrays.asList(40, "", "#FF7A00", "", token, "https://panel.example/base", "http://127.0.0.1:8480/base"), got);
    }

    /** Begins behind the trust check: the cover LoginHandoff.showMain puts over a verified MainActivity. */
    @Test
    public void loginLoadingReadyTakesTheCoverOffItsOwnActivityOnly() throws Exception {
        AppRun app = new AppRun();
        RNToolsManager tools = app.module("RNToolsManager");
        View cover = new FrameLayout(app.activity);
        app.activity.addContentView(cover, new ViewGroup.LayoutParams(-1, -1));
        // The background starts dark gray, so the black color checked at the end shows that the
        // handoff changed it.
        app.activity.getWindow().setBackgroundDrawable(new ColorDrawable(Color.DKGRAY));
        set("cover", cover);
        set("destination", new WeakReference<Activity>(app.activity));

        // Another activity is the host first, so loginLoadingReady must leave the cover attached.
        app.ctx.onHostResume(Robolectric.buildActivity(Activity.class).setup().get());
        tools.loginLoadingReady();
        nextFrame(app);
        assertNotNull(cover.getParent());

        // Once MainActivity is the host again, the cover is removed and the window background
        // becomes black.
        app.ctx.onHostResume(app.activity);
        tools.loginLoadingReady();
        nextFrame(app);
        assertNull(cover.getParent());
        assertEquals(Color.BLACK, ((ColorDrawable) app.activity.getWindow().getDecorView().getBackground()).getColor());
    }

    /** Robolectric draws no frame for an invalidate; a layout pass brings MainActivity's next frame. */
    static void nextFrame(AppRun app) {
        AppRun.idle(0);
        app.activity.getWindow().getDecorView().requestLayout();
        AppRun.idle(100);
    }

    /**
     * The fields are static, which is why null is passed as the target object.
     */
    static void set(String name, Object value) throws ReflectiveOperationException {
        Field field = LoginHandoff.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
