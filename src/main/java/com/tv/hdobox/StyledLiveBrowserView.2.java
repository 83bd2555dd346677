package com.tv.hdobox;

import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.events.RCTEventEmitter;

/**
 * Styled Live TV browser view. Category models, channel windows and guide windows arrive from
 * React; user actions are sent back as "topLiveEvent" events.
 */
public final class StyledLiveBrowserView extends FrameLayout {
    final LiveStyleState state = new LiveStyleState();
    final LiveChannelStore real = new LiveChannelStore();
    final LiveDrawerIndex drawerIndex = new LiveDrawerIndex();
    int realCategoryCount = 0;
    String filterQuery = "";
    Runnable filterTask;
    String publishedOwner = null;
    int identityEpoch = -1;
    int filterSaved = -1;
    int filterSavedOffset = 0;
    boolean realMode = true;
    boolean guideMode;
    final LiveModeGate mode = new LiveModeGate();
    boolean guideSeen = false;
    Runnable guideQueryTask;
    int guideResults = -1;
    long preSearchAt = 0L;
    boolean realActive = true;

    boolean pagePending = false;
    final Handler handler = new Handler(Looper.getMainLooper());

    final LinearLayout body;
    final ToolChip categories;
    final RecyclerView groups;
    final RecyclerView channels;
    final Footer footer;
    LiveGuideView guideView;
    SearchField drawerSearch;
    SearchField search;
    SearchField guideSearch;
    TextView noMatches;
    Refresh refresh;

    final Rows channelRows = new Rows(false);
    final Rows groupRows = new Rows(true);
    int[] starts = LiveDenseLayout.groupStarts(50);
    int pinnedGroup = -1;
    int shownPosition = -1;

    Typeface regular = Typeface.DEFAULT;
    Typeface bold = Typeface.DEFAULT_BOLD;
    int background = -16249581;
    int surface = -15656157;
    int text = -1118482;
    int muted = -5588282;
    int accent = -34304;
    int focus = -34304;
    int line = -11312788;
    int selected = -14273216;
    int onAccent = -16777216;
    int upTarget = 0;
    boolean dead = false;

    void need(int i) {
        if (!realActive) return;
        if (state.category < real.categories.length) {
            LiveChannelStore.Category c = real.categories[state.category];
            // Paging fires once the requested row is within the last 4 loaded rows, e.g. count 50
            // triggers at i >= 46. pagePending allows only one outstanding page request and is
            // cleared only when a new model arrives.
            if (c.more && !c.loading && !c.error && !pagePending && i >= c.count - 4) {
                pagePending = true;
                liveEvent("page", state.category, i);
            }
        }
        if (real.request(state.category, i)) liveEvent("window", state.category, i);
    }

    /**
     * First focus after reactivation; only taken when nothing is focused, focus is inside this view
     * or focus is on the up target.
     */
    public void activateFirst() {
        View focus = getRootView().findFocus();
        // Focus is taken only when nothing else outside this view holds it, apart from the up
        // target.
        if (dead || !hasWindowFocus() || !realActive || focus != null && !inside(focus) && focus.getId() != upTarget) return;
        state.cancel();
        showDrawer(false);
        enableBody(true);
        emit("topDrawer", 0);
        if (realMode && realCategoryCount == 0) {
            categories.requestFocus();
        } else if (realMode && categories.isFocusable()) {
            trace("entry-category");
            categories.requestFocus();
        } else {
            state.commit(0);
            state.target = 0;
            channelRows.notifyDataSetChanged();
            updateHeading();
            focusChannels();
        }
    }

    public void liveModel(ReadableMap map) {
        if (map == null) return;
        clearPress();
        // Validate before any mutation.
        ReadableArray groups = map.getArray("categories");
        ReadableArray inject = map.hasKey("virtual") ? map.getArray("virtual") : null;
        // All size checks run before any state changes. Up to 1000 categories are accepted, with
        // at most three more virtual entries than real ones. Any rejected payload leaves the view
        // untouched.
        if (groups == null || groups.size() > 1000 || inject != null && inject.size() > groups.size() + 3) return;
        LiveChannelStore.Category[] cats = parseCategories(groups, false);
        LiveChannelStore.Category[] virtuals = inject == null
            ? new LiveChannelStore.Category[0] : parseCategories(inject, true);
        if (!LiveChannelStore.validCategories(cats)) return;
        // Old keys are copied before real.model replaces the category array, so state.model can
        // carry the selection over to the new list by key rather than by index.
        String[] previousKeys = new String[real.categories.length];
        for (int i = 0; i < previousKeys.length; i++) previousKeys[i] = real.categories[i].key;
        View focus = getRootView().findFocus();
        boolean searchFocused = focus == search || focus == drawerSearch || focus == guideSearch;
        boolean appFocused = inside(focus);
        // Native focus is held only when focus is inside the view and not in a search field, so
        // typing in search is never interrupted by a model update.
        if (appFocused && !searchFocused) holdNativeFocus();

        // The focused row's offset below the list padding is saved before the data changes,
        // because after the notify calls the old row view may no longer exist.
        View oldRow = ((LinearLayoutManager) channels.getLayoutManager()).findViewByPosition(state.target);
        if (oldRow != null) state.saveScroll(state.category, state.target, oldRow.getTop() - channels.getPaddingTop());
        pagePending = false;
        mode.model();
        realMode = true; drawerSearch.setVisibility(VISIBLE);
        realCategoryCount = cats.length;
        real.model(map.getInt("revision"), cats, virtuals);
        String[] keys = new String[real.categories.length];
        int[] counts = new int[keys.length];
        for (int i = 0; i < keys.length; i++) {
            keys[i] = real.categories[i].key;
            // Each category counts at least one row, plus one when more pages exist, e.g. count 20
            // with more gives 21, and count 0 without more gives 1.
            counts[i] = Math.max(1, real.categories[i].count + (real.categories[i].more ? 1 : 0));
        }
        state.model(previousKeys, keys, counts);
        // A remapped selection may land on a "service" category. It is never kept as the current
        // one, and selection falls back to the first row.
        if (realCategoryCount > 0 && "service".equals(real.categories[state.category].kind)) {
            state.category = 0; state.target = 0;
        }
        drawerIndex.model(real.categories, realCategoryCount);
        starts = real.starts(); shownPosition = -1; pinnedGroup = -1;

        search.setVisibility(VISIBLE); refresh.setContentDescription("Refresh LIVE");
        measureRows(); channelRows.notifyDataSetChanged(); groupRows.notifyDataSetChanged();
        updateHeading(); updateDrawerChrome(); updateListStatus();
        trace("model"); postVisible();

        if (appFocused && !searchFocused) {
            if (state.drawer) {
                if (drawerIndex.adapter(state.drawerTarget) >= 0) focus(true, state.drawerTarget);
                else drawerSearch.requestFocus();
            } else if (guideMode) {
                if (guideView.getVisibility() == VISIBLE) guideView.requestFocus();
            } else if (keys.length > 0 && !"service".equals(real.categories[state.category].kind)) {
                focusChannels();
            } else {
                categories.requestFocus();
            }
        }
        publishOwner();
    }

    LiveChannelStore.Category[] parseCategories(ReadableArray array, boolean virtual) {
        LiveChannelStore.Category[] result = new LiveChannelStore.Category[array.size()];
        for (int i = 0; i < result.length; i++) {
            ReadableMap m = array.getMap(i);
            // Only virtual entries read a kind. A missing origin becomes "addon".
            String kind = virtual && m.hasKey("kind") ? m.getString("kind") : "";
            result[i] = new LiveChannelStore.Category(
                m.getString("key"), m.getString("name"), m.getString("provider"),
                m.getString("providerKey"), m.getInt("count"), m.getBoolean("more"),
                m.getBoolean("loading"), m.getBoolean("error"), kind,
                m.hasKey("origin") ? m.getString("origin") : "addon");
        }
        return result;
    }

    /**
     * A new identity epoch forgets the last published owner so the next publish is sent again.
     */
    public void ownerEpoch(int epoch) {
        if (identityEpoch != epoch) {
            identityEpoch = epoch;
            publishedOwner = null;
            if (realActive) publishOwner();
        }
    }

    void publishOwner() {
        // Publishing waits until the view is in real mode, active, focused and attached. A later
        // model or epoch change retries it.
        if (!realMode || !realActive || !hasWindowFocus() || !isAttachedToWindow()) return;
        String owner = LiveFavouriteOwner.read(getContext());
        // The same owner is sent only once per epoch.
        if (owner.equals(publishedOwner)) return;
        publishedOwner = owner;
        WritableMap e = Arguments.createMap(); e.putString("action", "owner"); e.putString("key", owner);
        ((ThemedReactContext) getContext()).getJSModule(RCTEventEmitter.class)
            .receiveEvent(getId(), "topLiveEvent", e);
    }

    /**
     * Debounced drawer filter over the already loaded category list.
     */
    public void filter(String query) {
        // value is never null, so the debounced task can compare it directly.
        String value = String.valueOf(query == null ? "" : query);
        // Only the last query within 120 ms is applied.
        if (filterTask != null) handler.removeCallbacks(filterTask);
        filterTask = () -> applyFilter(value, true);
        handler.postDelayed(filterTask, 120L);
    }

    void applyFilter(String query, boolean restore) {
        String value = LiveDrawerIndex.normal(query);
        if (value.equals(filterQuery)) return;
        // The drawer position is saved only on the step from an empty to a non-empty query. Later
        // keystrokes keep the position from before filtering began, and clearing restores it.
        if (filterQuery.isEmpty() && !value.isEmpty()) {
            filterSaved = state.drawerTarget;
            View at = ((LinearLayoutManager) groups.getLayoutManager()).findViewByPosition(adapter(filterSaved));
            filterSavedOffset = at == null ? 0 : at.getTop() - groups.getPaddingTop();
        }
        filterQuery = value;
        drawerIndex.filter(value);
        if (value.isEmpty()) drawerSearch.clear();
        footer.resize();
        shownPosition = -1; pinnedGroup = -1;
        groupRows.notifyDataSetChanged();
        noMatches.setVisibility(!value.isEmpty() && drawerIndex.matches == 0 ? VISIBLE : GONE);
        if (value.isEmpty() && filterSaved >= 0 && restore) {
            state.drawerTarget = filterSaved; filterSaved = -1;
            int at = adapter(state.drawerTarget);
            if (at >= 0) ((LinearLayoutManager) groups.getLayoutManager()).scrollToPositionWithOffset(at, filterSavedOffset);
            if (hasWindowFocus() && realActive) focus(true, state.drawerTarget);
        } else if (!value.isEmpty() && drawerIndex.adapter(state.drawerTarget) < 0) {
            state.drawerTarget = drawerIndex.first();
        }
        updateDrawerChrome();
    }

    /**
     * Moves focus to the drawer search field while the drawer is open.
     */
    public void focusSearch() {
        if (realMode && realActive && state.drawer && hasWindowFocus()) drawerSearch.requestFocus();
    }

    public void liveGuide(ReadableMap map) {
        if (dead || map == null) return;
        // A missing "on" key turns the guide off.
        boolean enable = map.hasKey("on") && map.getBoolean("on");
        if (!enable) {
            if (guideMode) exitGuide();
            return;
        }
        if (!map.hasKey("key")) return;
        String key = map.getString("key");
        if (key == null) return; // defensive: malformed native payload must never call a String method on null
        int epoch = map.hasKey("epoch") ? map.getInt("epoch") : 0;
        // A negative total is clamped to zero.
        int groups = map.hasKey("total") ? Math.max(0, map.getInt("total")) : 0;
        int row = map.hasKey("row") ? map.getInt("row") : 0;

        // The theme is copied on every enabled call, so colour or font changes made while the
        // guide is open take effect.
        guideView.theme.background = background; guideView.theme.surface = surface;
        guideView.theme.text = text; guideView.theme.muted = muted; guideView.theme.accent = neon(accent);
        guideView.theme.onAccent = onAccent; guideView.theme.selected = selected;
        guideView.theme.line = line; guideView.theme.focus = neon(focus);
        guideView.regular = regular; guideView.bold = bold;

        guideView.setStrip(map.hasKey("strip") ? map.getInt("strip") : 32.0F);
        boolean suspend = map.hasKey("suspended") && map.getBoolean("suspended");
        // enter is computed before guideMode is set, so it is true only on the call that switches
        // guide mode on.
        boolean enter = !guideMode;
        guideMode = true;
        // The prior key and epoch are read before openSession replaces them. Position is restored
        // only when the session really changed, so repeated calls for the same session keep the
        // current position.
        String prior = guideView.store.key(); int priorEpoch = guideView.store.epoch();
        guideView.openSession(key, epoch, groups, row,
            map.hasKey("category") ? map.getString("category") : "",
            map.hasKey("provider") ? map.getString("provider") : "",
            map.hasKey("providerOn") && map.getBoolean("providerOn"));
        String question = map.hasKey("query") ? map.getString("query") : "";
        guideResults = map.hasKey("results") ? map.getInt("results") : -1;
        guideView.searchScene(question == null ? "" : question, guideResults);
        guideSearch.invalidate();
        if (epoch != priorEpoch || !key.equals(prior)) {
            guideView.restore(map.hasKey("back") && map.getBoolean("back") ? preSearchAt : 0L,
                map.hasKey("tools") && map.getBoolean("tools") && guideSearch.getVisibility() != VISIBLE);
        }

        // On first entry the body is hidden even when suspended. A suspended entry never shows the
        // guide or takes focus.
        if (enter) {
            View focus = getRootView().findFocus();
            body.setVisibility(INVISIBLE); hideToolLabel(); trace("guide 1");
            if (suspend) { guideView.suspend(); return; }
            guideView.setVisibility(VISIBLE);
            if (LiveDenseLayout.focusAllowed(hasWindowFocus(), inside(focus),
                    focus == null || focus.getId() == upTarget)) guideView.requestFocus();
            return;
        }
        // Focus moves to the anchor before the guide is hidden, so focus does not stay in a view
        // that is GONE.
        if (suspend) {
            if (!guideView.suspended) {
                boolean held = guideView.hasFocus(); guideView.suspend();
                if (held) anchorFocus();
                guideView.setVisibility(GONE); trace("guide suspend");
            }
            return;
        }
        if (guideView.suspended) {
            guideView.setVisibility(VISIBLE); guideView.resume(); trace("guide resume");
            if (hasWindowFocus() && !state.drawer) guideView.requestFocus();
        }
    }

    /**
     * Leaves guide mode: hides the guide search, closes the drawer and session and shows the body
     * again, moving focus to the anchor if the guide held it.
     */
    void exitGuide() {
        if (guideSearch.getVisibility() == VISIBLE) { guideSearch.hideIme(); guideSearch.setVisibility(GONE); }
        if (guideQueryTask != null) handler.removeCallbacks(guideQueryTask);
        // held must be read before the guide and its search are hidden, since hidden views no
        // longer report focus.
        boolean held = guideView.hasFocus() || guideSearch.hasFocus(); guideMode = false;
        if (state.drawer) { state.cancel(); showDrawer(false); enableBody(true); emit("topDrawer", 0); }
        guideView.closeSession();
        if (held) anchorFocus();
        guideView.setVisibility(GONE); body.setVisibility(VISIBLE); trace("guide 0");
    }

    public void liveGuideWindow(ReadableMap map) {
        if (dead || !guideMode || map == null
                || !map.hasKey("rows") || !map.hasKey("key") || !map.hasKey("base")) return;
        ReadableArray batch = map.getArray("rows");
        if (batch == null || batch.size() > 40) return;
        long base;
        try { base = Long.parseLong(map.getString("base")); } catch (RuntimeException e) { return; }
        LiveGuideStore.Row[] rows = new LiveGuideStore.Row[batch.size()];
        for (int i = 0; i < rows.length; i++) {
            ReadableMap in = batch.getMap(i); ReadableArray listings = in.hasKey("list") ? in.getArray("list") : null;
            // Each channel keeps at most 64 listings, and a row without "list" gets empty arrays.
            int total = listings == null ? 0 : Math.min(64, listings.size());
            long[] starts = new long[total]; long[] ends = new long[total];
            String[] titles = new String[total]; String[] details = new String[total];
            for (int j = 0; j < total; j++) {
                ReadableMap p = listings.getMap(j);
                // Listing times are second offsets from base, converted to milliseconds in long
                // arithmetic, e.g. base 1000000 and s = 60 give 1060000.
                starts[j] = base + p.getInt("s") * 1000L; ends[j] = base + p.getInt("e") * 1000L;
                titles[j] = p.hasKey("t") ? p.getString("t") : "";
                details[j] = p.hasKey("d") ? p.getString("d") : "";
            }
            rows[i] = new LiveGuideStore.Row(in.getInt("index"), in.getInt("number"),
                in.getString("name"), in.hasKey("logo") ? in.getString("logo") : "",
                in.hasKey("num") ? in.getString("num") : "",
                in.hasKey("state") ? in.getString("state") : "none",
                new LiveGuideModel.Listing(starts, ends, titles, details),
                in.hasKey("playing") && in.getBoolean("playing"));
        }
        guideView.window(map.getString("key"), map.getInt("epoch"),
            map.hasKey("total") ? map.getInt("total") : -1, rows);
    }

    void guideActionFromView(int action, int value) {
        if (!guideMode || dead) return;
        // Actions 3 and 4 both open the drawer, and action 6 opens the search box without sending
        // an event.
        if (action == 3 || action == 4) { openDrawer(); return; }
        if (action == 6) { showGuideSearch(); return; }
        String kind = action == 1 ? "watch" : action == 5 ? "provider"
            : action == 6 ? "search" : action == 7 ? "list" : "";
        if (!kind.isEmpty()) guideEvent("guideAction", kind, value, 0, value);
    }

    void showGuideSearch() {
        if (!guideMode || dead || guideView.suspended) return;
        float scale = getResources().getDisplayMetrics().density;
        LayoutParams p = (LayoutParams) guideSearch.getLayoutParams();
        // Offsets are scaled from dp to pixels, e.g. the 231 dp top at density 2 is 462 px.
        p.leftMargin = guideView.getLeft() + Math.round(guideView.toolLeft(3) * scale);
        p.topMargin = guideView.getTop() + Math.round(231.0F * scale);
        p.width = dp(210); p.height = dp(28);
        guideSearch.setLayoutParams(p);
        // The return position is recorded only while the query is empty, so editing an existing
        // search keeps the position from before the first search.
        if (guideView.scene.query.isEmpty()) preSearchAt = guideView.state.at;
        // mute is set only around the programmatic text and cursor change.
        guideSearch.mute = true; guideSearch.setText(guideView.scene.query);
        guideSearch.setSelection(guideSearch.getText().length()); guideSearch.mute = false;
        guideSearch.setVisibility(VISIBLE); guideSearch.bringToFront(); trace("guide-search");
        guideSearch.showIme();
    }

    void closeGuideSearch() {
        guideSearch.hideIme();
        // A pending query is run at once rather than dropped, so text typed just before closing
        // still reaches React.
        if (guideQueryTask != null) { handler.removeCallbacks(guideQueryTask); guideQueryTask.run(); }
        guideSearch.setVisibility(GONE);
        if (!guideMode || dead) return;
        guideView.toolFocus(3);
        if (hasWindowFocus()) guideView.requestFocus();
    }

    void guideText(String text) {
        // Queries are trimmed, debounced by 250 ms and cut to 120 characters. A query equal to the
        // one already shown sends nothing.
        String q = text.trim();
        if (guideQueryTask != null) handler.removeCallbacks(guideQueryTask);
        guideQueryTask = new Runnable() {
            @Override public void run() {
                guideQueryTask = null;
                if (guideMode && !dead && !q.equals(guideView.scene.query)) {
                    guideEvent("guideQuery", q.length() > 120
                        ? q.substring(0, 120) : q, 0, 0, guideView.state.row);
                }
            }
        };
        handler.postDelayed(guideQueryTask, 250);
    }

    void guideReturn(int category) {
        // A category is reported only when it changed and is still in range.
        if (state.category != category && state.category >= 0 && state.category < real.categories.length) {
            guideEvent("guideCategory", real.categories[state.category].key, 0, 0, 0);
        }
        guideView.requestFocus();
    }

    void guideEvent(String action, String kind, int index, int count, int row) {
        // Guide events are dropped outside guide mode or when detached, since the event needs the
        // view id.
        if (dead || !guideMode || !isAttachedToWindow()) return;
        WritableMap e = Arguments.createMap(); e.putString("action", action);
        e.putString("key", guideView.store.key()); e.putInt("epoch", guideView.store.epoch());
        e.putString("kind", kind); e.putInt("index", index); e.putInt("count", count); e.putInt("row", row);
        ((ThemedReactContext) getContext()).getJSModule(RCTEventEmitter.class)
            .receiveEvent(getId(), "topLiveEvent", e);
    }

    public void liveWindow(ReadableMap map) {
        if (!realMode || map == null) return;
        ReadableArray items = map.getArray("items");
        if (items == null || items.size() > 32) return;
        LiveChannelStore.Channel[] rows = new LiveChannelStore.Channel[items.size()];
        for (int i = 0; i < rows.length; i++) {
            ReadableMap item = items.getMap(i);
            rows[i] = new LiveChannelStore.Channel(
                item.getInt("index"), item.getString("name"), item.getString("logo"),
                item.hasKey("detail") ? item.getString("detail") : "",
                item.hasKey("favourite") && item.getBoolean("favourite"),
                item.hasKey("unavailable") && item.getBoolean("unavailable"));
            if (item.hasKey("guideTitle") && item.hasKey("guideStart") && item.hasKey("guideEnd")) {
                // Guide data is set only when title, start and end are all present. Times arrive
                // in seconds and are stored in milliseconds.
                rows[i].guide = String.valueOf(item.getString("guideTitle"));
                rows[i].guideStart = item.getInt("guideStart") * 1000L;
                rows[i].guideEnd = item.getInt("guideEnd") * 1000L;
            }
            rows[i].playing = item.hasKey("playing") && item.getBoolean("playing");
            rows[i].guideNone = item.hasKey("guideNone") && item.getBoolean("guideNone");
            String grade = item.hasKey("quality") ? item.getString("quality") : "";
            // Only SD, HD, FHD and 4K are kept, and any other grade shows no badge.
            rows[i].quality = "SD".equals(grade) || "HD".equals(grade)
                || "FHD".equals(grade) || "4K".equals(grade) ? grade : "";
            // The clock tick is scheduled once, when the first channel with a guide title arrives.
            if (!rows[i].guide.isEmpty() && !guideSeen) { guideSeen = true; scheduleTick(); }
        }
        String key = map.getString("key");
        int start = map.getInt("start");
        // Only a window that the store accepts and that belongs to the shown category repaints the
        // list.
        if (real.window(map.getInt("revision"), key, start, rows)
                && state.category < real.categories.length && real.categories[state.category].key.equals(key)) {
            repaint(channels); postVisible();
        }
    }

}
