/*
 * Drives the TwistedStyledLiveBrowser view inside MainActivity the way the JavaScript side would.
 * Properties go in through the view manager's updateProperties, commands through receiveCommand,
 * and keys through the activity's dispatchKeyEvent, and each helper idles through AppRun.idle(0)
 * afterwards. events() reads the events the view sent from ctx.events, flattens them into short
 * strings and empties the list, so each assertion sees only what happened since the previous call.
 * Every test starts with open, which fills the shared fields and delivers revision 1 of the
 * category model.
 */
package com.tv.hdobox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.ViewManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** TwistedStyledLiveBrowser as the app builds it: its manager from the app's packages, the view in MainActivity. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
public class StyledLiveBrowserTest {
    /**
     * Set only by open; every other helper reads these fields, so none of the helpers may run
     * before it.
     */
    ReactApplicationContext ctx;
    MainActivity activity;
    StyledLiveBrowserView view;
    ViewManager<StyledLiveBrowserView, ?> manager;

    /**
     * The view is created with liveActive and pageVisible already set before the model arrives.
     * This lets the first model raise the owner and window requests that
     * browseChannelsDrawerAndSearch and windowPaging expect as the first two events.
     */
    void open(JavaOnlyMap... categories) {
        AppRun app = new AppRun();
        ctx = app.ctx;
        activity = app.activity;
        manager = app.manager("TwistedStyledLiveBrowser");
        view = app.view("TwistedStyledLiveBrowser", 7, JavaOnlyMap.of("liveActive", true, "pageVisible", true));
        app.show(view);
        model(1, categories);
    }

    void model(int revision, JavaOnlyMap... categories) {
        // Numbers go in as doubles, the numeric type the bridge maps carry. A later model with no
        // categories empties the browser, which backClearsFilterThenQueryThenOpensDrawerThenLeaves
        // relies on.
        manager.updateProperties(view, JavaOnlyMap.of("liveModel", JavaOnlyMap.of("revision", (double) revision, "categories", JavaOnlyArray.of((Object[]) categories))));
        AppRun.idle(0);
    }

    static JavaOnlyMap category(String key, String name, String provider, int count, boolean more) {
        // providerKey repeats the provider name, and loading and error are always false. count and
        // more together set the rows: 34 with more set gives 35 rows in
        // resultsCountTheCategorysChannels, the extra row loading more.
        return JavaOnlyMap.of("key", key, "name", name, "provider", provider, "providerKey", provider,
            "count", (double) count, "more", more, "loading", false, "error", false);
    }

    void window(int revision, String key, int start, int end) {
        // Items run from start to end minus one. Each item is named with key plus its one-based
        // position, so index 0 of news is named "news 1".
        List<Object> items = new ArrayList<>();
        for (int i = start; i < end; i++) items.add(JavaOnlyMap.of("index", (double) i, "name", key + " " + (i + 1), "logo", "", "detail", "Show " + i));
        // A window whose revision differs from the model's is ignored: in windowPaging, revision 2
        // against model revision 1 binds nothing.
        manager.updateProperties(view, JavaOnlyMap.of("liveWindow",
            JavaOnlyMap.of("revision", (double) revision, "key", key, "start", (double) start, "items", JavaOnlyArray.of(items.toArray()))));
        AppRun.idle(0);
    }

    void key(int code) {
        // Each key is a complete press, down then up, and the idle that follows lets whatever the
        // press posts run before the caller asserts.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        AppRun.idle(0);
    }

    void command(int id, Object... args) {
        // A command with no arguments sends null instead of an empty array. In these tests 3 opens
        // the drawer, 5 gives focus to the categories chip and 6 focuses the drawer search, while
        // 11 and 13 both move focus to a channel index.
        manager.receiveCommand(view, id, args.length == 0 ? null : JavaOnlyArray.of(args));
        AppRun.idle(0);
    }

    View focused() { return activity.getWindow().getDecorView().findFocus(); }

    /** The focused channel (c) or drawer (d) row index, e.g. "c1". */
    String row() {
        View at = focused();
        // Anything that is not a Row, including no focus at all, comes back as its string form, so
        // a lost focus shows up in the failing assertion's message.
        return at instanceof StyledLiveBrowserView.Row ? (((StyledLiveBrowserView.Row) at).group ? "d" : "c") + ((StyledLiveBrowserView.Row) at).index : String.valueOf(at);
    }

    /** Events sent since the last call: "topX value" or "topLiveEvent action key index [query]". */
    List<String> events() {
        List<String> out = new ArrayList<>();
        for (Object[] event : ctx.events) {
            // event[1] is the event name and event[2] its payload. Payloads with an action field
            // are live events; the rest carry a single value.
            Map<String, Object> map = ((ReadableMap) event[2]).toHashMap();
            out.add(map.containsKey("action")
                ? event[1] + " " + map.get("action") + " " + map.get("key") + " " + number(map.get("index")) + (map.containsKey("query") ? " " + map.get("query") : "")
                : event[1] + " " + number(map.get("value")));
        }
        // Clearing here makes every call a fresh window: later assertions compare only the events
        // sent after it.
        ctx.events.clear();
        return out;
    }

    /**
     * Numbers arrive as doubles and are cut to int, so 36.0 prints as 36; a missing value prints
     * as an empty string.
     */
    static String number(Object value) { return value == null ? "" : String.valueOf(((Number) value).intValue()); }

    @Test
    public void browseChannelsDrawerAndSearch() {
        open(category("news", "News", "Acme", 40, false), category("sport", "Sport", "Acme", 5, false), category("films", "Films", "Other", 3, false));
        // Answers the window request that the model raised for news, starting at 0.
        window(1, "news", 0, 32);
        assertEquals(List.of("topLiveEvent owner  ", "topLiveEvent window news 0"), events());
        // The chip shows the current category name after a single left-pointing angle quote.
        assertEquals("\u2039 News", view.categories.getText().toString());

        command(5); // activateFirst: the categories chip takes focus
        assertSame(view.categories, focused());
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals("c1", row());
        AppRun.idle(300);
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        List<String> sent = events();
        // The list is printed before the checks, so a failing contains still shows every event in
        // the output.
        System.out.println(sent);
        assertTrue(sent.contains("topLiveEvent visible news 0"));
        assertTrue(sent.contains("topLiveEvent select news 1"));

        key(KeyEvent.KEYCODE_DPAD_LEFT); // opens the drawer on the shown category
        assertEquals("d0", row());
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        sent = events();
        System.out.println(sent);
        // Choosing the second drawer row opens, settles and closes the drawer, then asks for
        // sport's first window. The order of these four events is exact, while any later events
        // are left unchecked.
        assertEquals(List.of("topDrawer 1", "topSettled 0", "topDrawer 0", "topLiveEvent window sport 0"), sent.subList(0, 4));
        assertEquals(1, view.state.category);
        // Focus lands on the first channel of the newly chosen category.
        assertEquals("c0", row());

        key(KeyEvent.KEYCODE_DPAD_UP); // from the first channel to the chips, then left to search
        key(KeyEvent.KEYCODE_DPAD_LEFT);
        assertSame(view.search, focused());
        view.search.setText("sport 2");
        AppRun.idle(250);
        sent = events();
        System.out.println(sent);
        // After the 250 idle, the query goes out as channelQuery carrying the category key sport,
        // index 0 and the typed text, and the results panel shows.
        assertTrue(sent.contains("topLiveEvent channelQuery sport 0 sport 2"));
        assertEquals(View.VISIBLE, view.results.getVisibility());

        command(3); // open the drawer, then its search field
        command(6);
        assertSame(view.drawerSearch, focused());
        view.drawerSearch.setText("fil");
        AppRun.idle(150);
        // After the 150 idle, the drawer filter fil matches one category, films, so one step down
        // from the drawer search lands on drawer row 2.
        assertEquals(1, view.drawerIndex.matches);
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals("d2", row());
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        sent = events();
        System.out.println(sent);
        // Choosing from a filtered drawer clears both the drawer filter and the channel query left
        // over from the sport search, as the empty channelQuery text and the empty filterQuery
        // show.
        assertTrue(sent.contains("topLiveEvent clearSearch films 0"));
        assertTrue(sent.contains("topLiveEvent channelQuery sport 0 "));
        assertEquals(2, view.state.category);
        assertEquals("", view.filterQuery);

        key(KeyEvent.KEYCODE_BACK); // opens the drawer
        key(KeyEvent.KEYCODE_BACK); // closes it and leaves to the tab bar
        sent = events();
        System.out.println(sent);
        // The exact list shows that the first back only opens the drawer; the second closes it
        // before topExit.
        assertEquals(List.of("topDrawer 1", "topDrawer 0", "topExit 1"), sent);
    }

    @Test
    public void resultsCountTheCategorysChannels() {
        open(category("news", "News", "Acme", 34, true)); // 35 rows: the last loads more
        view.search.setText("news");
        AppRun.idle(250);
        // With more set, the text counts only the 34 real channels, not the row that loads more.
        assertEquals("Results for \u201cnews\u201d \u00b7 34 channels in News \u00b7 BACK clears", view.results.getContentDescription());
    }

    @Test
    public void farJumpKeepsFocus() {
        open(category("news", "News", "Acme", 200, false));
        window(1, "news", 0, 32);
        LinearLayout page = new LinearLayout(activity); // a tab above the browser, as in the app
        page.setOrientation(LinearLayout.VERTICAL);
        page.addView(new Button(activity));
        ((ViewGroup) view.getParent()).removeView(view);
        // The view moves under the button with height 0 and weight 1, so it fills the rest of the
        // page and a focusable tab sits above it during the jump.
        page.addView(view, new LinearLayout.LayoutParams(-1, 0, 1f));
        activity.setContentView(page);
        command(5);
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals("c1", row());
        command(13, JavaOnlyMap.of("key", "news", "index", 150.0)); // landChannel far below the bound rows
        // Focus reaches row 150 even though the only window delivered so far covers rows 0 to 31.
        assertEquals("c150", row());
        window(1, "news", 128, 160);
        // Drops what the jump sent, so the check below sees only the events from the select.
        events();
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(events().contains("topLiveEvent select news 150"));
    }

    @Test
    public void backClearsFilterThenQueryThenOpensDrawerThenLeaves() {
        open(category("news", "News", "Acme", 3, false), category("sport", "Sport", "Acme", 3, false));
        command(5);
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        // The drawer filter spo is set before the channel query, so both are pending when the
        // first back arrives.
        manager.updateProperties(view, JavaOnlyMap.of("liveFilter", "spo"));
        view.search.setText("news 1");
        AppRun.idle(250);
        events();
        key(KeyEvent.KEYCODE_BACK); // drawer closed: the channel query goes first
        assertEquals(List.of("topLiveEvent channelQuery news 0 "), events());
        assertEquals("c0", row());
        key(KeyEvent.KEYCODE_BACK); // then the drawer opens, its filter still set
        assertEquals(List.of("topDrawer 1"), events());
        key(KeyEvent.KEYCODE_BACK); // drawer open: the filter goes before the drawer
        assertEquals(List.of("topLiveEvent clearSearch news 0"), events());
        // Clearing the filter leaves the drawer open; only the next back closes it and exits.
        assertTrue(view.state.drawer);
        key(KeyEvent.KEYCODE_BACK);
        assertEquals(List.of("topDrawer 0", "topExit 1"), events());
        model(2); // no categories: back leaves at once
        events();
        key(KeyEvent.KEYCODE_BACK);
        assertEquals(List.of("topExit 1"), events());
    }

    @Test
    public void drawerFilterMovesTargetAndRestoresIt() {
        open(category("news", "News", "Acme", 3, false), category("sport", "Sport", "Acme", 3, false), category("films", "Films", "Other", 3, false));
        command(5);
        command(3);
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals("d2", row());
        manager.updateProperties(view, JavaOnlyMap.of("liveFilter", "new"));
        manager.updateProperties(view, JavaOnlyMap.of("liveFilter", "SPÓ")); // only the last within 120 ms counts
        AppRun.idle(150);
        // The accented capital input is stored lower case and without its accent.
        assertEquals("spo", view.filterQuery);
        assertEquals(1, view.drawerIndex.matches);
        assertEquals(1, view.state.drawerTarget); // films is filtered out: the first match
        // noMatches stays hidden while at least one category matches, and shows for zzz, which
        // matches none.
        assertEquals(View.GONE, view.noMatches.getVisibility());
        manager.updateProperties(view, JavaOnlyMap.of("liveFilter", "zzz"));
        AppRun.idle(150);
        assertEquals(View.VISIBLE, view.noMatches.getVisibility());
        manager.updateProperties(view, JavaOnlyMap.of("liveFilter", ""));
        AppRun.idle(150);
        assertEquals(2, view.state.drawerTarget); // back where filtering began
        assertEquals("d2", row());
    }

    @Test
    public void windowPaging() {
        open(category("news", "News", "Acme", 40, true));
        assertEquals(List.of("topLiveEvent owner  ", "topLiveEvent window news 0"), events()); // one request for all rows bound
        window(2, "news", 0, 32); // stale revision
        assertNull(view.real.get(0, 0));
        window(1, "news", 0, 32);
        assertEquals("news 1", view.real.get(0, 0).name);
        // Jumping to 36, past the 32 rows bound so far, sends both a page request and a window
        // request starting at 36.
        command(11, JavaOnlyMap.of("key", "news", "index", 36.0));
        assertEquals("c36", row());
        List<String> sent = events();
        assertTrue(sent.contains("topLiveEvent page news 36"));
        assertTrue(sent.contains("topLiveEvent window news 36"));
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals("c38", row());
        // Moving down within rows already requested sends neither request again; every event since
        // the jump is checked.
        for (String event : events()) assertTrue(event, !event.contains(" page ") && !event.contains(" window "));
        // The last rows, 32 to 39, arrive, so row 39 of the 40 is now bound.
        window(1, "news", 32, 40);
        assertNotNull(view.real.get(0, 39));
    }
}
