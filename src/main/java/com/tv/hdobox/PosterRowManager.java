/*
 * Exposes a native poster-row view to React Native. Each instance is a new PosterRowView, and each
 * prop (config, items, ratings, active state, preferred focus and next-focus ids) is forwarded to
 * the matching view setter. The "select" and "focus" commands both go to view.select with a
 * different focus flag, and one direct event type is registered for callbacks to JS. When React
 * drops an instance, the view's drop() runs before the base class cleanup.
 */
package com.tv.hdobox;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;

import java.util.HashMap;
import java.util.Map;

public final class PosterRowManager extends SimpleViewManager<PosterRowView> {
    /**
     * The JS side must use this exact name to create this view.
     */
    @Override public String getName() { return "TwistedPosterRow"; }

    @Override protected PosterRowView createViewInstance(ThemedReactContext reactContext) {
        return new PosterRowView(reactContext);
    }

    @ReactProp(name = "posterConfig") public void config(PosterRowView view, ReadableMap value) { view.config(value); }
    @ReactProp(name = "posterItems") public void items(PosterRowView view, ReadableArray value) { view.items(value); }
    @ReactProp(name = "posterRatings") public void ratings(PosterRowView view, ReadableArray value) { view.ratings(value); }
    @ReactProp(name = "posterActive") public void active(PosterRowView view, boolean value) { view.active(value); }
    @ReactProp(name = "hasTVPreferredFocus") public void preferred(PosterRowView view, boolean value) { view.preferredFocus(value); }
    /**
     * The next-focus props hand the view ids straight to Android's focus search, so D-pad moves
     * leaving the row go to those views.
     */
    @ReactProp(name = "nextFocusUp") public void up(PosterRowView view, int value) { view.setNextFocusUpId(value); }
    @ReactProp(name = "nextFocusDown") public void down(PosterRowView view, int value) { view.setNextFocusDownId(value); }
    @ReactProp(name = "nextFocusLeft") public void left(PosterRowView view, int value) { view.setNextFocusLeftId(value); }
    @ReactProp(name = "nextFocusRight") public void right(PosterRowView view, int value) { view.setNextFocusRightId(value); }

    @Override public Map<String, Integer> getCommandsMap() {
        Map<String, Integer> commands = new HashMap<>();
        commands.put("select", 1);
        commands.put("focus", 2);
        return commands;
    }

    @Override public void receiveCommand(PosterRowView view, int commandId, ReadableArray args) {
        // The index comes from the first argument map's "index" key. With no args, a null map or
        // no key, it falls back to 0, so focus with [{index:3}] calls select(3, true).
        int index = args != null && args.size() > 0 && args.getMap(0) != null && args.getMap(0).hasKey("index")
            ? args.getMap(0).getInt("index")
            : 0;
        // Command ids must match getCommandsMap. Command 1 selects without requesting focus, 2
        // selects and requests it, and any other id is ignored.
        if (commandId == 1) view.select(index, false);
        else if (commandId == 2) view.select(index, true);
    }

    @Override public Map<String, Object> getExportedCustomDirectEventTypeConstants() {
        Map<String, Object> events = new HashMap<>();
        Map<String, String> event = new HashMap<>();
        event.put("registrationName", "onPosterEvent");
        // Native code dispatches "topPosterEvent", and JS receives it through the onPosterEvent
        // prop.
        events.put("topPosterEvent", event);
        return events;
    }

    @Override public void onDropViewInstance(PosterRowView view) {
        view.drop();
        super.onDropViewInstance(view);
    }
}
