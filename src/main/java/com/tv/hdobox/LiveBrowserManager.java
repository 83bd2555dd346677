/*
 * Registers the two-column test browser as a React Native view named TwistedLiveBrowser, passes
 * its testConfig prop on to the view's configure, and maps the view's native events to JavaScript
 * handler props. managers() returns it together with two other view managers so a package can
 * register all three in one call.
 */
package com.tv.hdobox;

import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;
import com.facebook.react.uimanager.annotations.ReactProp;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class LiveBrowserManager extends SimpleViewManager<LiveBrowserView> {
    @Override public String getName() { return "TwistedLiveBrowser"; }

    @Override
    protected LiveBrowserView createViewInstance(ThemedReactContext reactContext) {
        return new LiveBrowserView(reactContext);
    }

    /**
     * The map must carry integer total and categories entries. A null map leaves the view's
     * current sizes in place.
     */
    @ReactProp(name = "testConfig")
    public void config(LiveBrowserView view, ReadableMap config) {
        if (config != null) view.configure(config.getInt("total"), config.getInt("categories"));
    }

    @Override
    public Map<String, Object> getExportedCustomDirectEventTypeConstants() {
        Map<String, Object> events = new HashMap<>();
        // Each name maps a native key such as topSettled, which the view passes to receiveEvent,
        // to the JavaScript prop onSettled.
        for (String name : new String[] { "Settled", "Exit" }) {
            Map<String, String> registration = new HashMap<>();
            registration.put("registrationName", "on" + name);
            events.put("top" + name, registration);
        }
        return events;
    }

    @Override
    public void onDropViewInstance(LiveBrowserView view) {
        // Disposing first marks the view dead and drops its queued callbacks, so no event or
        // layout pass runs after React releases it.
        view.dispose();
        super.onDropViewInstance(view);
    }

    public static List<ViewManager> managers() {
        return Arrays.<ViewManager>asList(
            new LiveBrowserManager(), new StyledLiveBrowserManager(), new PosterRowManager());
    }
}
