package com.tv.hdobox;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;

import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowViewRootImpl;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** MainActivity with the app's React packages built as the app builds them; keys go in through the window. */
public final class AppRun {
    public final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    final ReactInstanceManager react = ((MainApplication) activity.getApplication()).getReactNativeHost().getReactInstanceManager();
    public final ReactApplicationContext ctx = react.createReactContext();

    public AppRun() { ctx.onHostResume(activity); }

    @SuppressWarnings("unchecked") public <T extends NativeModule> T module(String name) {
        for (NativeModule m : react.nativeModules) if (m.getName().equals(name)) return (T) m;
        throw new AssertionError("no module " + name);
    }

    <V extends View> V view(String manager, int tag, ReadableMap props) {
        return this.<V>manager(manager).createView(tag, new ThemedReactContext(ctx, activity), props);
    }

    @SuppressWarnings("unchecked") <V extends View> ViewManager<V, ?> manager(String name) {
        for (ViewManager m : react.viewManagers) if (m.getName().equals(name)) return m;
        throw new AssertionError("no view manager " + name);
    }

    /** Shows the content with the window focused, as a TV shows the app. */
    void show(View content) {
        activity.setContentView(content);
        ((ShadowViewRootImpl) Shadow.extract(activity.getWindow().getDecorView().getViewRootImpl())).callWindowFocusChanged(true);
        idle(0);
    }

    /** A press and release as the window's input queue delivers it (focus moves when nothing takes the key). */
    void key(int code) {
        down(code);
        up(code);
    }

    void down(int code) { send(KeyEvent.ACTION_DOWN, code); }
    void up(int code) { send(KeyEvent.ACTION_UP, code); }

    private void send(int action, int code) {
        long now = SystemClock.uptimeMillis();
        activity.getWindow().getDecorView().getViewRootImpl().dispatchInputEvent(new KeyEvent(now, now, action, code, 0));
        idle(0);
    }

    /** Events a view sent to JS under this name. */
    List<ReadableMap> events(String name) {
        List<ReadableMap> out = new ArrayList<>();
        for (Object[] e : ctx.events) if (name.equals(e[1])) out.add((ReadableMap) e[2]);
        return out;
    }

    public static void idle(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    /** Runs the main looper until background work makes the condition hold; fails after about five seconds. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle(0);
        }
        assertTrue("timed out", done.getAsBoolean());
    }
}
