package com.tv.hdobox;

import static org.junit.Assert.assertEquals;

import android.view.KeyEvent;
import android.widget.TextView;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReadableMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** TwistedLiveBrowser from the app's package: test data, keys, onSettled/onExit. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp")
public class LiveBrowserTest {
    @Test
    public void browserSettlesOnCategoriesAndChannels() {
        AppRun app = new AppRun();
        LiveBrowserView browser = app.view("TwistedLiveBrowser", 21,
            JavaOnlyMap.of("testConfig", JavaOnlyMap.of("total", 10.0, "categories", 4.0)));
        app.show(browser);
        // Focus enters the categories, moves to category 1, crosses to its channels and walks back out.
        int[] keys = {KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_DOWN,
            KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_LEFT};
        List<String> focused = new ArrayList<>();
        for (int key : keys) {
            app.key(key);
            AppRun.idle(250);
            focused.add(String.valueOf(((TextView) browser.findFocus()).getText()));
        }
        assertEquals("00004   Test channel 00004", focused.get(3));
        assertEquals("Category 1", focused.get(8));
        List<String> seen = new ArrayList<>();
        for (Object[] e : app.ctx.events) {
            ReadableMap m = (ReadableMap) e[2];
            seen.add(e[1] + " " + m.getInt("category") + " " + m.getInt("channel") + " " + m.getInt("value"));
        }
        assertEquals(Arrays.asList("topSettled 0 0 0", "topSettled 1 0 0", "topSettled 1 0 1", "topSettled 1 3 1",
            "topSettled 1 3 2", "topSettled 1 0 1", "topExit 1 0 0", "topSettled 1 0 0", "topExit 1 0 1"), seen);
    }

    @Test
    public void categoriesTakeEveryNthChannelAndNoneBeyondTheTotal() {
        LiveBrowserView view = new LiveBrowserView(RuntimeEnvironment.getApplication());
        view.configure(3, 10);
        view.category = 3;
        assertEquals(1, view.count());
        assertEquals(2, view.channel(0));
        view.category = 5;
        assertEquals(0, view.count());
        assertEquals(0, view.adapters[1].getItemCount());
        view.configure(0, 900);
        assertEquals(1, view.total);
        assertEquals(500, view.categories);
    }
}
