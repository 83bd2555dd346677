/*
 * Implements a Live TV browser for a React Native screen: a body with a toolbar and a channel
 * list, a categories drawer in a separate overlay, and a full-screen guide view shown over the
 * body. React pushes data in through the public methods: liveModel for categories, liveWindow for
 * channel pages, liveGuide and liveGuideWindow for the guide, and configure for bundled sample
 * content. That data lands in LiveChannelStore, LiveStyleState and LiveDrawerIndex, and rows read
 * it back when bound and drawn. User actions go back through RCTEventEmitter, mostly as
 * "topLiveEvent" maps with an action name, plus topDrawer, topSettled and topExit. Focus moves go
 * through focus(), which focuses a laid-out row at once or queues attempt() retries; many paths
 * bump attemptEpoch to cancel queued retries. All state is touched on the main thread only,
 * through the main-looper handler and view callbacks.
 */
package com.tv.hdobox;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.MetricAffectingSpan;
import android.text.style.ReplacementSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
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

import java.util.Locale;

/**
 * Styled Live TV browser view. Category models, channel windows and guide windows arrive from
 * React; user actions are sent back as "topLiveEvent" events.
 *
 * Most flags here are read by the focus retry loop. A stale attempt is dropped when generation or
 * attemptEpoch no longer match the values it was queued with.
 *
 * Live TV browser built from custom-drawn views: toolbar icons, footer key
 * hints, a position counter, a provider heading and the channel rows.
 */
public final class StyledLiveBrowserView extends FrameLayout {
    /**
     * Overlay holding the shade and the drawer. attachHost adds it under the activity's content
     * view, outside this view's own tree, so BACK is handled here as well: a first BACK press with
     * no repeat calls back(), and every BACK event is consumed so the framework never acts on it.
     * Any key down marks the user as having interacted.
     */
    final class Host extends FrameLayout {
        Host(Context context) { super(context); }
        @Override public boolean dispatchKeyEvent(KeyEvent event) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) interacted = true;
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) back();
                return true;
            }
            return super.dispatchKeyEvent(event);
        }
    }

    /**
     * Debounce, in milliseconds, before emitVisible reports the visible channel range; each
     * postVisible call restarts it.
     */
    private static final int MS_VISIBLE = 250;
    /**
     * Debounce, in milliseconds, between the last keystroke in the channel search and the
     * "channelQuery" event.
     */
    private static final int MS_RESULTS = 200;

    /**
     * Row heights in pixels. measureRows computes them from font metrics and density, and Row
     * constructors and Rows.onBindViewHolder read them; channel rows add one extra dp to
     * channelHeight.
     */
    int channelHeight;
    /**
     * Pending debounced channel-query runnable; each keystroke removes the old one before posting
     * a new one.
     */
    Runnable channelTask;
    int dividerHeight;
    /**
     * Pending debounced drawer-filter runnable, replaced on every call to filter().
     */
    Runnable filterTask;
    /**
     * View that held focus when the current focus attempt was queued; focusWatcher compares new
     * focus against it to decide whether to cancel.
     */
    View focusOwner;
    /**
     * Observer that focusWatcher was added to, kept so onDetachedFromWindow removes the listener
     * from that same observer.
     */
    ViewTreeObserver focusTree;
    int groupHeight;
    /**
     * True from the first enabling liveGuide payload until exitGuide; while set, the body is
     * hidden, BACK goes to the guide branch of back(), and guideEvent may send.
     */
    boolean guideMode;
    Runnable guideQueryTask;
    int headerHeight;
    int numberWidth;
    int providerBoxHeight;
    /**
     * Shared selection state: current category, channel target, drawer target, drawer-open flag
     * and playing channel. Nearly every method reads or writes it.
     */
    final LiveStyleState state = new LiveStyleState();
    /**
     * Category and channel-window store for real mode; its revision is stamped on outgoing events.
     */
    final LiveChannelStore real = new LiveChannelStore();
    /**
     * Maps drawer adapter positions to categories, headers and dividers in real mode, and holds
     * the filtered view of them; a negative adapter() result means the category is not shown.
     */
    final LiveDrawerIndex drawerIndex = new LiveDrawerIndex();
    /**
     * Count of non-virtual categories from the last model; focusService scans only indexes from
     * this count upward for service entries.
     */
    int realCategoryCount = 0;
    /**
     * Normalised drawer filter text, empty when no filter is applied.
     */
    String filterQuery = "";
    /**
     * Owner key last sent in an "owner" event; null makes the next publishOwner send again.
     */
    String publishedOwner = null;
    int identityEpoch = -1;
    /**
     * Drawer target and its row offset saved when a filter starts, so clearing the filter can
     * return there; -1 means nothing is saved.
     */
    int filterSaved = -1, filterSavedOffset = 0;
    /**
     * True for data from React, false for bundled sample content after configure(); most branches
     * in drawing, counting and events switch on it.
     */
    boolean realMode = true;
    final LiveModeGate mode = new LiveModeGate();
    String liveStatus = "";
    /**
     * Tracks OK presses on channel rows; longTask fires longPress after the system long-press
     * timeout.
     */
    final LivePress press = new LivePress();
    final Runnable longTask = this::longPress;
    /**
     * syncHost shows the overlay only while both drawerShown and pageVisible hold. guideSeen is
     * set once any channel carries a guide title, which turns on minute repaints.
     */
    boolean pageVisible = true, drawerShown = false, guideSeen = false;
    /**
     * Previous value of realActive, so liveActive logs and opens the trace window only on a real
     * change.
     */
    boolean wasActive = true;
    /**
     * Channel search text last sent to React; channelQueryCat is the category it was sent for, or
     * -1 when the query is empty.
     */
    String channelQuery = "";
    /**
     * Signature of the last "visible" event; emitVisible skips sending when nothing in it changed.
     */
    String lastVisible = "";
    int channelQueryCat = -1;
    /**
     * Window soft-input mode saved when a search field took focus, restored when it loses focus;
     * -1 means nothing is saved.
     */
    int savedSoftInput = -1;
    final Runnable visibleTask = this::emitVisible;
    /**
     * Gates trace logging: trace writes a log line only when allow() passes. open() is called on
     * activation and on selection.
     */
    final LiveTrace transition = new LiveTrace(40, 5000L);
    final Runnable tickTask = this::minuteTick;
    final TextPaint headingPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    final RectF headingRect = new RectF();
    final RectF logoRect = new RectF();
    /**
     * One-shot flags so "interaction" and "userInput" are each sent once per activation;
     * liveActive(false) resets both.
     */
    boolean toldInteraction = false, toldInput = false;
    /**
     * Match count from the guide payload; -1 hides the "found" label drawn in the guide search
     * box.
     */
    int guideResults = -1;
    /**
     * Guide position saved when the guide search opens with an empty query; liveGuide hands it to
     * guideView.restore when the payload asks to go back.
     */
    long preSearchAt = 0L;
    final Paint iconPaint = strokePaint();
    final Path iconPath = new Path();
    final RectF iconRect = new RectF();
    boolean realActive = true;
    /**
     * Set when need() sends a "page" request and cleared by the next model, so only one page
     * request is outstanding per category model.
     */
    boolean pagePending = false;
    final Handler handler = new Handler(Looper.getMainLooper());
    final Rows channelRows = new Rows(false);
    final Rows groupRows = new Rows(true);
    /**
     * First category index of each drawer group. Sample mode builds it from the category count,
     * real mode takes it from the store.
     */
    int[] starts = LiveDenseLayout.groupStarts(50);
    /**
     * Caches for the drawer chrome; -1 forces the pinned bar and counter to redraw on the next
     * update.
     */
    int pinnedGroup = -1;
    int shownPosition = -1;
    int shownTotal = -1;
    String providerName = "";
    String searchHint = "Search channels";
    boolean guideEnabled = false;
    boolean menuRetry = false;
    boolean typing = false;
    /**
     * Toolbar slot that currently holds focus, or -1.
     */
    int toolFocus = -1;
    Typeface regular = Typeface.DEFAULT;
    Typeface bold = Typeface.DEFAULT_BOLD;
    /**
     * Palette colours as ARGB ints; palette() replaces them and applyPalette pushes them to the
     * views.
     */
    int background = -16249581;
    int surface = -15656157;
    int text = -1118482;
    int muted = -5588282;
    int accent = -34304;
    int focus = -34304;
    int line = -11312788;
    int selected = -14273216;
    int onAccent = -16777216;
    /**
     * Paint for channel numbers with tabular figures, so every digit has the same width and the
     * number column stays aligned.
     */
    final TextPaint numbers = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Bumped by configure and dispose; attempt drops retries queued under an older generation.
     */
    int generation = 0;
    /**
     * upTarget is the view id of the tab above this browser; focus there counts as an allowed
     * starting point, and focusToTab moves to it.
     */
    int attemptEpoch = 0, upTarget = 0;
    /**
     * Collapses repeated layout requests into one posted pass and decides when a deferred pass
     * must resume.
     */
    final LiveLayoutGate layoutGate = new LiveLayoutGate();
    /**
     * dead is set by dispose and stops every callback. leaving is cleared by configure and blocks
     * back() while set.
     */
    boolean dead = false, layoutQueued = false, leaving = false;
    /**
     * interacted is set by any key down or touch, and enterFromTools only acts before it.
     * pendingFocus marks a queued focus attempt. nativeUp records whether focus reached the tab on
     * exit and is reported in emit. holdingFocus is true while anchorFocus runs.
     */
    boolean interacted = false, pendingFocus = false, nativeUp = false, holdingFocus = false;
    /**
     * Logs focus leaving the browser, then asks LiveDenseLayout.cancelFocus whether a queued focus
     * attempt should be abandoned because focus went somewhere else.
     */
    final ViewTreeObserver.OnGlobalFocusChangeListener focusWatcher = (oldFocus, newFocus) -> {
        if (newFocus != null && !inside(newFocus) && (oldFocus == null || inside(oldFocus)))
            trace("focus-out " + newFocus.getClass().getSimpleName() + (newFocus.getId() == upTarget ? " tab" : ""));
        if (LiveDenseLayout.cancelFocus(pendingFocus, inside(newFocus), newFocus == focusOwner)) {
            pendingFocus = false;
            // Bumping the epoch makes any queued attempt return at its next run.
            attemptEpoch++;
        }
    };
    /**
     * Coalesces alignment requests from scrolling into one posted alignGroups run.
     */
    boolean alignPosted = false;
    final RectF badgeRect = new RectF();
    final Path heartPath = new Path();
    final Paint heartPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    final LiveLogoCache logos;
    final LinearLayout body;
    LiveGuideView guideView;
    SearchField guideSearch;
    final TextView heading;
    final TextView subtitle;
    final LinearLayout tools;
    SearchField search;
    final GuideButton guide;
    final ToolChip categories;
    final ToolChip provider;
    Refresh refresh;
    TextView results;
    TextView toolLabel;
    final RecyclerView channels;
    TextView listStatus;
    Host host;
    final View shade;
    final LinearLayout drawer;
    final TextView drawerTitle;
    final LinearLayout drawerCounter;
    final PositionNumber drawerPosition;
    final TextView drawerTotal;
    SearchField drawerSearch;
    final ProviderBar pinnedBar;
    final RecyclerView groups;
    TextView noMatches;
    final Footer footer;

    /**
     * Builds the whole tree once. The body holds the title row, toolbar, results line and channel
     * list; the guide view, guide search and tool label are siblings over it; the Host overlay
     * holds the shade and drawer. The Host is not added to any parent here: attachHost places it
     * once the view is attached. The final calls set fonts, palette and the empty real model on
     * views created above.
     */
    public StyledLiveBrowserView(Context context) {
        super(context);
        logos = new LiveLogoCache(context);
        setFocusable(true);
        setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);
        setClipChildren(true);
        // Fonts load before measureRows so row heights use these metrics; on failure the default
        // typefaces keep serving.
        try {
            regular = Typeface.createFromAsset(context.getAssets(), "fonts/Inter.ttf");
            bold = Typeface.createFromAsset(context.getAssets(), "fonts/Inter_bold.ttf");
        } catch (Exception e) {
            // Missing fonts keep the default typefaces.
        }
        measureRows();
        body = new LinearLayout(context);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(dp(2f), 0, dp(2f), 0);
        addView(body, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        guideView = new LiveGuideView(context, new LiveGuideView.Owner() {
            @Override public void guideAction(int action, int value) {
                guideActionFromView(action, value);
            }

            @Override public Bitmap guideLogo(String url, Runnable ready) {
                // Guide logos share the channel logo cache; the ready callback lets the guide
                // redraw when a bitmap arrives.
                return logos == null ? null : logos.get(url, ready);
            }

            @Override public void guideVisible(int first, int last, int count) {
                guideEvent("guideVisible", "", first, last, count);
            }

            @Override public void guideWindow(int first, int last) {
                guideEvent("guideWindow", "", first, last, 0);
            }
        });
        guideView.setVisibility(View.GONE);
        addView(guideView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Guide search box, added as a sibling over the guide and placed by showGuideSearch over
        // the guide's own search slot.
        guideSearch = new SearchField(context, "Search channels", 14, this::guideText);
        guideSearch.setVisibility(View.GONE);
        addView(guideSearch, new FrameLayout.LayoutParams(dp(210f), dp(28f)));
        LinearLayout titleRow = new LinearLayout(context);
        titleRow.setOrientation(LinearLayout.HORIZONTAL);
        titleRow.setGravity(Gravity.CENTER_VERTICAL);
        heading = label("LIVE", 21f);
        heading.setTypeface(bold);
        titleRow.addView(heading, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        subtitle = label("", 11.5f);
        LinearLayout.LayoutParams subtitleParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f);
        subtitleParams.leftMargin = dp(10f);
        subtitle.setGravity(Gravity.CENTER_VERTICAL);
        titleRow.addView(subtitle, subtitleParams);
        body.addView(titleRow, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(30f)));
        tools = new LinearLayout(context);
        tools.setOrientation(LinearLayout.HORIZONTAL);
        tools.setGravity(Gravity.CENTER_VERTICAL);
        // Channel search: 16 is the corner radius, and channelText receives edits. While not
        // typing, its text and hint are hidden and only the icon shows.
        search = new SearchField(context, "Search channels", 16, this::channelText);
        SearchIcon icon = new SearchIcon();
        icon.setBounds(0, 0, dp(14f), dp(14f));
        search.setCompoundDrawables(icon, null, null, null);
        search.setCompoundDrawablePadding(0);
        search.setTextColor(muted);
        search.setGravity(Gravity.CENTER_VERTICAL);
        search.setPadding(dp(7f), 0, 0, 0);
        search.setHint("");
        search.setContentDescription("Search channels");
        search.setOnKeyListener((view, keyCode, event) -> searchKey(keyCode, event));
        search.setOnFocusChangeListener((view, hasFocus) -> toolFocused(LiveToolbar.SEARCH, hasFocus));
        tools.addView(search, new LinearLayout.LayoutParams(dp(28f), dp(28f)));
        guide = new GuideButton(context);
        tools.addView(guide, toolParams());
        categories = new ToolChip(context, false);
        categories.setText("\u2039 Categories");
        // A click while focus is outside the browser first pulls focus onto the button, because
        // openDrawer bails out when holdNativeFocus finds no focus inside.
        categories.setOnClickListener(view -> {
            if (!dead && realActive && hasWindowFocus() && !inside(getRootView().findFocus())) {
                view.requestFocus();
            }
            openDrawer();
        });
        // A long press on the categories button emits topExit with value 3.
        categories.setOnLongClickListener(view -> {
            emit("topExit", 3);
            return true;
        });
        categories.setOnFocusChangeListener((view, hasFocus) -> {
            styleButton();
            toolFocused(LiveToolbar.CATEGORY, hasFocus);
        });
        categories.setOnKeyListener((view, keyCode, event) -> toolKey(LiveToolbar.CATEGORY, keyCode, event));
        tools.addView(categories, toolParams());
        // Service chip: unfocusable and dimmed until setProviderName supplies a name.
        provider = new ToolChip(context, true);
        provider.setText("");
        provider.setFocusable(false);
        provider.setAlpha(0.45f);
        // Sends "provider" only in real, active mode with a known provider name.
        provider.setOnClickListener(view -> {
            if (realMode && realActive && !providerName.isEmpty()) {
                liveEvent("provider", state.category, 0);
            }
        });
        provider.setOnFocusChangeListener((view, hasFocus) -> {
            styleButton();
            toolFocused(LiveToolbar.PROVIDER, hasFocus);
        });
        provider.setOnKeyListener((view, keyCode, event) -> toolKey(LiveToolbar.PROVIDER, keyCode, event));
        tools.addView(provider, toolParams());
        refresh = new Refresh(context);
        tools.addView(refresh, toolParams());
        // Re-lay out the tool row only when its size actually changes.
        tools.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
                // Posted so the tool sizes change after the current layout pass rather than inside
                // it.
                handler.post(this::layoutTools);
            }
        });
        LinearLayout.LayoutParams toolsParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(28f));
        toolsParams.bottomMargin = dp(7f);
        body.addView(tools, toolsParams);
        results = label("", 9.5f);
        results.setVisibility(View.GONE);
        LinearLayout.LayoutParams resultsParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(12f));
        resultsParams.bottomMargin = dp(4f);
        body.addView(results, resultsParams);
        toolLabel = label("", 9.5f);
        toolLabel.setTypeface(bold);
        toolLabel.setVisibility(View.GONE);
        toolLabel.setPadding(dp(6f), dp(2f), dp(6f), dp(2f));
        toolLabel.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        addView(toolLabel, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setClipChildren(false);
        setClipToPadding(false);
        channels = list(context, channelRows);
        // Reports the visible range only once scrolling stops, not on every scrolled frame.
        channels.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override public void onScrollStateChanged(RecyclerView view, int newState) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    postVisible();
                }
            }
        });
        FrameLayout channelFrame = new FrameLayout(context);
        channelFrame.addView(channels, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        listStatus = label("", 12f);
        listStatus.setGravity(Gravity.CENTER);
        listStatus.setVisibility(View.GONE);
        // Status text sits over the top of the channel list; updateListStatus shows it only in
        // real mode with no categories.
        channelFrame.addView(listStatus, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(80f), Gravity.TOP));
        body.addView(channelFrame, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        host = new Host(context);
        host.setVisibility(View.GONE);
        shade = new View(context);
        // The shade takes touches meant for views behind it but never takes focus.
        shade.setBackgroundColor(0x80000000);
        // Clickable so touches on the dimmed area are consumed instead of reaching the body below.
        shade.setClickable(true);
        shade.setFocusable(false);
        host.addView(shade, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        drawer = new LinearLayout(context);
        drawer.setOrientation(LinearLayout.VERTICAL);
        drawer.setPadding(dp(12f), dp(12f), dp(12f), dp(8f));
        drawer.setElevation(0f);
        // Initial drawer width; onSizeChanged replaces it with a width derived from font scale and
        // view width.
        host.addView(drawer, new FrameLayout.LayoutParams(dp(280f), ViewGroup.LayoutParams.MATCH_PARENT, Gravity.TOP | Gravity.LEFT));
        LinearLayout drawerHeader = new LinearLayout(context);
        drawerHeader.setGravity(Gravity.CENTER_VERTICAL);
        drawerHeader.setBaselineAligned(false);
        drawerTitle = label("Categories", 19f);
        drawerTitle.setTypeface(bold);
        drawerTitle.setGravity(Gravity.CENTER_VERTICAL);
        drawerHeader.addView(drawerTitle, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
        drawerCounter = new LinearLayout(context);
        drawerCounter.setGravity(Gravity.CENTER_VERTICAL);
        drawerCounter.setBaselineAligned(false);
        drawerCounter.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        drawerCounter.setPadding(dp(7f), dp(3f), dp(7f), dp(3f));
        drawerPosition = new PositionNumber(context);
        drawerCounter.addView(drawerPosition, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        drawerTotal = label(" / 50", 10.5f);
        drawerTotal.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        drawerTotal.setTypeface(bold);
        drawerTotal.setGravity(Gravity.CENTER_VERTICAL);
        drawerTotal.setVisibility(View.GONE);
        drawerCounter.addView(drawerTotal, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        drawerHeader.addView(drawerCounter, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        drawer.addView(drawerHeader, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(34f)));
        drawerSearch = new SearchField(context, "Search categories", 15, this::filter);
        // Drawer search keys: OK or ENTER opens the keyboard; UP and LEFT are consumed so focus
        // cannot leave upward or left; DOWN moves to the first shown category, or stays when the
        // filter leaves none; RIGHT closes the drawer without committing. Only key downs are
        // handled; other keys go to the text field.
        drawerSearch.setOnKeyListener((view, keyCode, event) -> {
            if (event.getAction() != KeyEvent.ACTION_DOWN) {
                return false;
            }
            if (keyCode != KeyEvent.KEYCODE_DPAD_CENTER && keyCode != KeyEvent.KEYCODE_ENTER) {
                if (keyCode != KeyEvent.KEYCODE_DPAD_UP && keyCode != KeyEvent.KEYCODE_DPAD_LEFT) {
                    if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                        int first = drawerIndex.first();
                        if (first >= 0) {
                            focus(true, first);
                        }
                        return true;
                    }
                    if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                        closeDrawer(false);
                        return true;
                    }
                    return false;
                }
                return true;
            }
            drawerSearch.showIme();
            return true;
        });
        LinearLayout.LayoutParams searchParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(30f));
        searchParams.topMargin = dp(4f);
        searchParams.bottomMargin = dp(6f);
        drawer.addView(drawerSearch, searchParams);
        drawerSearch.setVisibility(View.GONE);
        // Pinned provider bar drawn over the top of the group list; realDrawerChrome hides it
        // while a real header row is still visible at the top.
        pinnedBar = new ProviderBar(context);
        groups = list(context, groupRows);
        FrameLayout groupFrame = new FrameLayout(context);
        groupFrame.addView(groups, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        groupFrame.addView(pinnedBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(28f), Gravity.TOP));
        pinnedBar.setVisibility(View.VISIBLE);
        noMatches = label("No matching categories", 12f);
        noMatches.setPadding(dp(10f), dp(12f), dp(10f), 0);
        noMatches.setVisibility(View.GONE);
        groupFrame.addView(noMatches, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(50f)));
        drawer.addView(groupFrame, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        footer = new Footer(context);
        drawer.addView(footer, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48f)));
        // Each scroll updates the pinned bar and counter, and queues a single alignment run.
        groups.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override public void onScrolled(RecyclerView view, int dx, int dy) {
                updateDrawerChrome();
                postAlign();
            }
        });
        // A full data change resets the bottom padding that alignGroups may have grown.
        groupRows.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override public void onChanged() {
                basePadding();
            }
        });
        updateDrawerChrome();
        fontLayout();
        // Starts in real mode with an empty model, so the list status shows until the first
        // liveModel arrives.
        enterReal();
        updateHeading();
        applyPalette();
    }

    /**
     * Logical category to adapter position. In real mode, drawerIndex returns a negative value for
     * a category hidden by the filter.
     */
    int adapter(int position) {
        return realMode ? drawerIndex.adapter(position) : LiveDenseLayout.adapterPosition(position);
    }

    /**
     * Whether an adapter position is a header row rather than a category row.
     */
    boolean header(int position) {
        return realMode ? drawerIndex.header(position) : LiveDenseLayout.header(position);
    }

    /**
     * Category index shown at an adapter position.
     */
    int categoryAt(int position) {
        return realMode ? drawerIndex.categoryAt(position) : LiveDenseLayout.category(position);
    }

    // Category name without a trailing " \u203a" marker.
    String rowLabel(int category) {
        String name = categoryName(category);
        return name.endsWith(" \u203a") ? name.substring(0, name.length() - 2) : name;
    }

    /**
     * Draws a 14dp stroked glyph starting at x and centred on centerY. "service" draws a dot with
     * two pairs of arcs, "favourites" a heart outline, and "all" a rounded screen with a stand
     * line. Any other role draws nothing. It shares iconPaint, iconPath and iconRect with
     * drawSwitch, so it must stay on the drawing thread.
     */
    void drawRoleIcon(Canvas canvas, String role, float x, float centerY, int color) {
        iconPaint.setColor(color);
        iconPaint.setStrokeWidth(dp(1.5f));
        iconPath.reset();
        float size = dp(14f);
        float half = size / 2f;
        float top = centerY - half;
        if ("service".equals(role)) {
            float cx = x + half;
            canvas.drawCircle(cx, centerY, dp(1.6f), iconPaint);
            for (int ring = 1; ring <= 2; ring++) {
                float radius = dp(3.2f) * ring;
                // Rings at 3.2dp and 6.4dp; each ring draws a right arc from -45° to 45° and a
                // left arc from 135° to 225°.
                iconRect.set(cx - radius, centerY - radius, cx + radius, radius + centerY);
                canvas.drawArc(iconRect, -45f, 90f, false, iconPaint);
                canvas.drawArc(iconRect, 135f, 90f, false, iconPaint);
            }
            return;
        }
        if ("favourites".equals(role)) {
            float cx = x + half;
            float bottom = 0.86f * size + top;
            iconPath.moveTo(cx, bottom);
            float side = 0.45f * size + top;
            float upper = 0.02f * size + top;
            // Two cubic curves from the bottom point up through each side to a dip at 28% of the
            // height form the heart outline.
            iconPath.cubicTo(x - 0.05f * size, side, x + 0.12f * size, upper, cx, top + 0.28f * size);
            iconPath.cubicTo(x + 0.88f * size, upper, x + size * 1.05f, side, cx, bottom);
            canvas.drawPath(iconPath, iconPaint);
            return;
        }
        if ("all".equals(role)) {
            iconRect.set(x, 0.14f * size + top, x + size, 0.74f * size + top);
            canvas.drawRoundRect(iconRect, dp(2f), dp(2f), iconPaint);
            float standY = top + 0.92f * size;
            canvas.drawLine(x + 0.32f * size, standY, size * 0.68f + x, standY, iconPaint);
        }
    }

    void drawSwitch(Canvas canvas, float cx, float cy, int color) {
        iconPaint.setColor(color);
        iconPaint.setStrokeWidth(dp(1.5f));
        float halfWidth = dp(7f);
        float gap = dp(3f);
        float left = cx - halfWidth;
        float upperY = cy - gap;
        float right = cx + halfWidth;
        canvas.drawLine(left, upperY, right, upperY, iconPaint);
        canvas.drawLine(right, upperY, right - dp(3f), upperY - dp(3f), iconPaint);
        float lowerY = cy + gap;
        canvas.drawLine(left, lowerY, right, lowerY, iconPaint);
        canvas.drawLine(left, lowerY, left + dp(3f), lowerY + dp(3f), iconPaint);
    }

    /**
     * Rounded caps and joins keep the thin stroked icons smooth at small sizes.
     */
    static Paint strokePaint() {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        return paint;
    }

    /**
     * In real mode an index outside the category array gives "Categories". Sample mode defers to
     * LiveDenseSamples for every index.
     */
    String categoryName(int category) {
        return realMode ? category >= 0 && category < real.categories.length ? real.categories[category].name : "Categories"
                : LiveDenseSamples.category(category);
    }

    /**
     * Deactivation cancels any press and queued focus attempts, resets the one-shot flags and
     * stops the minute tick. Activation clears store request state, resumes layout, republishes
     * the owner, repaints rows and reschedules the tick. It then clears lastVisible so the next
     * visible event is sent even if unchanged.
     */
    public void liveActive(boolean realActive) {
        this.realActive = realActive;
        if (!realActive) {
            clearPress();
            attemptEpoch++;
            pendingFocus = false;
            toldInteraction = false;
            toldInput = false;
            handler.removeCallbacks(tickTask);
            if (wasActive) {
                trace("inactive");
            }
        } else {
            if (!wasActive) {
                transition.open(SystemClock.uptimeMillis());
                trace("active");
            }
            // Cleared before the repaint below, whose row draws call need() for rows that are
            // still empty.
            real.clearRequests();
            resumeLayout();
            publishOwner();
            repaint(channels);
            scheduleTick();
            lastVisible = "";
            postVisible();
        }
        wasActive = realActive;
    }

    /**
     * With no groups the answer is group 0.
     */
    int groupIndex(int position) {
        return starts.length == 0 ? 0 : LiveDenseLayout.groupOf(position, starts);
    }

    /**
     * Sends only in real mode, while active or in guide mode, when not disposed and attached.
     * "key" is the category key, or "" for an out-of-range category. "start" is the index rounded
     * down to a multiple of LiveChannelStore.WINDOW: with a WINDOW of W, index 2W+3 gives 2W, and
     * a negative index gives 0.
     */
    void liveEvent(String action, int category, int index) {
        if (realMode && (realActive || guideMode) && !dead && isAttachedToWindow()) {
            WritableMap map = Arguments.createMap();
            map.putString("action", action);
            map.putInt("revision", real.revision);
            map.putString("key", category >= 0 && category < real.categories.length ? real.categories[category].key : "");
            map.putInt("index", index);
            // Start of the window page holding the index.
            map.putInt("start", Math.max(0, index) / LiveChannelStore.WINDOW * LiveChannelStore.WINDOW);
            // A selection opens a fresh trace window so the transition that follows gets logged.
            if ("select".equals(action)) {
                transition.open(SystemClock.uptimeMillis());
                trace("select");
            }
            ((ThemedReactContext) getContext()).getJSModule(RCTEventEmitter.class)
                    .receiveEvent(getId(), "topLiveEvent", map);
        }
    }

    /**
     * Called as rows bind and draw. It asks for the next page when row i is within four of the
     * loaded count and the category has more, is not loading or failed, and no page request is
     * pending. Example: count 100 gives a request at i=96 but not at i=95. Separately, it sends
     * "window" whenever the store reports that i's window still needs fetching.
     */
    void need(int i) {
        if (!realActive) return;
        // state.category can equal the array length when no categories exist, so it is
        // range-checked before indexing.
        if (state.category < real.categories.length) {
            LiveChannelStore.Category c = real.categories[state.category];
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
        // Refuses while disposed, unfocused or inactive, or while focus sits outside the browser
        // on anything but the tab above it.
        if (dead || !hasWindowFocus() || !realActive || focus != null && !inside(focus) && focus.getId() != upTarget) return;
        state.cancel();
        showDrawer(false);
        enableBody(true);
        emit("topDrawer", 0);
        // With no categories, the categories button is the only useful target. In real mode it is
        // preferred whenever focusable. Sample mode instead resets to the first channel and
        // focuses the list.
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

    /**
     * Replaces the category model. The payload is checked before any state changes: a missing
     * categories array, over 1000 categories, more virtual entries than categories plus three, or
     * a failing validCategories drops it. Then it saves the focused row's scroll, parks focus on
     * this view, installs the model, remaps selection by key, rebuilds the drawer index and group
     * starts, and rebinds both lists. Finally it returns focus to the drawer, guide, channels or
     * categories button.
     */
    public void liveModel(ReadableMap map) {
        if (map == null) return;
        clearPress();
        // Validate before any mutation.
        ReadableArray categoryArray = map.getArray("categories");
        ReadableArray virtualArray = map.hasKey("virtual") ? map.getArray("virtual") : null;
        // Example: with 10 categories, up to 13 virtual entries are accepted.
        if (categoryArray == null || categoryArray.size() > 1000 || virtualArray != null && virtualArray.size() > categoryArray.size() + 3) return;
        LiveChannelStore.Category[] cats = parseCategories(categoryArray, false);
        LiveChannelStore.Category[] virtuals = virtualArray == null
            ? new LiveChannelStore.Category[0] : parseCategories(virtualArray, true);
        if (!LiveChannelStore.validCategories(cats)) return;
        // Old keys let state.model carry the selection and saved scrolls over to the same keys in
        // the new order.
        String[] previousKeys = new String[real.categories.length];
        for (int i = 0; i < previousKeys.length; i++) previousKeys[i] = real.categories[i].key;
        View focus = getRootView().findFocus();
        boolean searchFocused = focus == search || focus == drawerSearch || focus == guideSearch;
        boolean appFocused = inside(focus);
        // Rebinding recycles the focused row, so focus is first parked on this view; a focused
        // search field is left alone so typing is not interrupted.
        if (appFocused && !searchFocused) holdNativeFocus();

        // Offset of the target row below the list padding, saved per category so returning to it
        // can restore the same scroll.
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
            // Each category counts one extra row for "load more" when more channels exist, and at
            // least one so an empty category still shows a status row. Example: count 0 without
            // more gives 1; count 40 with more gives 41.
            counts[i] = Math.max(1, real.categories[i].count + (real.categories[i].more ? 1 : 0));
        }
        state.model(previousKeys, keys, counts);
        // A service entry cannot stay the current category after a model change, so selection
        // falls back to the first category.
        if (realCategoryCount > 0 && "service".equals(real.categories[state.category].kind)) {
            state.category = 0; state.target = 0;
        }
        drawerIndex.model(real.categories, realCategoryCount);
        // The new starts invalidate the cached drawer counter and pinned group.
        starts = real.starts(); shownPosition = -1; pinnedGroup = -1;

        search.setVisibility(VISIBLE); refresh.setContentDescription("Refresh LIVE");
        // Rows are remeasured because the number column width depends on the channel total.
        measureRows(); channelRows.notifyDataSetChanged(); groupRows.notifyDataSetChanged();
        updateHeading(); updateDrawerChrome(); updateListStatus();
        trace("model"); postVisible();

        // Focus returns only if it was inside the browser and not in a search field. The drawer
        // takes priority, then the guide, then channels when the category is not a service entry,
        // else the categories button.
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

    /**
     * Reads each entry of a category array in order. "kind" is read only for virtual entries, and
     * "origin" defaults to "addon" when absent.
     */
    LiveChannelStore.Category[] parseCategories(ReadableArray array, boolean virtual) {
        LiveChannelStore.Category[] result = new LiveChannelStore.Category[array.size()];
        for (int i = 0; i < result.length; i++) {
            ReadableMap m = array.getMap(i);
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
        // Only a changed epoch resets; repeating the same epoch does nothing.
        if (identityEpoch != epoch) {
            identityEpoch = epoch;
            publishedOwner = null;
            if (realActive) publishOwner();
        }
    }

    void publishOwner() {
        // Sent only in real, active mode with window focus while attached; an owner equal to the
        // last one published is not resent.
        if (!realMode || !realActive || !hasWindowFocus() || !isAttachedToWindow()) return;
        String owner = LiveFavouriteOwner.read(getContext());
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
        // Null becomes an empty query; each call cancels the previous pending filter and waits
        // 120ms, so only the last text typed is applied.
        String value = query == null ? "" : query;
        if (filterTask != null) handler.removeCallbacks(filterTask);
        filterTask = () -> applyFilter(value, true);
        handler.postDelayed(filterTask, 120L);
    }

    /**
     * Applies a normalised filter; an unchanged value returns early. On the first non-empty filter
     * it saves the drawer target and its offset. Clearing with restore set returns to that saved
     * row and focuses it. A filter that hides the target moves it to the first match, which is
     * negative when nothing matches.
     */
    void applyFilter(String query, boolean restore) {
        String value = LiveDrawerIndex.normal(query);
        if (value.equals(filterQuery)) return;
        if (filterQuery.isEmpty() && !value.isEmpty()) {
            filterSaved = state.drawerTarget;
            View at = ((LinearLayoutManager) groups.getLayoutManager()).findViewByPosition(adapter(filterSaved));
            filterSavedOffset = at == null ? 0 : at.getTop() - groups.getPaddingTop();
        }
        filterQuery = value;
        drawerIndex.filter(value);
        // clear() is muted, so emptying the field does not call filter() again.
        if (value.isEmpty()) drawerSearch.clear();
        // The footer's BACK hint shows only while a filter is active, so its row count may change.
        footer.resize();
        shownPosition = -1; pinnedGroup = -1;
        groupRows.notifyDataSetChanged();
        noMatches.setVisibility(!value.isEmpty() && drawerIndex.matches == 0 ? VISIBLE : GONE);
        // A saved position is consumed once: filterSaved goes back to -1 right after use.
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

    /**
     * Turns the guide on or off from a React payload. Off exits guide mode if it was on. On
     * requires a non-null "key", copies the palette and fonts into the guide, and opens or
     * refreshes its session. It restores position only when the session key or epoch changed, and
     * shows, suspends or resumes the guide view with focus to match.
     */
    public void liveGuide(ReadableMap map) {
        if (dead || map == null) return;
        boolean enable = map.hasKey("on") && map.getBoolean("on");
        if (!enable) {
            if (guideMode) exitGuide();
            return;
        }
        if (!map.hasKey("key")) return;
        String key = map.getString("key");
        if (key == null) return; // defensive: malformed native payload must never call a String method on null
        int epoch = map.hasKey("epoch") ? map.getInt("epoch") : 0;
        int total = map.hasKey("total") ? Math.max(0, map.getInt("total")) : 0;
        int row = map.hasKey("row") ? map.getInt("row") : 0;

        // Accent and focus are brightened with neon so the guide matches the glow used elsewhere.
        guideView.theme.background = background; guideView.theme.surface = surface;
        guideView.theme.text = text; guideView.theme.muted = muted; guideView.theme.accent = neon(accent);
        guideView.theme.onAccent = onAccent; guideView.theme.selected = selected;
        guideView.theme.line = line; guideView.theme.focus = neon(focus);
        guideView.regular = regular; guideView.bold = bold;

        // Strip size defaults to 32 when the payload has none.
        guideView.setStrip(map.hasKey("strip") ? map.getInt("strip") : 32.0F);
        boolean suspend = map.hasKey("suspended") && map.getBoolean("suspended");
        boolean enter = !guideMode;
        guideMode = true;
        // Key and epoch are read before openSession replaces them, so restore runs only for a new
        // session.
        String prior = guideView.store.key(); int priorEpoch = guideView.store.epoch();
        guideView.openSession(key, epoch, total, row,
            map.hasKey("category") ? map.getString("category") : "",
            map.hasKey("provider") ? map.getString("provider") : "",
            map.hasKey("providerOn") && map.getBoolean("providerOn"));
        String query = map.hasKey("query") ? map.getString("query") : "";
        guideResults = map.hasKey("results") ? map.getInt("results") : -1;
        guideView.searchScene(query == null ? "" : query, guideResults);
        guideSearch.invalidate();
        if (epoch != priorEpoch || !key.equals(prior)) {
            // "back" asks to return to the position saved before the search opened; "tools" is
            // honoured only while the guide search box is hidden.
            guideView.restore(map.hasKey("back") && map.getBoolean("back") ? preSearchAt : 0L,
                map.hasKey("tools") && map.getBoolean("tools") && guideSearch.getVisibility() != VISIBLE);
        }

        if (enter) {
            View focus = getRootView().findFocus();
            // On entry the body is hidden. A suspended entry leaves the guide view hidden and
            // returns before any focus change.
            body.setVisibility(INVISIBLE); hideToolLabel(); trace("guide 1");
            if (suspend) { guideView.suspend(); return; }
            guideView.setVisibility(VISIBLE);
            // Takes focus only when focusAllowed accepts the current focus: inside the browser, on
            // nothing, or on the tab above.
            if (LiveDenseLayout.focusAllowed(hasWindowFocus(), inside(focus),
                    focus == null || focus.getId() == upTarget)) guideView.requestFocus();
            return;
        }
        if (suspend) {
            if (!guideView.suspended) {
                // Focus is parked on this view before the guide is hidden; otherwise hiding the
                // focused guide would let the framework move focus elsewhere.
                boolean held = guideView.hasFocus(); guideView.suspend();
                if (held) anchorFocus();
                guideView.setVisibility(GONE); trace("guide suspend");
            }
            return;
        }
        if (guideView.suspended) {
            guideView.setVisibility(VISIBLE); guideView.resume(); trace("guide resume");
            // On resume the guide takes focus unless the drawer is open over it.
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
        // held is computed before the guide is hidden, so parking focus happens only when the
        // guide or its search held it.
        boolean held = guideView.hasFocus() || guideSearch.hasFocus(); guideMode = false;
        // An open drawer is closed without committing, and listeners hear topDrawer 0.
        if (state.drawer) { state.cancel(); showDrawer(false); enableBody(true); emit("topDrawer", 0); }
        guideView.closeSession();
        // Parking focus before hiding the guide keeps focus inside the browser.
        if (held) anchorFocus();
        guideView.setVisibility(GONE); body.setVisibility(VISIBLE); trace("guide 0");
    }

    /**
     * Fills guide rows for the current session. The payload must have rows, key and base, and no
     * more rows than LiveGuideStore.WINDOW. base is a millisecond time sent as a string; a
     * non-numeric base drops the batch. Each row keeps at most 64 listings, whose "s" and "e" are
     * second offsets from base.
     */
    public void liveGuideWindow(ReadableMap map) {
        if (dead || !guideMode || map == null
                || !map.hasKey("rows") || !map.hasKey("key") || !map.hasKey("base")) return;
        ReadableArray batch = map.getArray("rows");
        if (batch == null || batch.size() > LiveGuideStore.WINDOW) return;
        long base;
        try { base = Long.parseLong(map.getString("base")); } catch (RuntimeException e) { return; }
        LiveGuideStore.Row[] rows = new LiveGuideStore.Row[batch.size()];
        for (int i = 0; i < rows.length; i++) {
            ReadableMap in = batch.getMap(i); ReadableArray listings = in.hasKey("list") ? in.getArray("list") : null;
            int total = listings == null ? 0 : Math.min(64, listings.size());
            long[] starts = new long[total]; long[] ends = new long[total];
            String[] titles = new String[total]; String[] details = new String[total];
            for (int j = 0; j < total; j++) {
                ReadableMap p = listings.getMap(j);
                // Example: base 1,000,000 and s = 60 give a start of 1,060,000 ms.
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
        // A missing total is passed as -1.
        guideView.window(map.getString("key"), map.getInt("epoch"),
            map.hasKey("total") ? map.getInt("total") : -1, rows);
    }

    /**
     * Categories actions open the drawer and the search action opens the search box, both without
     * an event. WATCH, PROVIDER and LIST map to kinds sent as "guideAction" with the value as both
     * index and row. Any other action is dropped.
     */
    void guideActionFromView(int action, int value) {
        if (!guideMode || dead) return;
        // Actions CATEGORIES and CAT both open the drawer, and SEARCH opens the search box without
        // sending an event.
        if (action == LiveGuideModel.CATEGORIES || action == LiveGuideModel.CAT) { openDrawer(); return; }
        if (action == LiveGuideModel.SEARCH) { showGuideSearch(); return; }
        String kind = action == LiveGuideModel.WATCH ? "watch" : action == LiveGuideModel.PROVIDER ? "provider"
            : action == LiveGuideModel.SEARCH ? "search" : action == LiveGuideModel.LIST ? "list" : "";
        if (!kind.isEmpty()) guideEvent("guideAction", kind, value, 0, value);
    }

    /**
     * Places the guide search box over the guide's search slot, seeds it with the current query,
     * and opens the keyboard. It does nothing while the guide is suspended.
     */
    void showGuideSearch() {
        if (!guideMode || dead || guideView.suspended) return;
        float scale = getResources().getDisplayMetrics().density;
        LayoutParams p = (LayoutParams) guideSearch.getLayoutParams();
        // Offsets are scaled from dp to pixels, e.g. the BAR_TOP of 231 dp at density 2 is 462 px.
        p.leftMargin = guideView.getLeft() + Math.round(guideView.toolLeft(LiveGuideModel.BAR_SEARCH) * scale);
        p.topMargin = guideView.getTop() + Math.round(LiveGuideModel.BAR_TOP * scale);
        p.width = dp(210); p.height = dp(28);
        guideSearch.setLayoutParams(p);
        // The position is saved only when a fresh search starts, so leaving returns to where
        // browsing stopped.
        if (guideView.scene.query.isEmpty()) preSearchAt = guideView.state.at;
        // mute stops setText from firing guideText and sending the same query back.
        guideSearch.mute = true; guideSearch.setText(guideView.scene.query);
        guideSearch.setSelection(guideSearch.getText().length()); guideSearch.mute = false;
        guideSearch.setVisibility(VISIBLE); guideSearch.bringToFront(); trace("guide-search");
        guideSearch.showIme();
    }

    /**
     * A pending query is run at once rather than dropped, so the last text typed still reaches
     * React before the box hides.
     */
    void closeGuideSearch() {
        guideSearch.hideIme();
        if (guideQueryTask != null) { handler.removeCallbacks(guideQueryTask); guideQueryTask.run(); }
        guideSearch.setVisibility(GONE);
        // After hiding, focus goes back to the guide's search slot unless guide mode ended
        // meanwhile.
        if (!guideMode || dead) return;
        guideView.toolFocus(LiveGuideModel.BAR_SEARCH);
        if (hasWindowFocus()) guideView.requestFocus();
    }

    /**
     * Debounces guide search text by 250ms. The runnable clears guideQueryTask first, so a later
     * flush in closeGuideSearch does not run it twice. It sends only a text that differs from the
     * guide's current query, trimmed and cut to 120 characters.
     */
    void guideText(String text) {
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

    /**
     * After the drawer closes in guide mode, a changed category is announced with its key before
     * focus returns to the guide.
     */
    void guideReturn(int category) {
        if (state.category != category && state.category >= 0 && state.category < real.categories.length) {
            guideEvent("guideCategory", real.categories[state.category].key, 0, 0, 0);
        }
        guideView.requestFocus();
    }

    /**
     * Every guide event carries the session key and epoch so the receiver can match it to the
     * session it belongs to; nothing is sent outside guide mode or while detached.
     */
    void guideEvent(String action, String kind, int index, int count, int row) {
        if (dead || !guideMode || !isAttachedToWindow()) return;
        WritableMap e = Arguments.createMap(); e.putString("action", action);
        e.putString("key", guideView.store.key()); e.putInt("epoch", guideView.store.epoch());
        e.putString("kind", kind); e.putInt("index", index); e.putInt("count", count); e.putInt("row", row);
        ((ThemedReactContext) getContext()).getJSModule(RCTEventEmitter.class)
            .receiveEvent(getId(), "topLiveEvent", e);
    }

    /**
     * Stores one window of channel rows. More items than LiveChannelStore.WINDOW drops the batch.
     * Guide start and end arrive in seconds and become milliseconds. Quality is kept only when it
     * is SD, HD, FHD or 4K, otherwise empty. Rows repaint only when the store accepts the window
     * and it belongs to the current category.
     */
    public void liveWindow(ReadableMap map) {
        if (!realMode || map == null) return;
        ReadableArray items = map.getArray("items");
        if (items == null || items.size() > LiveChannelStore.WINDOW) return;
        LiveChannelStore.Channel[] rows = new LiveChannelStore.Channel[items.size()];
        for (int i = 0; i < rows.length; i++) {
            ReadableMap item = items.getMap(i);
            rows[i] = new LiveChannelStore.Channel(
                item.getInt("index"), item.getString("name"), item.getString("logo"),
                item.hasKey("detail") ? item.getString("detail") : "",
                item.hasKey("favourite") && item.getBoolean("favourite"),
                item.hasKey("unavailable") && item.getBoolean("unavailable"));
            if (item.hasKey("guideTitle") && item.hasKey("guideStart") && item.hasKey("guideEnd")) {
                rows[i].guide = String.valueOf(item.getString("guideTitle"));
                // Example: guideStart 1,700,000 seconds becomes 1,700,000,000 ms.
                rows[i].guideStart = item.getInt("guideStart") * 1000L;
                rows[i].guideEnd = item.getInt("guideEnd") * 1000L;
            }
            rows[i].playing = item.hasKey("playing") && item.getBoolean("playing");
            rows[i].guideNone = item.hasKey("guideNone") && item.getBoolean("guideNone");
            String grade = item.hasKey("quality") ? item.getString("quality") : "";
            rows[i].quality = "SD".equals(grade) || "HD".equals(grade)
                || "FHD".equals(grade) || "4K".equals(grade) ? grade : "";
            // The first row carrying a guide title starts the minute tick that keeps time-left
            // text current.
            if (!rows[i].guide.isEmpty() && !guideSeen) { guideSeen = true; scheduleTick(); }
        }
        String key = map.getString("key");
        int start = map.getInt("start");
        if (real.window(map.getInt("revision"), key, start, rows)
                && state.category < real.categories.length && real.categories[state.category].key.equals(key)) {
            repaint(channels); postVisible();
        }
    }

  /**
   * Rounds to whole pixels: 1.5dp is 3px at density 2 and 2px at density 1.5.
   */
  int dp(float value) {
    return Math.round(value * getResources().getDisplayMetrics().density);
  }

  /**
   * Not rounded; scaledDensity includes the user's font scale.
   */
  float sp(float value) {
    return value * getResources().getDisplayMetrics().scaledDensity;
  }

  /**
   * Single-line, ellipsised, unfocusable text with the current font and text colour, without extra
   * font padding.
   */
  TextView label(String value, float size) {
    TextView view = new TextView(getContext());
    view.setText(value);
    view.setTextSize(size);
    view.setTypeface(regular);
    view.setSingleLine(true);
    view.setEllipsize(TextUtils.TruncateAt.END);
    view.setTextColor(text);
    view.setFocusable(false);
    view.setIncludeFontPadding(false);
    return view;
  }

  /**
   * Both lists use EdgeLayout and skip item animations, and they fade 28dp at their edges. Fixed
   * size lets content changes skip relayout of the list itself.
   */
  RecyclerView list(Context context, Rows adapter) {
    // The group list never fades at its top edge.
    RecyclerView list =
        adapter.group
            ? new RecyclerView(context) {
              @Override
              protected float getTopFadingEdgeStrength() {
                return 0f;
              }
            }
            : new RecyclerView(context);
    list.setLayoutManager(new EdgeLayout(context, adapter.group));
    list.setAdapter(adapter);
    list.setHasFixedSize(true);
    list.setItemAnimator(null);
    list.setOverScrollMode(OVER_SCROLL_NEVER);
    list.setItemViewCacheSize(4);
    list.setClipToPadding(false);
    list.setPadding(dp(2f), 0, dp(2f), dp(2f));
    list.setVerticalFadingEdgeEnabled(true);
    list.setFadingEdgeLength(dp(28f));
    return list;
  }

  /**
   * Derives every row height and the number column width from the current fonts, density and font
   * scale. The heights apply to rows built or bound afterwards.
   */
  void measureRows() {
    TextPaint paint = new TextPaint();
    paint.setTypeface(bold);
    paint.setTextSize(sp(12.5f));
    Paint.FontMetrics boldMetrics = paint.getFontMetrics();
    float groupContent = boldMetrics.bottom - boldMetrics.top;
    paint.setTypeface(regular);
    paint.setTextSize(sp(10.5f));
    Paint.FontMetrics normalMetrics = paint.getFontMetrics();
    float density = getResources().getDisplayMetrics().density;
    channelHeight =
        LiveDenseLayout.channelHeight(
            boldMetrics.descent - boldMetrics.ascent,
            normalMetrics.descent - normalMetrics.ascent,
            density);
    groupHeight = LiveDenseLayout.groupHeight(groupContent, density);
    numbers.setTypeface(regular);
    numbers.setTextSize(sp(11f));
    numbers.setFontFeatureSettings("tnum");
    // The digit mask has LiveDenseLayout.digits(state.total + 100) zeros, so the column has room
    // to spare as the total grows.
    char[] digits = new char[LiveDenseLayout.digits(state.total + 100)];
    java.util.Arrays.fill(digits, '0');
    String mask = new String(digits);
    // Widest rendering of any digit repeated across the column.
    float width = 0f;
    // Example: with mask "000", it measures "000" through "999" and keeps the widest.
    for (char digit = '0'; digit <= '9'; digit++) {
      width = Math.max(width, numbers.measureText(mask.replace('0', digit)));
    }
    numberWidth = LiveDenseLayout.numberColumn(width, density);
    paint.setTypeface(bold);
    paint.setTextSize(sp(LiveProviderHeading.NAME_SP));
    Paint.FontMetrics headingMetrics = paint.getFontMetrics();
    headerHeight = LiveProviderHeading.rowHeight(headingMetrics.bottom - headingMetrics.top, density);
    providerBoxHeight =
        LiveProviderHeading.boxHeight(headingMetrics.bottom - headingMetrics.top, density);
    dividerHeight = dp(9f);
  }

  @Override
  protected void onConfigurationChanged(Configuration newConfig) {
    // Saves each list's first visible row and its offset, remeasures and rebinds for the new
    // configuration, and scrolls back to the same place. If a non-header row had focus, a posted
    // task refocuses the current target once focus is still on that row or on its list.
    View focused = findFocus();
    RecyclerView[] lists = {channels, groups};
    int[] positions = new int[2];
    int[] tops = new int[2];
    for (int i = 0; i < 2; i++) {
      LinearLayoutManager manager = (LinearLayoutManager) lists[i].getLayoutManager();
      positions[i] = manager.findFirstVisibleItemPosition();
      View first = manager.findViewByPosition(positions[i]);
      tops[i] = first == null ? 0 : first.getTop() - lists[i].getPaddingTop();
    }
    super.onConfigurationChanged(newConfig);
    measureRows();
    fontLayout();
    channelRows.notifyDataSetChanged();
    groupRows.notifyDataSetChanged();
    for (int i = 0; i < 2; i++) {
      if (positions[i] >= 0) {
        ((LinearLayoutManager) lists[i].getLayoutManager()).scrollToPositionWithOffset(positions[i], tops[i]);
      }
    }
    requestLayout();
    // The captured epoch lets any later focus request cancel this posted refocus.
    int epoch = ++attemptEpoch;
    if (focused instanceof Row) {
      Row row = (Row) focused;
      if (!row.header) {
        boolean group = row.group;
        handler.post(() -> {
          if (dead || epoch != attemptEpoch) return;
          View now = findFocus();
          if (now == focused || now == (group ? groups : channels)) {
            focus(group, group ? state.drawerTarget : state.target);
          }
        });
      }
    }
  }

  /**
   * Reapplies text sizes in sp so a font-scale change takes effect, and resizes the toolbar,
   * footer, drawer header and pinned bar. The title row becomes max(30dp, the 21sp bold line
   * height plus 2dp).
   */
  void fontLayout() {
    heading.setTextSize(21f);
    subtitle.setTextSize(11.5f);
    search.setTextSize(11f);
    categories.setTextSize(11.5f);
    provider.setTextSize(11.5f);
    layoutTools();
    drawerTitle.setTextSize(19f);
    drawerPosition.font(10.5f);
    drawerTotal.setTextSize(10.5f);
    footer.resize();
    resizeLine(drawerTitle, 19f, 34, 4);
    pinnedBar.resize();
    Paint headingPaint = new Paint();
    headingPaint.setTypeface(bold);
    headingPaint.setTextSize(sp(21f));
    Paint.FontMetrics metrics = headingPaint.getFontMetrics();
    View rowView = (View) heading.getParent();
    if (rowView != null && rowView.getLayoutParams() != null) {
      ViewGroup.LayoutParams params = rowView.getLayoutParams();
      params.height =
          Math.max(dp(30f), (int) Math.ceil(metrics.bottom - metrics.top) + dp(2f));
      rowView.setLayoutParams(params);
    }
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    // handler and drawer are null when the FrameLayout constructor triggers this before field
    // initialisers have run.
    if (handler != null) {
      handler.post(this::resumeLayout);
      handler.post(this::positionHost);
    }
    if (drawer != null) {
      LayoutParams params = (LayoutParams) drawer.getLayoutParams();
      // Drawer width is 224dp times the font scale, with the scale capped at 1.1428572 (256dp at
      // most). It is then limited to the view width minus 8dp, but never below 160dp. Example:
      // scale 1.0 on a wide view gives 224dp; scale 1.3 gives 256dp; a 100dp-wide view gives
      // 160dp.
      int base =
          dp(
              Math.round(
                  Math.min(getResources().getConfiguration().fontScale, 1.1428572f)
                  * 224f));
      int target = Math.min(base, Math.max(dp(160f), w - dp(8f)));
      if (params.width != target) {
        params.width = target;
        drawer.setLayoutParams(params);
      }
    }
  }

  @Override
  public void requestLayout() {
    // Besides the normal request, it posts a layoutPass when layoutGate.request allows; the gate
    // collapses a burst of requests into one posted pass. handler is null during super-constructor
    // calls.
    super.requestLayout();
    if (handler != null && !dead && layoutGate.request()) {
      handler.post(this::layoutPass);
    }
  }

  void layoutPass() {
    if (dead) return;
    if (layoutGate.run(isAttachedToWindow(), getWidth(), getHeight())) layoutNow();
  }

  /**
   * Measures at the current size with EXACTLY specs and lays out in place; a zero width or height
   * skips the pass.
   */
  void layoutNow() {
    if (dead || getWidth() <= 0 || getHeight() <= 0) return;
    measure(
        MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
        MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY));
    layout(getLeft(), getTop(), getRight(), getBottom());
    layoutGate.ran();
    trace("layout");
  }

  void resumeLayout() {
    if (handler == null || dead) return;
    // Posts a pass when the gate has a deferred request that can now run, based on attachment,
    // size and pending layout.
    if (layoutGate.resume(isAttachedToWindow(), getWidth(), getHeight(), isLayoutRequested())) {
      handler.post(this::layoutPass);
    }
  }

  /**
   * Switches to sample content with the given channel and category counts. The first call leaves
   * real mode and hides the real-only widgets; later calls with the same counts return early. New
   * counts bump generation and attemptEpoch so queued focus retries die, then reset the drawer and
   * rebind both lists.
   */
  public void configure(int total, int categoryCount) {
    if (realMode) {
      mode.configure();
      realMode = false;
      state.synthetic();
      drawerSearch.setVisibility(GONE);
      search.setVisibility(VISIBLE);
      listStatus.setVisibility(GONE);
    } else if (state.total == total && state.categories == categoryCount) {
      return;
    }
    generation++;
    attemptEpoch++;
    leaving = false;
    state.configure(total, categoryCount);
    starts = LiveDenseLayout.groupStarts(state.categories);
    shownPosition = -1;
    pinnedGroup = -1;
    showDrawer(false);
    enableBody(true);
    measureRows();
    channelRows.notifyDataSetChanged();
    groupRows.notifyDataSetChanged();
    updateHeading();
    updateDrawerChrome();
  }

  public void upTarget(int tag) {
    upTarget = tag;
  }

  /**
   * A missing key or an unparsable colour string keeps the fallback.
   */
  int color(ReadableMap colors, String key, int fallback) {
    try {
      return colors.hasKey(key) ? Color.parseColor(colors.getString(key)) : fallback;
    } catch (Exception ignored) {
      return fallback;
    }
  }

  public void palette(ReadableMap colors) {
    background = color(colors, "background", background);
    surface = color(colors, "surface", surface);
    text = color(colors, "text", text);
    muted = color(colors, "muted_text", muted);
    accent = color(colors, "accent", accent);
    focus = color(colors, "focus_border", focus);
    line = color(colors, "neutral_border", line);
    selected = color(colors, "selected_background", selected);
    onAccent = color(colors, "on_accent", onAccent);
    applyPalette();
  }

  /**
   * Rounded box with radius in dp; a transparent stroke colour means no outline is drawn.
   */
  GradientDrawable box(int fill, int stroke, int radius) {
    GradientDrawable drawable = new GradientDrawable();
    drawable.setColor(fill);
    drawable.setCornerRadius(dp(radius));
    if (stroke != Color.TRANSPARENT) drawable.setStroke(dp(1f), stroke);
    return drawable;
  }

  /**
   * Pushes the palette to every styled view and repaints list rows in place; rows keep their
   * bindings.
   */
  void applyPalette() {
    setBackgroundColor(background);
    heading.setTextColor(text);
    drawerTitle.setTextColor(text);
    drawerPosition.color(text);
    drawerTotal.setTextColor(text);
    drawerCounter.setBackground(box(selected, Color.TRANSPARENT, 40));
    pinnedBar.invalidate();
    listStatus.setTextColor(muted);
    footer.invalidate();
    search.colors();
    drawer.setBackground(box(alphaColor(surface, 219), line, 16));
    drawerSearch.colors();
    styleButton();
    updateHeading();
    refresh.invalidate();
    repaint(channels);
    repaint(groups);
  }

  // Brightens a color so its strongest channel reaches up to 18% more, capped at 255.
  int neon(int color) {
    // Example: (200,100,50) has max 200; the boost is min(1.18, 1.275) = 1.18, giving
    // (236,118,59). For (240,60,0) the boost is 255/240, so red lands on 255. Black stays black.
    // Alpha is dropped because Color.rgb is opaque.
    int max = Math.max(Color.red(color), Math.max(Color.green(color), Color.blue(color)));
    float boost = max > 0 ? Math.min(1.18f, 255f / max) : 1f;
    return Color.rgb(
        Math.round(Color.red(color) * boost),
        Math.round(Color.green(color) * boost),
        Math.round(Color.blue(color) * boost));
  }

  int alphaColor(int color, int alpha) {
    return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
  }

  /**
   * Three stacked layers make the focus glow: a faint outer box, a stronger one inset 1dp, and the
   * filled box with a neon outline inset 3dp. Each inner layer's radius is one smaller.
   */
  Drawable glowBox(int fill, int radius) {
    int outer = neon(focus);
    LayerDrawable layers = new LayerDrawable(new Drawable[]{
        box(alphaColor(outer, 22), Color.TRANSPARENT, radius),
        box(alphaColor(outer, 40), Color.TRANSPARENT, radius - 1),
        box(fill, outer, radius - 2),
    });
    layers.setLayerInset(1, dp(1f), dp(1f), dp(1f), dp(1f));
    layers.setLayerInset(2, dp(3f), dp(3f), dp(3f), dp(3f));
    return layers;
  }

  void styleButton() {
    if (categories == null) return;
    // Focused buttons get the glow with on-accent text; others get the plain surface box.
    View[] buttons = {categories, provider, guide, refresh};
    for (View button : buttons) {
      if (button == null) continue;
      if (button instanceof ToolChip) {
        ((ToolChip) button).setTextColor(button.isFocused() ? onAccent : text);
      }
      button.setBackground(
          button.isFocused() ? glowBox(neon(focus), 16) : box(surface, line, 16));
      button.invalidate();
    }
    if (toolLabel != null) {
      toolLabel.setTextColor(text);
      toolLabel.setBackground(box(selected, Color.TRANSPARENT, 6));
    }
    if (results != null) results.setTextColor(muted);
  }

  /**
   * Only invalidates visible rows so they redraw from current state; nothing is rebound.
   */
  void repaint(RecyclerView rows) {
    if (rows == null) return;
    for (int i = 0; i < rows.getChildCount(); i++) rows.getChildAt(i).invalidate();
  }

  void updateHeading() {
    ((View) heading.getParent()).setVisibility(realMode ? GONE : VISIBLE);
    SpannableString value = new SpannableString("\u2039 " + categoryName(state.category));
    // The span covers the whole text.
    value.setSpan(new ForegroundColorSpan(accent), 0, value.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    subtitle.setText(value);
    if (realMode) {
      categories.setText("\u2039 " + categoryName(state.category));
      categories.setContentDescription("Categories, current " + categoryName(state.category));
    }
    searchHint = realMode
        ? "Search channels in " + categoryName(state.category)
        : "Search channels (sample)";
    // The hint shows only while typing; at rest the search field shows just its icon.
    search.setHint(typing ? searchHint : "");
    updateResults();
    if (toolFocus >= 0) showToolLabel(toolFocus);
  }

  /**
   * Sends a named event with a snapshot of category, playing channel and nativeUp. "channel" is
   * clamped to 0 while "playing" keeps a -1 for nothing playing. In sample mode, topSettled and
   * topExit add programme details from the bundled samples.
   */
  void emit(String type, int value) {
    if (dead || !isAttachedToWindow()) return;
    WritableMap event = Arguments.createMap();
    event.putInt("category", state.category);
    event.putInt("channel", Math.max(0, state.playing));
    event.putInt("playing", state.playing);
    event.putInt("playingCategory", state.playingCategory);
    event.putInt("value", value);
    event.putInt("nativeUp", nativeUp ? 1 : 0);
    // Sample mode describes the playing channel from the bundled samples.
    if (!realMode && (type.equals("topSettled") || type.equals("topExit"))) {
      int index = state.playing;
      int slot = LiveDenseSamples.slot(index);
      event.putString("channelName", index >= 0 ? LiveDenseSamples.name(index) : "");
      event.putString("programme", index >= 0 ? LiveDenseSamples.SHOWS[slot] : "");
      event.putString("timeLeft", index >= 0 ? LiveDenseSamples.LEFT[slot] : "");
      event.putString("programmeTimes",
          index >= 0 ? LiveDenseSamples.TIMES[slot] : "");
      event.putString("description",
          index >= 0 ? LiveDenseSamples.DESCRIPTIONS[slot] : "");
      event.putString("mark",
          index >= 0 ? LiveDenseSamples.MARKS[slot] : "");
      event.putString("logoColor",
          String.format(Locale.US, "#%06X",
              LiveDenseSamples.COLORS[slot] & 0xFFFFFF));
      event.putInt("progress",
          index >= 0 ? Math.round(LiveDenseSamples.PROGRESS[slot] * 100f) : 0);
    }
    ((ThemedReactContext) getContext())
        .getJSModule(RCTEventEmitter.class)
        .receiveEvent(getId(), type, event);
  }

  boolean holdNativeFocus() {
    if (dead || !hasWindowFocus()) return false;
    View current = getRootView().findFocus();
    // Parks focus only when focus is inside the browser; callers treat false as a reason to abort
    // their change.
    return inside(current) ? anchorFocus() : false;
  }

  // Moves focus onto this view itself while its descendants are blocked from taking it.
  boolean anchorFocus() {
    // Parking cancels any queued focus attempt. holdingFocus makes the requestFocus override pass
    // straight to the framework instead of routing focus to a child.
    pendingFocus = false;
    attemptEpoch++;
    holdingFocus = true;
    int saved = getDescendantFocusability();
    setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
    try {
      return super.requestFocus(FOCUS_DOWN, null);
    } finally {
      setDescendantFocusability(saved);
      holdingFocus = false;
    }
  }

  /**
   * Search key handling: LEFT is consumed at the first slot, RIGHT steps to the next enabled tool,
   * DOWN goes to the channels and UP to the tab above. OK opens the keyboard in real mode and
   * emits topExit 5 in sample mode. Only key downs count.
   */
  boolean searchKey(int key, KeyEvent event) {
    if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
    if (key == KeyEvent.KEYCODE_DPAD_LEFT) return true;
    if (key == KeyEvent.KEYCODE_DPAD_RIGHT) {
      focusTool(LiveToolbar.next(LiveToolbar.SEARCH, 1, toolEnabled()));
      return true;
    }
    if (key == KeyEvent.KEYCODE_DPAD_DOWN) {
      focusChannels();
      return true;
    }
    if (key == KeyEvent.KEYCODE_DPAD_UP) {
      focusUp();
      return true;
    }
    if (key == KeyEvent.KEYCODE_DPAD_CENTER || key == KeyEvent.KEYCODE_ENTER) {
      if (realMode) search.showIme();
      else emit("topExit", 5);
      return true;
    }
    return false;
  }

  /**
   * With the drawer open, the body's tools and channel rows stop taking focus. When re-enabled,
   * provider and guide become focusable only when they have something to do.
   */
  void enableBody(boolean on) {
    channels.setDescendantFocusability(on ? FOCUS_AFTER_DESCENDANTS : FOCUS_BLOCK_DESCENDANTS);
    if (guideView != null) {
      guideView.setFocusable(on);
      guideView.setFocusableInTouchMode(on);
    }
    search.setFocusable(on);
    categories.setFocusable(on);
    refresh.setFocusable(on);
    if (provider != null) provider.setFocusable(on && !providerName.isEmpty());
    if (guide != null) guide.setFocusable(on && guideEnabled);
  }

  /**
   * Starting size; layoutTools replaces widths and margins once the row has a width.
   */
  LinearLayout.LayoutParams toolParams() {
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(28f), dp(28f));
    params.leftMargin = LiveToolbar.gap(getResources().getDisplayMetrics().density);
    return params;
  }

  // Toolbar order: search, guide, categories, provider, refresh.
  View tool(int index) {
    if (index == LiveToolbar.SEARCH) return search;
    if (index == LiveToolbar.GUIDE) return guide;
    if (index == LiveToolbar.CATEGORY) return categories;
    if (index == LiveToolbar.PROVIDER) return provider;
    return refresh;
  }

  boolean[] toolEnabled() {
    // Enabled flags in tool() order: guide only when enabled, provider only with a name.
    return new boolean[] {true, guideEnabled, true, !providerName.isEmpty(), true};
  }

  void focusTool(int index) {
    // A negative index from LiveToolbar.next means no enabled tool that way, and focus stays.
    if (index >= 0) tool(index).requestFocus();
  }

  boolean toolKey(int index, int key, KeyEvent event) {
    if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
    if (key == KeyEvent.KEYCODE_DPAD_LEFT || key == KeyEvent.KEYCODE_DPAD_RIGHT) {
      // LEFT steps -1 and RIGHT +1 among enabled tools, skipping disabled ones.
      focusTool(LiveToolbar.next(index, key == KeyEvent.KEYCODE_DPAD_LEFT ? -1 : 1, toolEnabled()));
      return true;
    }
    if (key == KeyEvent.KEYCODE_DPAD_DOWN) {
      focusChannels();
      return true;
    }
    if (key == KeyEvent.KEYCODE_DPAD_UP) {
      focusUp();
      return true;
    }
    return false;
  }

  /**
   * Sizes every tool from LiveToolbar.widths for the current width and typing state, and sets the
   * row height from the 11.5sp bold line. The first tool has no left margin.
   */
  void layoutTools() {
    if (tools == null || search == null || guide == null || provider == null || refresh == null) return;
    float density = getResources().getDisplayMetrics().density;
    int width = tools.getWidth();
    if (width <= 0) return;
    Paint button = new Paint();
    button.setTypeface(bold);
    button.setTextSize(sp(11.5f));
    Paint.FontMetrics metrics = button.getFontMetrics();
    int height = LiveToolbar.height(metrics.bottom - metrics.top, density);
    int gap = LiveToolbar.gap(density);
    int[] widths = LiveToolbar.widths(typing, width, density);
    for (int index = 0; index < LiveToolbar.COUNT; index++) {
      View view = tool(index);
      LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
      int margin = index == 0 ? 0 : gap;
      // Params are replaced only when a value differs, so the layout-change listener's posted call
      // does not trigger another layout when nothing moved.
      if (params.width != widths[index] || params.height != height
          || params.leftMargin != margin || params.weight != 0f) {
        params.width = widths[index];
        params.height = height;
        params.leftMargin = margin;
        params.weight = 0f;
        view.setLayoutParams(params);
      }
    }
    ViewGroup.LayoutParams row = tools.getLayoutParams();
    if (row != null && row.height != height) {
      row.height = height;
      tools.setLayoutParams(row);
    }
  }

    /**
     * Applies the bold typeface to both measuring and drawing, so spanned text is laid out at its
     * drawn width.
     */
    final class BoldSpan extends MetricAffectingSpan {
        @Override public void updateDrawState(TextPaint p) { p.setTypeface(bold); }
        @Override public void updateMeasureState(TextPaint p) { p.setTypeface(bold); }
    }

    /**
     * Switches the toolbar between its resting icon state and the typing state. Typing widens the
     * search field's padding, shows its hint and text, and resizes every tool. Leaving typing
     * shows the results line when a query is active. The early return keeps repeated calls from
     * redoing the layout.
     */
    void toolbarTyping(boolean keyboard){
        if(typing==keyboard)return; typing=keyboard;
        search.setPadding(keyboard?dp(12):dp(7),0,keyboard?dp(8):0,0);
        search.setCompoundDrawablePadding(keyboard?dp(7):0);
        search.setHint(keyboard?searchHint:"");
        search.colors();
        categories.invalidate();
        provider.invalidate();
        layoutTools();
        updateResults();
        if(keyboard)hideToolLabel();
        else if(search.isFocused())showToolLabel(LiveToolbar.SEARCH);
        trace(keyboard?"toolbar-typing":"toolbar-rest");
    }

    /**
     * Focus loss clears the label only when the tool losing focus is the one recorded, so a quick
     * move to another tool is not undone.
     */
    void toolFocused(int tool,boolean focused){
        if(focused){ toolFocus=tool; if(!typing)showToolLabel(tool); }
        else if(toolFocus==tool){ toolFocus=-1; hideToolLabel(); }
    }

    void showToolLabel(int tool){ hideToolLabel(); }

    void hideToolLabel(){if(toolLabel!=null)toolLabel.setVisibility(GONE);}

    /**
     * Styles a results line of the form "scope · details · BACK clears": scope bold in accent,
     * details muted, BACK as a key cap, then " Clears". Text without both markers in order is
     * returned unstyled. Example: "News · 12 of 40 · BACK clears" becomes "News", "   12 of 40  ·
     * ", [BACK], " Clears".
     */
    CharSequence resultsText(String text){
        int scope=text.indexOf(" \u00b7 "), close=text.lastIndexOf(" \u00b7 BACK clears");
        if(scope<0||close<scope)return text;
        SpannableStringBuilder b=new SpannableStringBuilder();
        b.append(text.substring(0,scope)); b.setSpan(new ForegroundColorSpan(neon(accent)),0,scope,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); b.setSpan(new BoldSpan(),0,scope,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The offset of 3 skips the " · " separator after the scope.
        int scopeEnd=b.length(); b.append("   ").append(text.substring(scope+3,close)).append("  \u00b7  "); b.setSpan(new ForegroundColorSpan(muted),scopeEnd,b.length(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        int start=b.length(); b.append("BACK"); b.setSpan(new KeyCapSpan(),start,b.length(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        int start2=b.length(); b.append(" Clears"); b.setSpan(new ForegroundColorSpan(muted),start2,b.length(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return b;
    }

    void updateResults(){
        if(results==null||search==null)return;
        // The results line shows only in real mode, while not typing, with a committed query and a
        // valid category.
        boolean visible=realMode&&!typing&&!channelQuery.isEmpty()&&state.category<real.categories.length;
        if(visible){
            String label=LiveToolbar.results(channelQuery,real.categories[state.category].count,categoryName(state.category));
            results.setText(resultsText(label)); results.setContentDescription(label);
        }
        results.setVisibility(visible?VISIBLE:GONE);
        search.invalidate();
    }

    /**
     * Name is trimmed and cut to 80 characters; null counts as empty. An empty name dims and
     * disables the chip. If the chip had focus, focus moves to the categories button so it does
     * not sit on a disabled control.
     */
    public void setProviderName(String name) {
        providerName = name == null ? "" : name.trim();
        if (providerName.length() > 80) {
            providerName = providerName.substring(0, 80);
        }
        provider.setText(providerName);
        provider.setContentDescription(providerName.isEmpty() ? "No XC service" : "Service, current " + providerName);
        // While the drawer is open the chip stays unfocusable, matching enableBody.
        provider.setFocusable(!providerName.isEmpty() && !state.drawer);
        provider.setAlpha(providerName.isEmpty() ? 0.45f : 1f);
        if (provider.isFocused() && providerName.isEmpty()) categories.requestFocus();
        if(toolFocus==LiveToolbar.PROVIDER)showToolLabel(toolFocus); provider.invalidate();
    }

    /**
     * Disabling while the button has focus moves focus to the categories button.
     */
    public void setGuideEnabled(boolean enabled) {
        guideEnabled = enabled;
        guide.setFocusable(enabled && !state.drawer);
        guide.setAlpha(enabled ? 1f : 0.4f);
        if (guide.isFocused() && !enabled) categories.requestFocus();
    }

    public void setMenuRetry(boolean enabled) { menuRetry = enabled; }

    /**
     * Opens the drawer and focuses the first virtual category whose kind is "service"; with none
     * found, the drawer just stays open on its usual target.
     */
    public void focusService() {
        openDrawer();
        for (int i = realCategoryCount; i < real.categories.length; i++) {
            if ("service".equals(real.categories[i].kind)) { focus(true, i); return; }
        }
    }

    /**
     * Opens the drawer unless disposed, already open, or in real mode without categories. Focus
     * must be parked first; if it is outside the browser, nothing opens. A target hidden by the
     * filter sends focus to the drawer search instead.
     */
    public void openDrawer() {
        clearPress();
        if (dead || state.drawer || realMode && real.categories.length == 0) return;
        if (!holdNativeFocus()) return;
        // Cancels any focus attempt queued before the drawer opened.
        attemptEpoch++;
        state.open(); showDrawer(true); enableBody(false); emit("topDrawer", 1);
        updateDrawerChrome();
        if (realMode && drawerIndex.adapter(state.drawerTarget) < 0) drawerSearch.requestFocus();
        else focus(true, state.drawerTarget);
    }

    /**
     * commit true picks the drawer target and false cancels. Committing a service entry only sends
     * "service" and leaves the drawer open. Otherwise it saves the old category's scroll, commits,
     * and clears the drawer filter and a channel query left from the old category. It closes the
     * drawer and restores the new category's saved scroll, or else focuses channels normally.
     */
    void closeDrawer(boolean commit) {
        if (commit && realMode && state.drawerTarget >= 0 && state.drawerTarget < real.categories.length &&
                "service".equals(real.categories[state.drawerTarget].kind)) {
            liveEvent("service", state.drawerTarget, 0); return;
        }
        if (!holdNativeFocus()) return;
        int previous = state.category;
        LinearLayoutManager lm = (LinearLayoutManager) channels.getLayoutManager();
        View current = lm.findViewByPosition(state.target);
        if (commit && current != null) state.saveScroll(previous, state.target, current.getTop() - channels.getPaddingTop());
        if (commit) {
            state.commit(state.drawerTarget);
            if (realMode && !filterQuery.isEmpty()) {
                filterSaved = -1; applyFilter("", false);
                liveEvent("clearSearch", state.category, state.target);
            }
            // A channel query belongs to one category, so switching categories clears and reports
            // it.
            if(previous!=state.category&&!channelQuery.isEmpty())clearChannelQuery(true);
            if (previous != state.category) { channelRows.notifyDataSetChanged(); trace("rebind"); }
            updateHeading();
            emit("topSettled", 0);
            postVisible();
        } else state.cancel();
        showDrawer(false); enableBody(true); emit("topDrawer", 0);
        // In guide mode focus returns to the guide rather than the channel list.
        if (guideMode) { guideReturn(previous); return; }
        int[] restored = previous != state.category ? state.savedScroll(state.category) : null;
        // The saved scroll is used only when it was saved for the same row that is now the target.
        if (restored != null && restored[0] == state.target) {
            lm.scrollToPositionWithOffset(restored[0], restored[1]);
            focusOwner = getRootView().findFocus(); pendingFocus = true;
            // Calls attempt directly with a fresh epoch instead of focus(), whose scrollToPosition
            // would replace the offset just set.
            attempt(channels, restored[0], generation, ++attemptEpoch, 0, focusOwner);
        } else focusChannels();
    }

    /**
     * BACK steps back one level at a time. In guide mode, with the drawer open, it clears a drawer
     * filter if one is active or else closes the drawer, and it always sends "guideBack" with the
     * guide row. Elsewhere it clears a drawer filter, then a channel query, then exits when there
     * are no categories, then opens a closed drawer. With the drawer already open it resets state
     * and exits toward the tab above.
     */
    public void back() {
        clearPress();
        if (guideMode) {
            if (dead) return;
            int home = guideView.state.row;
            String region = "";
            if (state.drawer) {
                if (realMode && !filterQuery.isEmpty()) { applyFilter("", true); liveEvent("clearSearch", state.category, state.target); }
                else closeDrawer(false);
                region = "drawer";
            }
            guideEvent("guideBack", region, home, 0, home);
            return;
        }
        // Inactive real mode ignores BACK entirely, as does a browser that is leaving.
        if (dead || leaving || realMode && !realActive) return;
        if (realMode && state.drawer && !filterQuery.isEmpty()) {
            applyFilter("", true); liveEvent("clearSearch", state.category, state.target); return;
        }
        if (realMode && !state.drawer && !channelQuery.isEmpty()) {
            clearChannelQuery(true); focusChannels(); return;
        }
        if (realMode && real.categories.length == 0) {
            // nativeUp records whether the tab above took focus before topExit reports it.
            nativeUp = focusToTab(); emit("topExit", 1); return;
        }
        if (!state.drawer) { openDrawer(); return; }
        if (!holdNativeFocus()) return;
        pendingFocus = false; attemptEpoch++; state.back();
        showDrawer(false); enableBody(true); repaint(channels); emit("topDrawer", 0);
        nativeUp = focusToTab(); emit("topExit", 1);
    }

    /**
     * Looks up the tab by id in the whole window; an unset id (0 or less) means there is no tab.
     */
    boolean focusToTab() {
        View tab = upTarget > 0 ? getRootView().findViewById(upTarget) : null;
        return tab != null && tab.requestFocus();
    }

    /**
     * Moves to the tab above, or asks React to handle the exit with topExit 0 when that fails.
     */
    void focusUp() { if (!focusToTab()) emit("topExit", 0); }

    public void focusChannels() {
        // An empty category has no rows to focus, so focus goes to the categories button.
        if (state.count(state.category) == 0) { categories.requestFocus(); return; }
        focus(false, state.target);
    }

    /**
     * Walks up the parents; the Host overlay counts as inside even though it is attached
     * elsewhere.
     */
    boolean inside(View view) {
        while (view != null) {
            if (view == this || view == host) return true;
            ViewParent parent = view.getParent();
            view = parent instanceof View ? (View) parent : null;
        }
        return false;
    }

    /**
     * Sends focus into the channels only before the user has interacted and while the drawer is
     * closed, and only from an allowed starting point.
     */
    public void enterFromTools() {
        View current = getRootView().findFocus();
        if (!dead && !interacted && !state.drawer && LiveDenseLayout.focusAllowed(
                hasWindowFocus(), inside(current), current == null || current.getId() == upTarget)) focusChannels();
    }

    public void restoreTools() { if (!dead && !state.drawer && hasWindowFocus() && inside(getRootView().findFocus())) categories.requestFocus(); }

    /**
     * When anything asks this view for focus, it parks focus and then routes it to the drawer
     * target, to the categories button when arriving from the tab above, or to the channels. It
     * returns whether focus ended up inside. In real mode it refuses while inactive, or while
     * focus is outside the browser and not on the tab above.
     */
    @Override public boolean requestFocus(int direction, Rect previouslyFocused) {
        View current = getRootView().findFocus();
        // Refuse to take focus while inactive or while focus sits outside this view and its tab.
        if (realMode && (!realActive || current != null && !inside(current) && current.getId() != upTarget)) return false;
        interacted = true;
        if (!holdingFocus && channels != null) {
            if (!dead && hasWindowFocus() && anchorFocus()) {
                if (state.drawer) focus(true, state.drawerTarget);
                else if (realMode && current != null && current.getId() == upTarget) categories.requestFocus();
                else focusChannels();
                // Reaching a child this way counts as interaction and is reported once.
                if (realMode && hasFocus()) { toldInteraction = true; liveEvent("interaction", state.category, state.target); }
                return hasFocus();
            }
            return false;
        }
        return super.requestFocus(direction, previouslyFocused);
    }

    /**
     * Focuses a drawer or channel row by logical index, clamped to the range: with 10 channels, 15
     * becomes 9 and -3 becomes 0. A row already laid out and fully inside the padding is focused
     * at once. Otherwise focus is parked if needed, the list scrolls, and attempt retries until
     * the row exists.
     */
    void focus(boolean drawer, int logical) {
        if (dead) return;
        pendingFocus = false;
        int count = drawer ? state.categories : state.count(state.category);
        // A target hidden by the filter is replaced by the first shown category; if none is shown,
        // the drawer search takes focus.
        if (realMode && drawer && drawerIndex.adapter(logical) < 0 && (logical = drawerIndex.first()) < 0) {
            drawerSearch.requestFocus(); return;
        }
        if (count == 0) return;
        int target = Math.max(0, Math.min(count - 1, logical));
        // Moving the channel target also reschedules the visible-range event.
        if (drawer) state.drawerTarget = target; else { state.target = target; postVisible(); }
        int position = drawer ? adapter(target) : target;
        RecyclerView view = drawer ? groups : channels;
        int epoch = ++attemptEpoch;
        View previous = getRootView().findFocus();
        RecyclerView.ViewHolder ready = view.findViewHolderForAdapterPosition(position);
        if (!view.hasPendingAdapterUpdates() && !view.isComputingLayout() && ready != null &&
                ready.itemView.getTop() >= view.getPaddingTop() && ready.itemView.getBottom() <=
                view.getHeight() - view.getPaddingBottom() && hasWindowFocus() && ready.itemView.requestFocus()) {
            reveal(view, position); return;
        }
        // Parks focus while the row is not ready, so the framework cannot move it elsewhere during
        // the wait; the new epoch replaces the one anchorFocus bumped.
        if (realMode && hasWindowFocus() && previous != null && previous != this && inside(previous) && anchorFocus()) {
            previous = getRootView().findFocus(); epoch = ++attemptEpoch; trace("drawer-hold");
        }
        focusOwner = previous; pendingFocus = true;
        view.scrollToPosition(position);
        attempt(view, position, generation, epoch, 0, previous);
    }

    /**
     * For drawer rows only: when the focused category sits just below a header, the header is
     * scrolled into view too if it is missing or cut off at the top.
     */
    void reveal(RecyclerView view, int position) {
        if (view != groups) return;
        int revealed = realMode ? (real.header(position - 1) ? position - 1 : position) : LiveDenseLayout.revealPosition(position);
        if (revealed == position) return;
        RecyclerView.ViewHolder holder = view.findViewHolderForAdapterPosition(revealed);
        if (holder == null || holder.itemView.getTop() < view.getPaddingTop()) view.scrollToPosition(revealed);
    }

    /**
     * One focus retry step. It quits when stale, detached or disposed, or when focus moved
     * somewhere focusAllowed rejects. When the row exists and takes focus, the wait ends.
     * Otherwise LiveLayoutGate.retry decides: 1 forces a layout and retries on the next message, 0
     * retries after 16ms, and anything else gives up with a logged reason.
     */
    void attempt(RecyclerView view, int position, int gen, int epoch, int tries, View stolen) {
        if (dead || gen != generation || epoch != attemptEpoch || !isAttachedToWindow()) return;
        View current = getRootView().findFocus();
        if (!LiveDenseLayout.focusAllowed(hasWindowFocus(), inside(current), current == stolen)) {
            pendingFocus = false; attemptEpoch++; return;
        }
        RecyclerView.ViewHolder holder = view.findViewHolderForAdapterPosition(position);
        boolean updating = view.hasPendingAdapterUpdates(), layoutBusy = view.isComputingLayout(), focusStolen = false;
        // focusStolen records a refusal by requestFocus, which only feeds the give-up reason.
        if (!updating && !layoutBusy && holder != null && !(focusStolen = !holder.itemView.requestFocus())) {
            pendingFocus = false; reveal(view, position); return;
        }
        boolean layoutQueued = view.isLayoutRequested() || isLayoutRequested();
        int action = LiveLayoutGate.retry(tries, holder != null, updating, layoutBusy, layoutQueued);
        if (action == 1) {
            layoutNow();
            handler.post(() -> attempt(view, position, gen, epoch, tries + 1, stolen));
        } else if (action == 0) {
            handler.postDelayed(() -> attempt(view, position, gen, epoch, tries + 1, stolen), 16L);
        }
        else { pendingFocus = false; Log.i("TwistedLivePerf", "dense focus give-up " +
                LiveLayoutGate.reason(holder != null, updating, layoutBusy, layoutQueued, focusStolen, isAttachedToWindow(),
                        hasWindowFocus(), view == groups)); }
    }

    /**
     * Every key down marks interaction and reports it once per activation.
     */
    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            interacted = true; userInput();
            if (realMode && !toldInteraction) { toldInteraction = true; liveEvent("interaction", state.category, state.target); }
        }
        // With menu retry on, MENU away from channel rows sends "menu" once per press and is
        // always consumed. On channel rows it reaches Row.onKeyDown, which opens the favourite
        // menu.
        if (event.getKeyCode() == KeyEvent.KEYCODE_MENU && menuRetry && realMode) {
            View focused = findFocus();
            if (!(focused instanceof Row) || ((Row) focused).group) {
                if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                    trace("menu-retry"); liveEvent("menu", state.category, 0);
                }
                return true;
            }
        }
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) back();
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override public boolean dispatchGenericMotionEvent(MotionEvent event) {
        // Scroll-wheel motion counts as user input, like keys and touches.
        if (event.getActionMasked() == MotionEvent.ACTION_SCROLL) userInput();
        return super.dispatchGenericMotionEvent(event);
    }

    @Override public boolean onInterceptTouchEvent(MotionEvent event) {
        // Only observes touches; interception stays with the superclass.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) { interacted = true; userInput(); }
        return super.onInterceptTouchEvent(event);
    }

    void userInput() {
        // Sent once per activation and only in real, active mode.
        if (realMode && !toldInput && realActive) { toldInput = true; liveEvent("userInput", state.category, state.target); }
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        (focusTree = getViewTreeObserver()).addOnGlobalFocusChangeListener(focusWatcher);
        // Registers the focus watcher, resumes deferred layout, republishes the owner, attaches
        // the overlay and restarts the minute tick.
        resumeLayout(); publishOwner(); attachHost(); scheduleTick(); trace("attach");
    }

    @Override public void onWindowFocusChanged(boolean focused) {
        super.onWindowFocusChanged(focused);
        // Regaining window focus with nothing focused in guide mode gives focus back to the guide,
        // unless the drawer is open.
        if (focused && guideMode && !state.drawer && getRootView().findFocus() == null) guideView.requestFocus();
        trace("window " + (focused ? 1 : 0));
        // Losing window focus cancels any queued focus attempt.
        if (!focused) { pendingFocus = false; attemptEpoch++; }
        else {
            resumeLayout();
            if (realActive) publishOwner();
        }
    }

    @Override protected void onDetachedFromWindow() {
        // Cancels presses, focus attempts and every posted task, records pending layout in the
        // gate for the next attach, unhooks the focus watcher, removes the overlay and restores
        // the keyboard mode.
        clearPress();
        pendingFocus = false; attemptEpoch++; handler.removeCallbacksAndMessages(null);
        layoutQueued = false; layoutGate.detached(isLayoutRequested());
        if (focusTree != null && focusTree.isAlive()) focusTree.removeOnGlobalFocusChangeListener(focusWatcher);
        focusTree = null; detachHost(); holdSoftInput(false); trace("detach");
        super.onDetachedFromWindow();
    }

    public void dispose() {
        // After this, dead stops every callback, and the generation and epoch bumps void queued
        // retries.
        logos.close(); guideView.closeSession(); real.clear(); dead = true; detachHost(); generation++; attemptEpoch++;
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Name for an empty or status row: loading text while the window is missing, a retry hint on
     * error, a load-more prompt when more exist, or a no-channels message.
     */
    String realName(int position) {
        if (state.category >= real.categories.length) return "Loading LIVE\u2026";
        LiveChannelStore.Category c = real.categories[state.category];
        LiveChannelStore.Channel value = real.get(state.category, position);
        if (value != null) return value.name;
        if (position < c.count) return "Loading channel\u2026";
        if (c.loading) return "Loading channels\u2026";
        if (c.error) return "Could not load catalogue \u00b7 OK to refresh";
        return c.more ? "Load more channels \u00b7 OK" : "No channels in this category";
    }

    /**
     * Per-channel midpoint of muted and text: (100,100,100) and (200,200,200) give (150,150,150).
     */
    int brightHeading(){return Color.rgb((Color.red(muted)+Color.red(text))/2,
        (Color.green(muted)+Color.green(text))/2,(Color.blue(muted)+Color.blue(text))/2);}

    String providerName(int logical) {
        // Real mode reads provider names from the drawer index, with "LIVE" for an unknown index;
        // sample mode uses fixed names.
        if (realMode) return logical >= 0 && logical < drawerIndex.names.size() ? drawerIndex.names.get(logical) : "LIVE";
        return logical == 0 ? "HARBOR ADD-ON" : logical == 1 ? "NORTHWIND ADD-ON" : "SAMPLE ADD-ON " + (logical + 1);
    }

    void resizeLine(TextView view, float textSizeSp, int minHeightDp, int extraDp) {
        Paint paint = new Paint(); paint.setTypeface(view.getTypeface()); paint.setTextSize(sp(textSizeSp));
        Paint.FontMetrics m = paint.getFontMetrics();
        View parent = (View) view.getParent();
        ViewGroup.LayoutParams lp = parent.getLayoutParams();
        if (lp != null) {
            // Height is the larger of the minimum height and the font's full line height plus
            // extraDp. Example: a line of 30.4 px rounds up to 31 before dp(extraDp) is
            // added.
            lp.height = Math.max(dp(minHeightDp), (int) Math.ceil(m.bottom - m.top) + dp(extraDp));
            parent.setLayoutParams(lp);
        }
    }

    /**
     * Updates the pinned group bar and the "n / total" counter. Real mode has its own version;
     * this path serves sample mode.
     */
    void updateDrawerChrome() {
        if (realMode) {
            realDrawerChrome();
            return;
        }
        if (groups == null || (realMode && real.categories.length == 0)) return;
        LinearLayoutManager lm = (LinearLayoutManager) groups.getLayoutManager();
        int first = lm.findFirstVisibleItemPosition();
        // With a header at the top, the category under it decides the group; with nothing laid
        // out, the drawer target does.
        int category = first < 0
            ? state.drawerTarget : categoryAt(header(first) ? first + 1 : first);
        int group = LiveDenseLayout.groupOf(Math.max(0, Math.min(state.categories - 1, category)), starts);
        if (group != pinnedGroup) {
            pinnedGroup = group;
            pinnedBar.show(providerName(group),
                (group + 1 < starts.length ? starts[group + 1] : state.categories) - starts[group]);
        }
        boolean totals = shownTotal != state.categories;
        if (totals) {
            shownTotal = state.categories;
            drawerTotal.setText(" / " + shownTotal);
            drawerPosition.total(shownTotal);
            drawerPosition.maximum(shownTotal);
        }
        if (shownPosition != state.drawerTarget || totals) {
            shownPosition = state.drawerTarget;
            drawerPosition.number(shownPosition + 1);
            drawerCounter.setContentDescription(
                "Category " + (shownPosition + 1) + " of " + shownTotal);
        }
    }

    /**
     * Real-mode drawer chrome: pins the provider of the top visible category, counts filtered
     * matches or all real categories, and shows the target's rank. Each part updates only when its
     * cached value changes.
     */
    void realDrawerChrome() {
        if (groups == null) return;
        LinearLayoutManager lm = (LinearLayoutManager) groups.getLayoutManager();
        int first = lm.findFirstVisibleItemPosition();
        int category = first < 0 ? state.drawerTarget : categoryAt(first);
        int provider = drawerIndex.provider(category);
        boolean boundary = false;
        // A header row still visible at the top is its own heading, so the pinned bar hides to
        // avoid drawing two.
        if (first >= 0 && header(first)) {
            View top = lm.findViewByPosition(first);
            boundary = top != null && top.getBottom() > groups.getPaddingTop();
        }
        pinnedBar.setVisibility(provider >= 0 && !boundary ? VISIBLE : GONE);
        if (provider != pinnedGroup) {
            pinnedGroup = provider;
            if (provider >= 0) {
                pinnedBar.show(providerName(provider), drawerIndex.totals.get(provider).intValue());
            }
        }
        int total = filterQuery.isEmpty() ? realCategoryCount : drawerIndex.matches;
        int position = drawerIndex.rank(state.drawerTarget);
        if (shownTotal != total) {
            shownTotal = total;
            drawerTotal.setText(" / " + total);
            drawerPosition.total(total);
            drawerPosition.maximum(Math.max(1, realCategoryCount));
            Paint measure = new Paint();
            measure.setTypeface(bold);
            measure.setTextSize(sp(10.5f));
            // Minimum width is measured with 8s at the count's digit length, so the total does not
            // shift as values change: 120 categories reserve " / 888".
            String digits = String.valueOf(Math.max(1, realCategoryCount));
            drawerTotal.setMinWidth((int) Math.ceil(measure.measureText(
                " / " + new String(new char[digits.length()]).replace('\0', '8'))));
        }
        if (shownPosition != position) {
            shownPosition = position;
            // A rank of zero or less hides the counter, and the category name becomes its
            // description.
            drawerCounter.setVisibility(position > 0 ? VISIBLE : INVISIBLE);
            drawerPosition.number(position);
            drawerCounter.setContentDescription(position > 0
                ? "Category " + position + " of " + total
                : categoryName(state.drawerTarget));
        }
        noMatches.setVisibility(filterQuery.isEmpty() || drawerIndex.matches != 0 ? GONE : VISIBLE);
    }

    /**
     * Snaps the drawer list so provider boxes align with the edges, in up to six passes of
     * LiveEdgeAlign.step. A wanted direction of 0 is treated as -1. When a step would push the
     * held row out of view, the other direction is tried, and if that fails too the loop stops.
     * Scrolling past the last row first grows the bottom padding, which basePadding resets on data
     * change. Returns the total pixels scrolled.
     */
    int alignGroups(int wanted, View held) {
        if (groups == null || dead || groups.isComputingLayout()) return 0;
        int bottom = groups.getHeight() - dp(2);
        int total = 0;
        for (int pass = 0; pass < 6; ++pass) {
            int count = groups.getChildCount();
            if (count == 0) break;
            int[] tops = new int[count], bottoms = new int[count], height = new int[count];
            for (int i = 0; i < count; ++i) {
                View child = groups.getChildAt(i);
                tops[i] = child.getTop();
                bottoms[i] = child.getBottom();
                height[i] = lineOf(child);
            }
            if (wanted == 0) wanted = -1;
            int step = LiveEdgeAlign.step(tops, bottoms, height, wanted);
            if (step == 0) break;
            // The held row would leave the visible area: try the other edge instead.
            if (held != null && held.getParent() == groups
                    && !LiveEdgeAlign.keeps(held.getTop(), held.getBottom(), step, lineOf(held), bottom)) {
                wanted = -wanted;
                step = LiveEdgeAlign.step(tops, bottoms, height, wanted);
                if (step == 0 || !LiveEdgeAlign.keeps(held.getTop(), held.getBottom(), step, lineOf(held), bottom)) break;
            }
            if (step > 0) {
                View lastRow = ((LinearLayoutManager) groups.getLayoutManager())
                    .findViewByPosition(groupRows.getItemCount() - 1);
                int extra =
                    lastRow == null ? 0
                        : LiveEdgeAlign.extraPadding(
                            lastRow.getBottom(), groups.getHeight() - groups.getPaddingBottom(), step);
                if (extra > 0) {
                    groups.setPadding(groups.getPaddingLeft(), groups.getPaddingTop(),
                        groups.getPaddingRight(), groups.getPaddingBottom() + extra);
                }
            }
            groups.scrollBy(0, step);
            total += step;
        }
        return total;
    }

    void basePadding() {
        // Restores the 2dp base padding only when it differs, so unchanged padding does not
        // request layout.
        if (groups == null || groups.getPaddingBottom() == dp(2)) return;
        groups.setPadding(groups.getPaddingLeft(), groups.getPaddingTop(),
            groups.getPaddingRight(), dp(2));
    }

    /**
     * Height of the provider box a row is aligned against: every row in sample mode, and only
     * non-header real rows that belong to a provider.
     */
    int lineOf(View child) {
        if (!realMode) return providerBoxHeight;
        return child instanceof Row && !((Row) child).header && ((Row) child).headerIndex >= 0
            ? providerBoxHeight : 0;
    }
    void postAlign() {
        // Coalesced: one posted run per burst of scroll callbacks; it runs only while the drawer
        // is shown.
        if (alignPosted || handler == null || dead) return;
        alignPosted = true;
        handler.post(() -> {
            alignPosted = false;
            if (!drawerShown || groups == null) return;
            alignGroups(0, groups.getFocusedChild());
        });
    }

    void enterReal() {
        // Empty arrays give an empty real model, so counts are zero until liveModel arrives.
        state.model(new String[0], new String[0], new int[0]);
        drawerSearch.setVisibility(VISIBLE);
        search.setVisibility(VISIBLE);
        updateListStatus();
    }

    public void liveStatus(String status) {
        // Null becomes empty before LiveModeGate picks the text.
        liveStatus = status == null ? "" : status;
        updateListStatus();
    }

    void updateListStatus() {
        if (listStatus == null) return;
        listStatus.setText(LiveModeGate.emptyText(liveStatus));
        listStatus.setVisibility(realMode && realCategoryCount == 0 ? VISIBLE : GONE);
    }

    /**
     * Prefers the activity's content view as parent, so the overlay can cover more than this
     * view's bounds, and falls back to this view. Moving between parents detaches first.
     */
    void attachHost() {
        if (dead || !isAttachedToWindow()) return;
        View content = getRootView().findViewById(android.R.id.content);
        ViewGroup parent = content instanceof ViewGroup ? (ViewGroup) content : this;
        if (host.getParent() == parent) return;
        detachHost();
        parent.addView(host, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        positionHost();
        syncHost();
    }

    void detachHost() {
        ViewParent parent = host.getParent();
        if (parent instanceof ViewGroup) ((ViewGroup) parent).removeView(host);
    }

    /**
     * Places the drawer at this view's position inside the overlay's parent, with the same height
     * (at least 1px). Example: this view at (120,80) in a parent at (0,24) gives margins 120 and
     * 56. It does nothing if nothing changed.
     */
    void positionHost() {
        if (dead || drawer == null || !(host.getParent() instanceof View)) return;
        int[] mine = new int[2], root = new int[2];
        getLocationInWindow(mine);
        ((View) host.getParent()).getLocationInWindow(root);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) drawer.getLayoutParams();
        int left = host.getParent() == this ? 0 : mine[0] - root[0];
        int top = host.getParent() == this ? 0 : mine[1] - root[1];
        int height = Math.max(1, getHeight());
        if (params.leftMargin == left && params.topMargin == top && params.height == height) return;
        params.leftMargin = left;
        params.topMargin = top;
        params.height = height;
        drawer.setLayoutParams(params);
    }

    void showDrawer(boolean shown) {
        this.drawerShown = shown;
        if (shown) {
            // An overlay that is unparented or still inside this view is moved to the content view
            // before showing.
            if (host.getParent() == null || host.getParent() == this) attachHost();
            positionHost();
        }
        syncHost();
    }

    void syncHost() {
        // Visible only while the drawer is open, the page is visible and the view is alive.
        host.setVisibility((drawerShown && pageVisible && !dead)
            ? View.VISIBLE : View.GONE);
    }

    public void pageVisible(boolean pageVisible) {
        this.pageVisible = pageVisible;
        syncHost();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Keeps the drawer aligned after this view moves or resizes.
        if (changed && drawerShown) positionHost();
    }

    /**
     * Redraws rows once a minute so time-left text and progress bars stay current.
     */
    void minuteTick() {
        if (dead || !isAttachedToWindow() || !realActive) return;
        repaint(channels);
        scheduleTick();
    }

    void scheduleTick() {
        if (dead || !realActive || !guideSeen || !isAttachedToWindow()) return;
        handler.removeCallbacks(tickTask);
        // The delay runs to the next minute boundary, and any earlier tick is removed so only one
        // stays queued.
        handler.postDelayed(tickTask, LiveGuideText.untilNextMinute(System.currentTimeMillis()));
    }

    /**
     * Draws a provider heading: a filled, outlined rounded box, the channel count right-aligned in
     * muted text, and the upper-cased name in bold ellipsised to the remaining width (at least
     * 20dp). Letter spacing is reset to 0 at the end because the paint is shared.
     */
    void drawProviderBox(
        Canvas canvas, TextPaint paint, float left, float top, float width, float height,
        String name, int count
    ) {
        float inset = dp(0.5f);
        headingRect.set(left + inset, top + inset, left + width - inset, top + height - inset);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(surface);
        canvas.drawRoundRect(headingRect, dp(LiveProviderHeading.RADIUS_DP), dp(LiveProviderHeading.RADIUS_DP), paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(1));
        paint.setColor(line);
        canvas.drawRoundRect(headingRect, dp(LiveProviderHeading.RADIUS_DP), dp(LiveProviderHeading.RADIUS_DP), paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setTypeface(bold);
        paint.setLetterSpacing(LiveProviderHeading.LETTER_SPACING);
        paint.setTextSize(sp(LiveProviderHeading.NAME_SP));
        Paint.FontMetrics metrics = paint.getFontMetrics();
        // Centring the full font box: top + (height − bottom − top) / 2 places the baseline so the
        // text sits midway.
        float baseline = top + (height - metrics.bottom - metrics.top) / 2;
        String value = count >= 0 ? LiveProviderHeading.count(count) : "";
        paint.setLetterSpacing(0);
        paint.setTypeface(regular);
        paint.setTextSize(sp(LiveProviderHeading.COUNT_SP));
        float countWidth = value.isEmpty() ? 0 : paint.measureText(value);
        if (countWidth > 0) {
            paint.setColor(muted);
            canvas.drawText(value, left + width - dp(10) - countWidth, baseline, paint);
        }
        paint.setTypeface(bold);
        paint.setTextSize(sp(LiveProviderHeading.NAME_SP));
        paint.setLetterSpacing(LiveProviderHeading.LETTER_SPACING);
        paint.setColor(text);
        float reserved = countWidth > 0 ? countWidth + dp(8) : 0;
        float available = Math.max(dp(20), width - dp(10) * 2 - reserved);
        canvas.drawText(
            TextUtils.ellipsize(String.valueOf(name).toUpperCase(Locale.getDefault()), paint, available,
                TextUtils.TruncateAt.END).toString(), left + dp(10), baseline, paint);
        paint.setLetterSpacing(0);
    }
    /**
     * Debounces channel search by 200ms. The category is captured at keystroke time, so a switch
     * during the wait still reports the query against the category it was typed in. The same text
     * for the same category is not resent.
     */
    void channelText(String text) {
        String value = text.trim();
        if (channelTask != null) handler.removeCallbacks(channelTask);
        int category = state.category;
        channelTask = () -> {
            if (value.equals(channelQuery) && category == channelQueryCat) return;
            channelQuery = value;
            channelQueryCat = value.isEmpty() ? -1 : category;
            liveQuery("channelQuery", category, value);
            updateResults();
        };
        handler.postDelayed(channelTask, MS_RESULTS);
    }

    /**
     * Cancels a pending query and empties the field without firing channelText. With report set,
     * it sends an empty query, but only if a query was active for a known category.
     */
    void clearChannelQuery(boolean report) {
        if (channelTask != null) handler.removeCallbacks(channelTask);
        int category = channelQueryCat;
        boolean changed = !channelQuery.isEmpty();
        search.clear();
        channelQuery = "";
        channelQueryCat = -1;
        if (report && changed && category >= 0) liveQuery("channelQuery", category, "");
        updateResults();
    }

    /**
     * Query text is cut to 120 characters; index and start are always 0.
     */
    void liveQuery(String action, int category, String query) {
        if (!realMode || dead || !isAttachedToWindow()) return;
        WritableMap event = Arguments.createMap();
        event.putString("action", action);
        event.putInt("revision", real.revision);
        event.putString("key", category >= 0 && category < real.categories.length
            ? real.categories[category].key : "");
        event.putInt("index", 0);
        event.putInt("start", 0);
        event.putString("query", query.length() > 120 ? query.substring(0, 120) : query);
        ((ThemedReactContext) getContext()).getJSModule(RCTEventEmitter.class)
            .receiveEvent(getId(), "topLiveEvent", event);
    }

    /**
     * While a search field has focus, the window neither resizes nor pans for the keyboard. The
     * original mode is saved only once, so a second field gaining focus does not overwrite it with
     * the changed mode.
     */
    void holdSoftInput(boolean enabled) {
        Activity activity = activity();
        if (activity == null || activity.getWindow() == null) return;
        Window window = activity.getWindow();
        if (enabled) {
            if (savedSoftInput < 0) savedSoftInput = window.getAttributes().softInputMode;
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        } else if (savedSoftInput >= 0) {
            window.setSoftInputMode(savedSoftInput);
            savedSoftInput = -1;
        }
    }

    /**
     * Prefers the content view's context when attached, then walks base contexts until an Activity
     * is found; null when none is.
     */
    Activity activity() {
        View content = isAttachedToWindow()
            ? getRootView().findViewById(android.R.id.content) : null;
        Context context = content == null ? getContext() : content.getContext();
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) return (Activity) context;
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    void postVisible() {
        if (dead || !realMode) return;
        // Restarts the 250ms wait, so a burst of changes yields one event.
        handler.removeCallbacks(visibleTask);
        handler.postDelayed(visibleTask, MS_VISIBLE);
    }

    /**
     * Reports the first and last visible channel positions, their window start and the focused
     * target. A signature of revision, category, range and target suppresses repeats.
     */
    void emitVisible() {
        if (dead || !realMode || !realActive || state.category >= real.categories.length) return;
        LinearLayoutManager lm = (LinearLayoutManager) channels.getLayoutManager();
        int first = lm.findFirstVisibleItemPosition(), last = lm.findLastVisibleItemPosition();
        if (first < 0 || last < first) return;
        String signature = real.revision + "|" + state.category + "|" + first + "|" + last
            + "|" + state.target;
        if (signature.equals(lastVisible)) return;
        lastVisible = signature;
        if (!realActive || !isAttachedToWindow()) return;
        WritableMap event = Arguments.createMap();
        event.putString("action", "visible");
        event.putInt("revision", real.revision);
        event.putString("key", real.categories[state.category].key);
        event.putInt("index", first);
        event.putInt("end", last);
        event.putInt("start", (first / LiveChannelStore.WINDOW) * LiveChannelStore.WINDOW);
        event.putInt("focus", state.target);
        ((ThemedReactContext) getContext()).getJSModule(RCTEventEmitter.class)
            .receiveEvent(getId(), "topLiveEvent", event);
    }

    void trace(String name) {
        // Logs only when the trace window allows it, keeping transition logs bounded.
        if (transition.allow(SystemClock.uptimeMillis())) {
            Log.i("TwistedLiveTransition", name);
        }
    }

    void clearPress() {
        handler.removeCallbacks(longTask);
        press.clear();
    }

    void longPress() {
        // Acts only when the press reports LONG.
        if (press.timeout() == LivePress.LONG) openFavourite();
    }

    /**
     * Acts only if the pressed row belongs to the current category and its data is loaded.
     */
    void openFavourite() {
        handler.removeCallbacks(longTask);
        int category = press.category(), index = press.index();
        if (dead || !realMode || !realActive) return;
        if (category < 0 || category != state.category || real.get(category, index) == null) return;
        trace("hold");
        liveEvent("favouriteMenu", category, index);
    }

    /**
     * A status row past the loaded count asks for a page when more exist, asks for a retry after
     * an error, and otherwise does nothing. A loaded row sends "select", or "options" when
     * unavailable. A row whose data is missing is requested.
     */
    void shortPress(int index) {
        if (dead || !realActive || state.category >= real.categories.length) return;
        LiveChannelStore.Category category = real.categories[state.category];
        if (index >= category.count) {
            if (category.more) {
                liveEvent("page", state.category, index);
                return;
            }
            if (!category.error) return;
            liveEvent("retry", state.category, index);
            return;
        }
        if (real.get(state.category, index) != null) {
            liveEvent(real.get(state.category, index).unavailable ? "options" : "select",
                state.category, index);
            return;
        }
        need(index);
    }

    /**
     * "index" carries the caller's revision while "revision" carries the store's, so the receiver
     * can match this barrier to a request.
     */
    public void barrier(int revision) {
        if (dead || !isAttachedToWindow()) return;
        trace("barrier");
        WritableMap event = Arguments.createMap();
        event.putString("action", "barrier");
        event.putInt("revision", real.revision);
        event.putString("key", "");
        event.putInt("index", revision);
        event.putInt("start", 0);
        ((ThemedReactContext) getContext()).getJSModule(RCTEventEmitter.class)
            .receiveEvent(getId(), "topLiveEvent", event);
    }

    /**
     * Focuses a channel only when it is in the current category, the drawer is closed and the
     * index is in range.
     */
    public void focusChannel(String key, int index) {
        if (dead || !realMode || !realActive || state.drawer || key == null
                || state.category >= real.categories.length
                || !real.categories[state.category].key.equals(key)
                || index < 0 || index >= state.count(state.category)) return;
        trace("focus-channel");
        focus(false, index);
    }

    public void focusXcTop() {
        if (dead || !realMode || !realActive) return;
        // LiveXcFocus picks the category; opening the drawer can fail, so focus happens only if it
        // opened.
        int category = LiveXcFocus.target(drawerIndex, real.categories, realCategoryCount);
        if (category < 0) return;
        trace("xc-top");
        if (!state.drawer) openDrawer();
        if (state.drawer) focus(true, category);
    }

    public void focusRow() {
        if (dead || !realMode || !realActive || state.drawer) return;
        focusChannels();
    }

    /**
     * True when the view sits anywhere under the channel list.
     */
    boolean inList(View view) {
        while (view != null) {
            if (view == channels) return true;
            ViewParent parent = view.getParent();
            if (!(parent instanceof View)) return false;
            view = (View) parent;
        }
        return false;
    }

/**
 * Moves to a channel by category key and position. Unknown keys and service entries are ignored. A
 * category change commits it, clears filters and queries, and rebinds. The position is clamped;
 * focus moves only when focus is already in the channel list, otherwise the target just scrolls
 * into place.
 */
public void landChannel(String id, int pos) {
    if (dead || !realMode || !realActive || state.drawer || id == null) return;
    // Category index for the key, or -1 when absent.
    int category = -1;
    for (int i = 0; i < real.categories.length; i++) {
        if (id.equals(real.categories[i].key)) { category = i; break; }
    }
    if (category < 0 || "service".equals(real.categories[category].kind)) return;
    if (category != state.category) {
        state.commit(category);
        if (!filterQuery.isEmpty()) { filterSaved = -1; applyFilter("", false); liveEvent("clearSearch", state.category, state.target); }
        if (!channelQuery.isEmpty()) clearChannelQuery(true);
        channelRows.notifyDataSetChanged();
        trace("rebind");
        updateHeading();
        emit("topSettled", 0);
    }
    trace("land");
    int count = state.count(state.category);
    if (count == 0) { postVisible(); return; }
    int safe = Math.max(0, Math.min(count - 1, pos));
    View focused = getRootView().findFocus();
    if (hasWindowFocus() && focused != null && inList(focused)) focus(false, safe);
    else { state.target = safe; channels.scrollToPosition(safe); postVisible(); }
}

/**
 * Like landChannel, but toSearch focuses the visible search field instead, and an out-of-range
 * position focuses the current target.
 */
public void showChannel(String id, int pos, boolean toSearch) {
    if (dead || !realMode || !realActive || state.drawer || id == null) return;
    // Category index for the key, or -1 when absent.
    int category = -1;
    for (int i = 0; i < real.categories.length; i++) {
        if (id.equals(real.categories[i].key)) { category = i; break; }
    }
    if (category < 0 || "service".equals(real.categories[category].kind)) return;
    if (category != state.category) {
        state.commit(category);
        if (!filterQuery.isEmpty()) { filterSaved = -1; applyFilter("", false); liveEvent("clearSearch", state.category, state.target); }
        if (!channelQuery.isEmpty()) clearChannelQuery(true);
        channelRows.notifyDataSetChanged();
        trace("rebind");
        updateHeading();
        emit("topSettled", 0);
        postVisible();
    }
    trace("show-channel");
    if (toSearch && search.getVisibility() == VISIBLE) { search.requestFocus(); return; }
    if (pos >= 0 && pos < state.count(state.category)) focus(false, pos);
    else focusChannels();
}

/**
 * Search text field shared by channel, drawer and guide searches. Every edit goes to the callback
 * unless muted, and the keyboard opens only through showIme.
 */
final class SearchField extends EditText {
    final Callback onText;
    final int radius;
    /**
     * ime is true while the keyboard was opened here; mute suppresses the callback for
     * programmatic text changes.
     */
    boolean ime = false, mute = false;
    final Paint dot = new Paint(Paint.ANTI_ALIAS_FLAG);
    SearchField(Context context, String hint, int radius, Callback onText) {
        super(context);
        this.radius = radius;
        this.onText = onText;
        setHint(hint); setSingleLine(true); setMaxLines(1);
        setTextSize(11); setTypeface(regular); setIncludeFontPadding(false);
        setGravity(Gravity.CENTER_VERTICAL);
        setPadding(dp(10), 0, dp(10), 0);
        setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_SEARCH | EditorInfo.IME_FLAG_NO_FULLSCREEN);
        setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // No keyboard on focus, so D-pad moves across fields do not pop it up; OK opens it through
        // showIme.
        setShowSoftInputOnFocus(false); setFocusable(true); setFocusableInTouchMode(true);
        addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s,int a,int b,int c) {}
            public void onTextChanged(CharSequence s,int a,int b,int c) {}
            public void afterTextChanged(Editable s) { if (!mute) onText.text(s.toString()); }
        });
        // Search or Done closes the keyboard and keeps focus inside the browser; other actions are
        // left to the default.
        setOnEditorActionListener((view, action, event) -> {
            if (action != EditorInfo.IME_ACTION_SEARCH && action != EditorInfo.IME_ACTION_DONE) return false;
            keepAfterIme();
            return true;
        });
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Scroll offsets are added because the canvas is translated by the field's scroll; without
        // them the dot and count would move with long text.
        if (this == search && !typing && realMode && !channelQuery.isEmpty()) {
            dot.setColor(accent);
            // Accent dot marking an active channel query while the field is collapsed.
            canvas.drawCircle(getScrollX()+getWidth()-dp(5.5f), getScrollY()+dp(5.5f), dp(3.5f), dot);
        }
        if (this == guideSearch && guideResults >= 0 && getText().length() > 0) {
            dot.setColor(muted); dot.setTextSize(dp(9.5f)); dot.setTypeface(regular);
            String label = guideResults + " found";
            float width = dot.measureText(label);
            canvas.drawText(label, getScrollX()+getWidth()-dp(10)-width, getScrollY()+getHeight()/2f+dp(3.3f), dot);
        }
    }

    void colors() {
        // When not typing, search text, hint and cursor are hidden (Color.TRANSPARENT), leaving
        // only the background.
        boolean select = this == search && !typing;
        setTextColor(select ? Color.TRANSPARENT : text);
        setHintTextColor(select ? Color.TRANSPARENT : muted);
        setCursorVisible(!select);
        Drawable fill = isFocused()
                ? glowBox(select && this == search ? neon(focus) : surface, radius)
                : box(surface, line, radius);
        setBackground(fill);
    }

    /**
     * Opens the keyboard only once the field holds focus; the channel search also switches the
     * toolbar into typing mode.
     */
    void showIme() {
        InputMethodManager manager = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager == null || !(isFocused() || requestFocus())) return;
        ime = true;
        if (this == search) toolbarTyping(true);
        manager.showSoftInput(this, 0);
        trace("ime-open");
    }

    void hideIme() {
        boolean was = ime;
        ime = false;
        InputMethodManager manager = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hiding needs a window token, so a detached field skips it.
        if (manager != null && getWindowToken() != null) manager.hideSoftInputFromWindow(getWindowToken(), 0);
        if (was) trace("ime-close");
        if (this == search) toolbarTyping(false);
    }

    void clear() {
        // Empty text is left alone; otherwise it is cleared without firing the callback.
        if (getText().length() == 0) return;
        mute = true; setText(""); mute = false;
    }

    /**
     * BACK while the keyboard is open is consumed on both down and up and acted on at release, so
     * it never reaches back() and closes the drawer or exits too.
     */
    @Override public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && ime) {
            if (event.getAction() == KeyEvent.ACTION_UP) keepAfterIme();
            return true;
        }
        return super.onKeyPreIme(keyCode, event);
    }

    /**
     * Guide search closes outright. Other fields close the keyboard and then try twice, at once
     * and after 120ms, to take focus back if nothing inside the browser holds it.
     */
    void keepAfterIme() {
        if (this == guideSearch) { closeGuideSearch(); return; }
        hideIme();
        // Win focus back if nothing inside the browser holds it after the keyboard closes.
        Runnable task = () -> {
            if (dead || !isAttachedToWindow() || !hasWindowFocus()) return;
            View focused = getRootView().findFocus();
            if (focused != this && (focused == null || !inside(focused))) requestFocus();
        };
        handler.post(task); handler.postDelayed(task, 120);
    }

    @Override protected void onFocusChanged(boolean focused, int direction, Rect previous) {
        super.onFocusChanged(focused, direction, previous);
        if (!focused) hideIme();
        // The keyboard mode is held for exactly as long as any search field has focus.
        holdSoftInput(focused);
        colors();
        // When the guide search loses focus without regaining it by the next message, its pending
        // query is flushed and it hides.
        if (!focused && this == guideSearch && getVisibility()==VISIBLE) post(() -> {
            if (hasFocus() || getVisibility() != VISIBLE) return;
            hideIme();
            if (guideQueryTask != null) { handler.removeCallbacks(guideQueryTask); guideQueryTask.run(); }
            setVisibility(GONE);
        });
    }
}

final class Holder extends RecyclerView.ViewHolder { Holder(Row row) { super(row); } }

/**
 * One adapter serves both lists. The drawer counts categories plus headers (drawer index size in
 * real mode), and the channel list counts rows of the current category.
 */
final class Rows extends RecyclerView.Adapter<Holder> {
    final boolean group; Rows(boolean group) { this.group=group; setHasStableIds(true); }
    @Override public int getItemCount() {
        if (realMode && group) return drawerIndex.size();
        return group ? state.categories + (realMode ? starts.length : LiveDenseLayout.headerCount(state.categories)) : state.count(state.category);
    }
    /**
     * Headers get ids -1-i, so they never clash with category ids of 0 or more: position 0 gives
     * -1, position 9 gives -10.
     */
    @Override public long getItemId(int i) { return group ? (header(i)?-1-i:categoryAt(i)) : state.channel(state.category,i); }
    @Override public int getItemViewType(int i) { return group && realMode ? drawerIndex.kind(i) : group && header(i)?LiveDrawerIndex.PROVIDER:LiveDrawerIndex.ROW; }
    @Override public Holder onCreateViewHolder(ViewGroup parent, int type) { return new Holder(new Row(getContext(),group,type)); }
    @Override public void onBindViewHolder(Holder holder, int i) {
        // Binding sets the row's category and provider index. Sample channel rows use i/9 as the
        // provider index. The height is reset only when it differs from the current params.
        Row row=(Row)holder.itemView; boolean drawer=realMode && group;
        int category = drawer ? drawerIndex.categoryAt(i) : (group?categoryAt(header(i)?i+1:i):i);
        row.index=category;
        row.headerIndex=drawer?(row.header?drawerIndex.headerProvider(i):drawerIndex.provider(category)):(realMode?drawerIndex.provider(category):i/9);
        row.rule=drawer?drawerIndex.rule(i):row.headerIndex>0;
        int desired=row.kind==LiveDrawerIndex.DIVIDER?dividerHeight:(row.header?headerHeight:(group?groupHeight:channelHeight+dp(1)));
        if(row.getLayoutParams().height!=desired)row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,desired));
        row.setImportantForAccessibility(row.kind==LiveDrawerIndex.DIVIDER?IMPORTANT_FOR_ACCESSIBILITY_NO:IMPORTANT_FOR_ACCESSIBILITY_AUTO);
        row.setContentDescription(row.kind==LiveDrawerIndex.DIVIDER?null:(row.kind==LiveDrawerIndex.SECTION?"XC service":(row.header?row.provider():(group?rowLabel(row.index):(realMode?realName(i):LiveDenseSamples.name(state.channel(state.category,i)))))));
        row.invalidate();
        // Binding a real channel row requests its data and the next page when needed.
        if(realMode&&!group) need(i);
    }
}

/**
 * Toolbar button that draws its own label. While typing it shrinks to an icon: swap arrows for the
 * service chip, a list glyph for categories. The service chip also draws its arrows before the
 * name.
 */
final class ToolChip extends Button {
    final boolean service; final Paint glyphPaint=new Paint(Paint.ANTI_ALIAS_FLAG); long marqueeStart=-1L;
    ToolChip(Context context,boolean service) {
        super(context); this.service=service; setAllCaps(false); setTextSize(11.5f); setTypeface(bold);
        setPadding(dp(10),0,dp(10),0); setMinHeight(0); setMinimumHeight(0); setMinWidth(0); setMinimumWidth(0);
        setSingleLine(true); setHorizontallyScrolling(false); setFocusable(true);
    }
    @Override protected void onFocusChanged(boolean focusGained, int direction, Rect prev) {
        super.onFocusChanged(focusGained, direction, prev);
        // The marquee clock restarts each time focus arrives.
        marqueeStart = focusGained ? SystemClock.uptimeMillis() : -1L;
        invalidate();
    }
    @Override protected void onDraw(Canvas canvas) {
        int color=getCurrentTextColor(); float w=getWidth(),h=getHeight(); float density=getResources().getDisplayMetrics().density; glyphPaint.setColor(color); glyphPaint.setStrokeWidth(dp(1.4f)); glyphPaint.setStrokeCap(Paint.Cap.ROUND); glyphPaint.setStyle(Paint.Style.STROKE);
        if (typing) { if(service) swap(canvas,w/2,h/2); else list(canvas,w/2,h/2); return; }
        float x=dp(10);
        if(service){swap(canvas,x+dp(6),h/2);x+=dp(17);} TextPaint paint=getPaint(); paint.setColor(color);
        // overflow is in pixels: a 120px label in 90px of room gives 30.
        String label=getText().toString(); float available=w-x-dp(10), overflow=paint.measureText(label)-available;
        // Baseline that centres ascent and descent vertically.
        Paint.FontMetrics metrics=paint.getFontMetrics(); float baseline=h/2-(metrics.ascent+metrics.descent)/2;
        // The clip keeps scrolling text inside the label area.
        canvas.save(); canvas.clipRect(x,0,x+Math.max(0,available),h);
        if(overflow<=0)canvas.drawText(label,x,baseline,paint);
        else if(isFocused()&&marqueeStart>=0){
            // Scroll overflowing text while focused.
            long elapsed=SystemClock.uptimeMillis()-marqueeStart;
            canvas.drawText(label,x-LiveToolbar.marquee(elapsed,overflow,density),baseline,paint);
            // Keeps animating until LiveToolbar reports the marquee finished.
            if(!LiveToolbar.marqueeDone(elapsed,overflow,density))postInvalidateOnAnimation();
        } else {
            label=TextUtils.ellipsize(label,paint,Math.max(0,available),TextUtils.TruncateAt.END).toString();
            canvas.drawText(label,x,baseline,paint);
        }
        canvas.restore();
    }
    void list(Canvas canvas,float cx,float cy){
        // Three rows 3.6dp apart, each a dot followed by a line.
        float half=dp(4.5f); for(int i=-1;i<=1;i++){float y=cy+i*dp(3.6f);canvas.drawPoint(cx-half-dp(1.5f),y,glyphPaint);canvas.drawLine(cx-half+dp(1.5f),y,cx+half+dp(1),y,glyphPaint);}
    }
    void swap(Canvas canvas,float cx,float cy){
        // Two opposing arrows 4.8dp apart: the upper points right, the lower points left.
        float half=dp(5.5f),head=dp(2.2f),offset=dp(2.4f), y1=cy-offset,y2=cy+offset;
        canvas.drawLine(cx-half,y1,cx+half,y1,glyphPaint); canvas.drawLine(cx+half-head,y1-head,cx+half,y1,glyphPaint); canvas.drawLine(cx+half-head,y1+head,cx+half,y1,glyphPaint);
        canvas.drawLine(cx+half,y2,cx-half,y2,glyphPaint); canvas.drawLine(cx-half+head,y2-head,cx-half,y2,glyphPaint); canvas.drawLine(cx-half+head,y2+head,cx-half,y2,glyphPaint);
    }
}

void heart(Canvas canvas,float cx,float cy,float size,int color){
// Filled heart in a size-by-size square centred on cx and cy, built from two mirrored cubic curves
// meeting at the top dip and the bottom point.
heartPath.reset();float left=cx-size/2,top=cy-size/2;
heartPath.moveTo(cx,top+size*.92f);
heartPath.cubicTo(left-size*.08f,top+size*.48f,left+size*.06f,top-size*.02f,cx,top+size*.24f);
heartPath.cubicTo(left+size*.94f,top-size*.02f,left+size*1.08f,top+size*.48f,cx,top+size*.92f);
heartPath.close();heartPaint.setStyle(Paint.Style.FILL);heartPaint.setColor(color);canvas.drawPath(heartPath,heartPaint);
}

    /** Guide toolbar button: a two-by-two grid of rounded squares. */
    final class GuideButton extends View {

        final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        final RectF r = new RectF();

        GuideButton(Context context) {
            super(context);
            setFocusable(false);
            setAlpha(0.4f);
            setContentDescription("Guide view");
            setOnClickListener(view -> {
                // Starts unfocusable and dimmed until the guide is enabled. A click acts only when
                // the guide is enabled and both real flags hold.
                if (guideEnabled && realMode && realActive) {
                    liveEvent("guide", state.category, 0);
                }
            });
        }

        @Override protected void onFocusChanged(boolean gainFocus, int direction, Rect previous) {
            super.onFocusChanged(gainFocus, direction, previous);
            styleButton();
            toolFocused(LiveToolbar.GUIDE, gainFocus);
        }

        /**
         * Four 3.6dp squares with a 1.3dp gap around the centre; i % 2 picks the column and i < 2
         * the row.
         */
        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(dp(1.4f));
            p.setColor(isFocused() ? onAccent : text);
            float cx = getWidth() / 2f;
            float cy = getHeight() / 2f;
            float cell = dp(3.6f);
            float gap = dp(1.3f);
            for (int i = 0; i < 4; i++) {
                float x = cx + (i % 2 == 0 ? -gap / 2f - cell : gap / 2f);
                float y = cy + (i < 2 ? -gap / 2f - cell : gap / 2f);
                r.set(x, y, x + cell, y + cell);
                canvas.drawRoundRect(r, dp(0.9f), dp(0.9f), p);
            }
        }

        @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                // Toolbar slot GUIDE. LEFT steps -1 and RIGHT +1 among the enabled tools. UP and
                // DOWN leave the toolbar.
                focusTool(LiveToolbar.next(LiveToolbar.GUIDE,
                        keyCode == KeyEvent.KEYCODE_DPAD_LEFT ? -1 : 1, toolEnabled()));
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                focusUp();
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                focusChannels();
                return true;
            }
            return super.onKeyDown(keyCode, event);
        }
    }

    /** Magnifier icon for the search field; tinted with the accent while typing. */
    final class SearchIcon extends Drawable {

        final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        int alpha = 255;

        @Override public void draw(Canvas canvas) {
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(dp(1.3f));
            // Accent while typing, on-accent when the field has focus, plain text otherwise.
            p.setColor(typing ? neon(accent)
                    : search != null && search.isFocused() ? onAccent : text);
            p.setAlpha(alpha);
            // Fits a 14dp square: a lens of radius 4dp centred at 5.5dp and a handle from 8.5dp to
            // 13dp.
            canvas.drawCircle(dp(5.5f), dp(5.5f), dp(4f), p);
            canvas.drawLine(dp(8.5f), dp(8.5f), dp(13f), dp(13f), p);
        }

        @Override public void setAlpha(int alpha) {
            this.alpha = alpha;
            invalidateSelf();
        }

        @Override public void setColorFilter(ColorFilter filter) {
            p.setColorFilter(filter);
        }

        @Override public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }

    /** Refresh toolbar button: a circular arrow. */
    final class Refresh extends View {
        final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        final RectF arc = new RectF();
        final Path arrow = new Path();

        Refresh(Context context) {
            super(context);
            setFocusable(true);
            setContentDescription("Sample catalogue — no network refresh in this trial");
            // A click emits topExit 4.
            setOnClickListener(view -> emit("topExit", 4));
        }

        @Override protected void onFocusChanged(boolean gainFocus, int direction, Rect previous) {
            super.onFocusChanged(gainFocus, direction, previous);
            styleButton();
            toolFocused(LiveToolbar.REFRESH, gainFocus);
        }

        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float cx = getWidth() / 2f;
            float cy = getHeight() / 2f;
            float radius = dp(5.5f);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(dp(1.5f));
            p.setStrokeCap(Paint.Cap.ROUND);
            p.setColor(isFocused() ? onAccent : text);
            arc.set(cx - radius, cy - radius, cx + radius, cy + radius);
            // The arc runs from 40° round to 320°, leaving a gap on the right. The arrowhead sits
            // at the 320° end, whose cosine and sine are about 0.77 and −0.64.
            canvas.drawArc(arc, 40f, 280f, false, p);

            p.setStyle(Paint.Style.FILL);
            arrow.reset();
            float ox = cx + radius * 0.77f;
            float oy = cy - radius * 0.64f;
            arrow.moveTo(ox + dp(1.4f), oy + dp(1.8f));
            arrow.lineTo(ox - dp(2.4f), oy + dp(1.0f));
            arrow.lineTo(ox + dp(0.9f), oy - dp(2.4f));
            arrow.close();
            canvas.drawPath(arrow, p);
        }

        @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                // Toolbar slot REFRESH, with the same stepping as the guide button.
                focusTool(LiveToolbar.next(LiveToolbar.REFRESH,
                        keyCode == KeyEvent.KEYCODE_DPAD_LEFT ? -1 : 1, toolEnabled()));
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                focusUp();
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                focusChannels();
                return true;
            }
            return super.onKeyDown(keyCode, event);
        }
    }

    /** Key hints along the bottom edge, wrapped onto as many rows as the width
     *  needs; the BACK hint shows only while a search filter is active. */
    final class Footer extends View {
        /**
         * Key caps and labels pair by index; the last entry, BACK, is shown only while a drawer
         * filter is active.
         */
        final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        final String[] keys = {"OK", "▶", "«»", "BACK"};
        int lineHeight;
        int rows;

        Footer(Context context) {
            super(context);
            setFocusable(false);
            setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        String label(int index) {
            if (index == 0) return "Show";
            if (index == 1) return "Channels";
            if (index == 2) return "Add-ons";
            return realMode && !filterQuery.isEmpty() ? "Clear search" : "LIVE";
        }

        int shown() {
            return realMode && !filterQuery.isEmpty() ? keys.length : keys.length - 1;
        }

        /**
         * Key cap width: bold 8.5sp key text plus 6dp padding.
         */
        float keyWidth(int index) {
            p.setTypeface(bold);
            p.setTextSize(sp(8.5f));
            return p.measureText(keys[index]) + dp(6f);
        }

        float entryWidth(int index) {
            float width = keyWidth(index);
            p.setTypeface(regular);
            p.setTextSize(sp(9.5f));
            return width + dp(4f) + p.measureText(label(index));
        }

        /**
         * Row index for each shown entry, laid out by LiveFooterLayout with 8dp less than the
         * width and a 7dp gap.
         */
        int[] placement(float width) {
            int n = shown();
            float[] widths = new float[n];
            for (int i = 0; i < n; i++) widths[i] = entryWidth(i);
            return LiveFooterLayout.rows(widths, width - dp(8f), dp(7f));
        }

        void resize() {
            p.setTypeface(regular);
            p.setTextSize(sp(9.5f));
            Paint.FontMetrics m = p.getFontMetrics();
            lineHeight = (int) Math.ceil(m.bottom - m.top) + dp(5f);
            // Before layout the footer has no width, so 200dp is assumed.
            rows = LiveFooterLayout.count(placement(getWidth() > 0 ? getWidth() : dp(200f)));
            int height = LiveFooterLayout.height(rows, lineHeight, getResources().getDisplayMetrics().density);
            ViewGroup.LayoutParams lp = getLayoutParams();
            if (lp != null && lp.height != height) {
                lp.height = height;
                setLayoutParams(lp);
            }
            invalidate();
        }

        @Override protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            // Resizes only when the new width changes the row count.
            if (LiveFooterLayout.count(placement(w)) != rows) resize();
        }

        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            p.setStyle(Paint.Style.FILL);
            p.setColor(line);
            canvas.drawRect(0, 0, getWidth(), dp(1f), p);
            int[] place = placement(getWidth());
            float x = dp(4f);
            int current = 0;
            // x restarts at the left edge whenever the entry moves to a new row.
            for (int i = 0; i < place.length; i++) {
                if (place[i] != current) {
                    current = place[i];
                    x = dp(4f);
                }
                entry(canvas, i, x, lineHeight * current + dp(6f));
                x += entryWidth(i) + dp(7f);
            }
        }

        void entry(Canvas canvas, int index, float x, float top) {
            float keyW = keyWidth(index);
            p.setTypeface(regular);
            p.setTextSize(sp(9.5f));
            Paint.FontMetrics m = p.getFontMetrics();
            // Key cap and label share one baseline centred in the line.
            float baseline = top + (lineHeight - m.bottom - m.top) / 2f;
            p.setColor(selected);
            canvas.drawRoundRect(x, top + dp(1.5f), x + keyW, top + lineHeight - dp(1.5f),
                    dp(4f), dp(4f), p);
            p.setTypeface(bold);
            p.setTextSize(sp(8.5f));
            p.setColor(text);
            canvas.drawText(keys[index], x + dp(3f), baseline, p);
            p.setTypeface(regular);
            p.setTextSize(sp(9.5f));
            p.setColor(muted);
            canvas.drawText(label(index), x + keyW + dp(4f), baseline, p);
        }
    }

    /** Centred "value / total" counter, sized for the widest digits up to the
     *  limit so its box stays the same while the numbers change; nothing is
     *  drawn while the value is not positive. */
    final class PositionNumber extends View {

        /**
         * value is the number shown, total the number after the slash, and limit the largest value
         * the box is sized for.
         */
        final Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Rect digits = new Rect();
        int value = 1;
        int limit = 50;
        int total = 50;
        int width, height;

        PositionNumber(Context context) {
            super(context);
            setFocusable(false);
            setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            ink.setTypeface(bold);
            ink.setFontFeatureSettings("tnum");
            ink.setTextAlign(Paint.Align.CENTER);
            ink.setColor(text);
            font(10.5f);
        }

        /**
         * Sizes the box for the widest digits at the limit's length, twice, plus " / ". Example:
         * limit 120 measures "000" to "999" and takes the widest. It requests layout only when the
         * size changes.
         */
        void dimensions() {
            String widest = new String(new char[Math.max(1, String.valueOf(Math.max(1, limit)).length())])
                    .replace('\0', '0');
            float numeral = 0f;
            for (char c = '0'; c <= '9'; c++) {
                numeral = Math.max(numeral, ink.measureText(widest.replace('0', c)));
            }
            Paint.FontMetrics m = ink.getFontMetrics();
            int w = (int) Math.ceil(numeral * 2f + ink.measureText(" / ")) + dp(1f);
            int h = (int) Math.ceil(m.descent - m.ascent);
            if (width != w || height != h) {
                width = w;
                height = h;
                requestLayout();
            }
            invalidate();
        }

        void font(float sp) {
            ink.setTextSize(StyledLiveBrowserView.this.sp(sp));
            dimensions();
        }

        /**
         * A change in the limit can change the digit count and so the box size.
         */
        void maximum(int maximum) {
            if (limit == maximum) return;
            limit = Math.max(1, maximum);
            dimensions();
        }

        void color(int color) {
            if (ink.getColor() != color) {
                ink.setColor(color);
                invalidate();
            }
        }

        void number(int value) {
            if (this.value == value) return;
            this.value = value;
            invalidate();
        }

        void total(int total) {
            if (this.total == total) return;
            this.total = total;
            invalidate();
        }

        @Override protected void onMeasure(int widthSpec, int heightSpec) {
            // Reports the fixed size from dimensions, within the parent's constraints.
            setMeasuredDimension(resolveSize(width, widthSpec), resolveSize(height, heightSpec));
        }

        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if (value <= 0) return;
            // Centres on the digit glyph bounds rather than the font box, so the numbers sit
            // visually centred.
            ink.getTextBounds("0123456789", 0, 10, digits);
            canvas.drawText(value + " / " + total, getWidth() / 2f,
                    getHeight() / 2f - (digits.top + digits.bottom) / 2f, ink);
        }
    }

    /** Provider heading box showing the provider name and its channel count. */
    final class ProviderBar extends View {
        String name = "";
        int count = -1;

        ProviderBar(Context context) {
            super(context);
            setFocusable(false);
            setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        void show(String name, int count) {
            // Redraws only when the name or count changes.
            if (name.equals(this.name) && count == this.count) return;
            this.name = name;
            this.count = count;
            setContentDescription(name + ", " + LiveProviderHeading.count(count));
            invalidate();
        }

        /**
         * Follows providerBoxHeight once measureRows has set it.
         */
        void resize() {
            ViewGroup.LayoutParams lp = getLayoutParams();
            if (lp != null && providerBoxHeight > 0 && lp.height != providerBoxHeight) {
                lp.height = providerBoxHeight;
                setLayoutParams(lp);
            }
        }

        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            drawProviderBox(canvas, headingPaint, 0f, 0f, getWidth(), getHeight(), name, count);
        }
    }

    /** Keeps a focused row a margin away from the list edges; group lists also
     *  realign their groups after the scroll. */
    final class EdgeLayout extends LinearLayoutManager {
        final boolean group;

        EdgeLayout(Context context, boolean group) {
            super(context);
            this.group = group;
        }

        /**
         * Header rows use the default behaviour. Other rows scroll so they stay two row heights
         * clear of the top and bottom, using LiveDenseLayout.edgeScroll. Drawer lists then align
         * provider boxes in the scroll direction. Returns true if anything moved.
         */
        @Override public boolean requestChildRectangleOnScreen(
                RecyclerView parent, View child, Rect rect,
                boolean immediate, boolean focusedChildVisible) {
            if (!(child instanceof Row) || ((Row) child).header) {
                return super.requestChildRectangleOnScreen(parent, child, rect,
                        immediate, focusedChildVisible);
            }
            boolean moved = false;
            int edgeScroll = LiveDenseLayout.edgeScroll(
                    getDecoratedTop(child) - parent.getPaddingTop(),
                    getDecoratedBottom(child) - parent.getPaddingTop(),
                    parent.getHeight() - parent.getPaddingTop()
                            - (group ? dp(2f) : parent.getPaddingBottom()),
                    2 * (group ? groupHeight : channelHeight + dp(1f)));
            if (edgeScroll != 0) {
                parent.scrollBy(0, edgeScroll);
                moved = true;
            }
            // Group alignment gets the scroll direction; it is skipped while
            // the list is computing its layout.
            int aligned = group && !parent.isComputingLayout()
                    ? alignGroups(edgeScroll > 0 ? 1 : edgeScroll < 0 ? -1 : 0, child) : 0;
            return moved || aligned != 0;
        }
    }

    /**
     * One list row. For channels it draws number, logo, name, detail, badges and progress; for the
     * drawer, a category entry, provider heading, section label or divider. Keys on it drive
     * navigation, selection and presses.
     */
    final class Row extends View {
        final boolean group;
        final int kind; // SECTION draws the XC service label, DIVIDER a divider line
        final boolean header;
        /**
         * Category index for drawer rows and channel position for channel rows; set at bind.
         */
        int index;
        /**
         * Provider index the row belongs to, used for headings and alignment.
         */
        int headerIndex;
        long marqueeStart = -1L;
        boolean rule;
        final TextPaint p = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        final RectF rect = new RectF();

        Row(Context context, boolean group, int kind) {
            super(context);
            this.group = group;
            this.kind = kind;
            // Kind ROW is a focusable entry, DIVIDER a divider, anything else a header.
            header = kind != LiveDrawerIndex.ROW;
            setFocusable(!header);
            setFocusableInTouchMode(!header);
            int height;
            // Kind DIVIDER takes the divider height and every other non-ROW kind the header height.
            // Heights are read once here, so rows built earlier keep their old size.
            if (kind == LiveDrawerIndex.DIVIDER) height = dividerHeight;
            else if (header) height = headerHeight;
            else if (group) height = groupHeight;
            else height = channelHeight + dp(1f);
            setLayoutParams(new RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, height));
        }

        String provider() {
            return providerName(headerIndex);
        }

        @Override protected void onFocusChanged(boolean gainFocus, int direction, Rect previous) {
            super.onFocusChanged(gainFocus, direction, previous);
            // The marquee clock runs only while the row holds focus.
            marqueeStart = gainFocus ? SystemClock.uptimeMillis() : -1L;
            invalidate();
            // A channel row losing focus cancels a press begun on it, so a long press cannot fire
            // for a row no longer focused.
            if (!gainFocus && !group && press.index() == index) clearPress();
            // Focus arriving updates the drawer or channel target, so state follows focus however
            // it moved.
            if (gainFocus) {
                if (group) {
                    state.drawerTarget = index;
                    updateDrawerChrome();
                } else {
                    state.target = index;
                }
            }
        }

        /**
         * In real mode, OK or ENTER release on a channel row resolves the press; other keys and
         * rows use the default handling.
         */
        @Override public boolean onKeyUp(int keyCode, KeyEvent event) {
            if ((keyCode != KeyEvent.KEYCODE_DPAD_CENTER && keyCode != KeyEvent.KEYCODE_ENTER)
                    || !realMode || group || header) {
                return super.onKeyUp(keyCode, event);
            }
            // The pending long press is cancelled before the release is resolved, so it cannot
            // fire after the key is up. Only a result of SHORT from press.up counts as a short
            // press.
            handler.removeCallbacks(longTask);
            if (press.up(index, state.category, event.isCanceled())
                    == LivePress.SHORT) shortPress(index);
            return true;
        }

        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if (kind == LiveDrawerIndex.DIVIDER) {
                // Divider: a 1dp line across the middle, inset 10dp each side.
                paint(10, line, false);
                float y = getHeight() / 2f;
                canvas.drawRect(dp(10), y, getWidth() - dp(10), y + dp(1), p);
                return;
            }
            if (kind == LiveDrawerIndex.SECTION) {
                paint(9.5f, neon(accent), true); p.setLetterSpacing(.14f);
                Paint.FontMetrics m = p.getFontMetrics();
                canvas.drawText("XC SERVICE", dp(12),
                        (getHeight() + dp(8) - m.bottom - m.top) / 2f, p);
                p.setLetterSpacing(0);
                return;
            }
            if (header) {
                // Headings draw a provider box 4dp from the top, with a count only in real mode
                // for a known provider.
                drawProviderBox(canvas, p, 0, dp(4), getWidth(), providerBoxHeight, provider(),
                        realMode && headerIndex >= 0 ? drawerIndex.totals.get(headerIndex) : -1);
                return;
            }
            boolean focused = isFocused();
            // Group rows highlight the current category; channel rows highlight the playing
            // channel only in sample mode.
            boolean groupSelected = group && index == state.category;
            boolean channelSelected = !group && !realMode && state.channel(state.category, index) == state.playing;
            boolean selectedRow = groupSelected || channelSelected;
            int neon = neon(accent), focusNeon = neon(focus);
            float h = group ? getHeight() : channelHeight;
            // Focused rows get two translucent glow layers before the body is drawn 3dp inside
            // them.
            if (focused) {
                paint(10, alphaColor(focusNeon, 22), false);
                rect.set(0, 0, getWidth(), h);
                canvas.drawRoundRect(rect, dp(12), dp(12), p);
                p.setColor(alphaColor(focusNeon, 40));
                rect.inset(dp(1), dp(1));
                canvas.drawRoundRect(rect, dp(11), dp(11), p);
            }
            rect.set(
                    dp(focused ? 3 : 1),
                    dp(focused ? 3 : 1),
                    getWidth() - dp(focused ? 3 : 1),
                    h - dp(focused ? 3 : 1));
            // Unfocused group rows use Color.TRANSPARENT, so no body fill appears.
            paint(10, focused ? (group ? focusNeon : selected) : (group ? Color.TRANSPARENT : background), false);
            canvas.drawRoundRect(rect, dp(9), dp(9), p);
            if (focused && !group) {
                p.setStyle(Paint.Style.STROKE);
                p.setStrokeWidth(dp(1.5f));
                p.setColor(focusNeon);
                canvas.drawRoundRect(rect, dp(9), dp(9), p);
            }
            if (group) {
                String role = realMode && index >= 0 && index < real.categories.length
                        ? real.categories[index].kind : "";
                paint(12.5f, text, focused);
                Paint.FontMetrics m = p.getFontMetrics();
                float y = (h - m.bottom - m.top) / 2f;
                float left = dp(11);
                // Icon colour: on-accent when focused, accent for the current category, text for
                // service entries, muted otherwise.
                int icon = focused ? onAccent : selectedRow ? neon(accent)
                        : "service".equals(role) ? text : muted;
                if (!role.isEmpty()) {
                    drawRoleIcon(canvas, role, dp(12), h / 2f, icon);
                    left = dp(34);
                }
                if ("service".equals(role)) {
                    drawSwitch(canvas, getWidth() - dp(22), h / 2f, icon);
                    String label = rowLabel(index);
                    float labelRight = getWidth() - left - dp(40);
                    text(canvas, label, left, y, labelRight, 12.5f, focused ? onAccent : text, true);
                    return;
                }
                // The current category without a role icon gets a small accent dot on the left,
                // pushing the name to 17dp.
                if (selectedRow && role.isEmpty()) {
                    p.setColor(alphaColor(neon, 24));
                    canvas.drawCircle(dp(8), h / 2f, dp(4.5f), p);
                    p.setColor(focused ? onAccent : neon);
                    canvas.drawCircle(dp(8), h / 2f, dp(2), p); left = dp(17);
                }
                String count = realMode ? real.categories[index].countLabel : "";
                paint(10.5f, focused ? onAccent : muted, false);
                // Real mode reserves room for "9,999" or the count, whichever is wider, so names
                // end at the same place down the list.
                float right = realMode
                        ? Math.max(p.measureText("9,999"), p.measureText(count)) + dp(12)
                        : 0f;
                text(canvas, rowLabel(index), left, y, getWidth() - left - right - dp(12),
                        12.5f, focused ? onAccent : selectedRow ? neon : text, focused);
                if (!count.isEmpty()) {
                    paint(10.5f, focused ? onAccent : muted, false);
                    canvas.drawText(count, getWidth() - dp(10) - p.measureText(count), y, p);
                }
                return;
            }
            if (realMode) {
                drawReal(canvas, focused, h);
                return;
            }
            int c = state.channel(state.category, index);
            int slot = LiveDenseSamples.slot(c);
            numbers.setColor(focused ? neon : muted);
            Paint.FontMetrics nm = numbers.getFontMetrics();
            // Sample channel numbers start at 101.
            String number = String.valueOf(101 + c);
            int numberRight = dp(7) + numberWidth - dp(6);
            canvas.drawText(number, numberRight - numbers.measureText(number),
                    (h - nm.bottom - nm.top) / 2f, numbers);
            int iconLeft = dp(7) + numberWidth + dp(2);
            int left = iconLeft + dp(56);
            float iconTop = (h - dp(28)) / 2f;
            rect.set(iconLeft, iconTop, iconLeft + dp(46), iconTop + dp(28));
            paint(10, slot == 4 ? surface : 0xFFF3F8FC, false);
            canvas.drawRoundRect(rect, dp(5), dp(5), p);
            rect.inset(dp(4), dp(4));
            p.setColor(LiveDenseSamples.COLORS[slot]);
            canvas.drawRoundRect(rect, dp(3), dp(3), p);
            paint(slot == 5 ? 7.5f : 10.5f, slot == 4 ? muted : slot == 3 ? 0xFF14212B : 0xFFF3F8FC, true);
            Paint.FontMetrics km = p.getFontMetrics();
            float mw = p.measureText(LiveDenseSamples.MARKS[slot]);
            canvas.drawText(LiveDenseSamples.MARKS[slot], iconLeft + dp(23) - mw / 2f,
                    h / 2f - (km.bottom + km.top) / 2f, p);

            paint(12.5f, text, true); Paint.FontMetrics title = p.getFontMetrics();
            paint(10.5f, muted, false); Paint.FontMetrics sub = p.getFontMetrics();
            // Centres the stacked title and subtitle, with a 5dp gap, and returns the title
            // baseline.
            float ty = (h - (title.bottom - title.top + sub.bottom - sub.top + dp(5))) / 2f - title.top;
            int textLeft = left;
            int right = getWidth() - dp(74);
            // Playing sample rows get three small accent bars before the name.
            if (selectedRow) {
                paint(10, neon, false);
                for (int b = 0; b < 3; b++) {
                    canvas.drawRoundRect(textLeft + dp(b * 3), ty - dp(b % 2 * 4 + 5),
                            textLeft + dp(b * 3 + 1.7f), ty, dp(.6f), dp(.6f), p);
                }
                textLeft += dp(14);
            }
            text(canvas, LiveDenseSamples.name(c), textLeft, ty, right - textLeft, 12.5f,
                    selectedRow ? neon : text, true);
            ty += title.bottom + dp(1) - sub.top;
            String meta = slot == 4 ? "No guide for this sample"
                    : LiveDenseSamples.SHOWS[slot] + " · " + LiveDenseSamples.LEFT[slot];
                text(canvas, meta, left, ty, right - left, 10.5f, muted, false);
            // Slot 4 gets neither a progress bar nor an HD badge. Slot 8 gets the bar but no badge.
            if (slot != 4) {
                ty += sub.bottom + dp(2);
                // The bar is capped at 150dp. The fill is that width times PROGRESS[slot], so 0.4
                // gives 60dp.
                int width = Math.min(dp(150), right - left);
                paint(10, line, false);
                canvas.drawRoundRect(left, ty, left + width, ty + dp(2), dp(1), dp(1), p);
                p.setColor(focused ? focusNeon : selectedRow ? neon : muted);
                canvas.drawRoundRect(left, ty, left + width * LiveDenseSamples.PROGRESS[slot],
                        ty + dp(2), dp(1), dp(1), p);
                if (slot != 8) {
                    rect.set(getWidth() - dp(64), h / 2f - dp(7), getWidth() - dp(44), h / 2f + dp(7));
                    paint(10, surface, false); canvas.drawRoundRect(rect, dp(4), dp(4), p);
                    text(canvas, "HD", getWidth() - dp(61), h / 2f + dp(3), dp(17),
                            8.5f, muted, true);
                }
            }
        }

        /**
         * Draws a real channel row. A missing item triggers need() and shows status text. The
         * logo, or the name's first letter, sits in a 46×28dp box after the number column. Detail
         * is the current programme with time left and a progress bar, a no-guide note, or the
         * item's detail. Quality badge, equaliser and favourite heart take space from the right.
         */
        void drawReal(Canvas canvas, boolean focused, float height) {
            LiveChannelStore.Category category = state.category < real.categories.length ? real.categories[state.category] : null; LiveChannelStore.Channel item = real.get(state.category, index);
            if (item == null) need(index);
            boolean playing = item != null && item.playing && !item.unavailable;
            int rail = neon(accent);
            int focusRail = neon(focus);
            numbers.setColor(focused ? rail : muted);
            Paint.FontMetrics metrics = numbers.getFontMetrics();
            // Numbers are 1-based and only shown on channel rows, not on status rows past the
            // loaded count.
            if (category != null && index < category.count) canvas.drawText(String.valueOf(index + 1), dp(7) + numberWidth - dp(6) - numbers.measureText(String.valueOf(index + 1)), (height - metrics.bottom - metrics.top) / 2, numbers);
            // Logo box starts after the number column; the text column starts after the logo box.
            int x = dp(7) + numberWidth + dp(2), textX = dp(56) + x;
            float top = (height - dp(28)) / 2;
            Bitmap logo = item == null ? null : logos.get(item.logo, this::invalidate);
            rect.set(x, top, dp(46) + x, dp(28) + top);
            if (logo != null) {
                // Fits the logo in 40×22dp, keeping its aspect. Example at density 2: a 200×50
                // logo scales by min(80/200, 44/50) = 0.4 to 80×20px.
                float scale = Math.min((float) dp(40) / logo.getWidth(), (float) dp(22) / logo.getHeight());
                float drawn = logo.getWidth() * scale, drawnHeight = logo.getHeight() * scale;
                logoRect.set((dp(46) - drawn) / 2 + x, (height - drawnHeight) / 2, x + (dp(46) + drawn) / 2, (height + drawnHeight) / 2);
                p.setFilterBitmap(true); canvas.drawBitmap(logo, null, logoRect, p);
            } else if (item != null && !item.name.trim().isEmpty()) {
                String initial = item.name.trim().substring(0, 1).toUpperCase(Locale.getDefault());
                paint(12, muted, true);
                Paint.FontMetrics font = p.getFontMetrics();
                canvas.drawText(initial, x + dp(23) - p.measureText(initial) / 2, height / 2f - (font.bottom + font.top) / 2, p);
            }
            long now = System.currentTimeMillis();
            boolean currentGuide = item != null && !item.unavailable && LiveGuideText.current(item.guide, item.guideStart, item.guideEnd, now);
            // Detail is the current programme plus time left; otherwise "No guide" when flagged
            // with no detail; otherwise the item's detail; empty without an item.
            String name = item != null ? item.name : realName(index), detail = currentGuide ? item.guide.trim() + " \u00b7 " + LiveGuideText.left(item.guideEnd, now) : item != null && item.guideNone && item.detail.isEmpty() ? "No guide for this channel" : item != null ? item.detail : "";
            // Unavailable channels use muted names and playing ones the accent. A favourite
            // reserves 30dp on the right for the heart.
            int nameColor = item != null && item.unavailable ? muted : playing ? rail : text; float right = getWidth() - dp(item != null && item.favourite ? 30 : 12);
            if (item != null && !item.quality.isEmpty()) {
                paint(8.5f, muted, true);
                float qualityWidth = p.measureText(item.quality) + dp(8);
                badgeRect.set(right - qualityWidth, height / 2f - dp(7), right, height / 2f + dp(7));
                p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(dp(1)); p.setColor(line); canvas.drawRoundRect(badgeRect, dp(4), dp(4), p);
                p.setStyle(Paint.Style.FILL); paint(8.5f, muted, true); canvas.drawText(item.quality, right - qualityWidth + dp(4), height / 2f + dp(3), p);
                right -= qualityWidth + dp(6);
            }
            if (playing) { equaliser(canvas, right - dp(13), height / 2f, rail); right -= dp(19); }
            paint(12.5f, text, true); Paint.FontMetrics titleFont = p.getFontMetrics();
            paint(10.5f, muted, false); Paint.FontMetrics detailFont = p.getFontMetrics();
            // Title alone is centred; with detail the stack adds its line and a 5dp gap (1dp when
            // no programme is current).
            float stack = titleFont.bottom - titleFont.top + (detail.isEmpty() ? 0 : detailFont.bottom - detailFont.top + dp(currentGuide ? 5 : 1)), titleY = (height - stack) / 2 - titleFont.top;
            if (focused && marqueeStart >= 0) {
                // The focused name scrolls only when it overflows the space left of the badges.
                paint(12.5f, nameColor, true); float nameWidth = p.measureText(name), width = right - textX;
                if (nameWidth > width) {
                    float density = getResources().getDisplayMetrics().density; long elapsed = SystemClock.uptimeMillis() - marqueeStart;
                    canvas.save(); canvas.clipRect(textX, 0, right, height); canvas.drawText(name, textX - LiveToolbar.marquee(elapsed, nameWidth - width, density), titleY, p); canvas.restore();
                    if (!LiveToolbar.marqueeDone(elapsed, nameWidth - width, density)) postInvalidateOnAnimation();
                } else text(canvas, name, textX, titleY, width, 12.5f, nameColor, true);
            } else text(canvas, name, textX, titleY, right - textX, 12.5f, nameColor, true);
            if (!detail.isEmpty()) {
                float detailY = titleY + titleFont.bottom + dp(1) - detailFont.top, width = right - textX; text(canvas, detail, textX, detailY, width, 10.5f, muted, false);
                if (currentGuide) {
                    float barTop = detailY + detailFont.bottom + dp(2), barWidth = Math.min(dp(150), width);
                    paint(10, line, false); canvas.drawRoundRect(textX, barTop, textX + barWidth, barTop + dp(2), dp(1), dp(1), p);
                    p.setColor(focused ? focusRail : rail); canvas.drawRoundRect(textX, barTop, textX + barWidth * LiveGuideText.progress(item.guideStart, item.guideEnd, now), barTop + dp(2), dp(1), dp(1), p);
                }
            }
            if (item != null && item.favourite) heart(canvas, getWidth() - dp(20), height / 2f, dp(12), neon(accent));
        }
        void equaliser(Canvas canvas, float x, float y, int color) {
            // Three 2.2dp bars of different heights, all ending 11dp below the top.
            paint(10, color, false); y -= dp(6);
            float[][] bars = {{1.2f, 5}, {4.9f, 1.5f}, {8.6f, 3.8f}};
            for (float[] bar : bars) canvas.drawRoundRect(x + dp(bar[0]), y + dp(bar[1]), x + dp(bar[0] + 2.2f), y + dp(11), dp(0.7f), dp(0.7f), p);
        }
        @Override public boolean onKeyDown(int code, KeyEvent event) {
            if (header) { return super.onKeyDown(code, event); }
            // MENU on a loaded real channel opens the favourite menu once per press; the key is
            // consumed either way.
            if (realMode && !group && code == KeyEvent.KEYCODE_MENU) {
                if (event.getRepeatCount() == 0 && real.get(state.category, index) != null) {
                    clearPress();
                    liveEvent("favouriteMenu", state.category, index);
                }
                return true;
            }
            // Rewind / fast-forward jump between groups in the drawer.
            if (group && (code == KeyEvent.KEYCODE_MEDIA_REWIND || code == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD)) { focus(true, realMode ? drawerIndex.jump(state.drawerTarget, code == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD ? 1 : -1) : LiveDenseLayout.groupJump(state.drawerTarget, code == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD ? 1 : -1, starts)); return true; }
            // Channel steps are ±1 for DOWN and UP and ±8 for fast-forward and rewind. In the real
            // drawer each step goes through drawerIndex.next, so hidden and header rows are
            // skipped; UP from the first shown category moves to the search field.
            if (code == KeyEvent.KEYCODE_DPAD_DOWN || code == KeyEvent.KEYCODE_DPAD_UP || code == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD || code == KeyEvent.KEYCODE_MEDIA_REWIND) {
                int delta = code == KeyEvent.KEYCODE_DPAD_DOWN ? 1 : code == KeyEvent.KEYCODE_DPAD_UP ? -1 : code == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD ? 8 : -8;
                int position = group ? state.drawerTarget : state.target;
                if (realMode && group) {
                    if (code == KeyEvent.KEYCODE_DPAD_UP && drawerIndex.first() == position) { drawerSearch.requestFocus(); return true; }
                    for (int step = 0; step < Math.abs(delta); step++) position = drawerIndex.next(position, delta < 0 ? -1 : 1);
                    focus(true, position); return true;
                }
                // UP on the first channel leaves the list for the toolbar.
                if (!group && position == 0 && delta < 0) { categories.requestFocus(); return true; }
                focus(group, position + delta);
                return true;
            }
            if (code == KeyEvent.KEYCODE_DPAD_LEFT) {
                if (!group) openDrawer();
                return true;
            }
            if (code == KeyEvent.KEYCODE_DPAD_RIGHT) {
                // RIGHT in the drawer closes it without committing. On a loaded real channel with
                // the guide enabled, it requests that channel's schedule once per press.
                if (group) closeDrawer(false);
                else if (realMode && guideEnabled && realActive && event.getRepeatCount() == 0 && real.get(state.category, index) != null) {
                    clearPress();
                    trace("schedule");
                    liveEvent("schedule", state.category, index);
                }
                return true;
            }
            // OK on real channel rows: the first down starts press tracking and the long-press
            // timer. Repeats ask the press tracker whether the hold counts as long yet.
            if ((code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER) && realMode && !group) {
                if (event.getRepeatCount() == 0) {
                    handler.removeCallbacks(longTask);
                    press.down(index, state.category);
                    handler.postDelayed(longTask, ViewConfiguration.getLongPressTimeout());
                } else if (press.repeat(index, event.isLongPress(), event.getEventTime() - event.getDownTime(), ViewConfiguration.getLongPressTimeout()) == LivePress.LONG) openFavourite();
                return true;
            }
            if (code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER) {
                // Repeats are ignored so holding OK does not select repeatedly.
                if (event.getRepeatCount() > 0) return true;
                if (group) closeDrawer(true);
                else if (realMode) {
                    LiveChannelStore.Category category = real.categories[state.category];
                    if (index >= category.count) {
                        if (category.more) liveEvent("page", state.category, index);
                        else if (category.error) liveEvent("retry", state.category, index);
                    } else if (real.get(state.category, index) != null) {
                        liveEvent(real.get(state.category, index).unavailable ? "options" : "select", state.category, index);
                    } else need(index);
                } else {
                    state.select();
                    repaint(channels);
                    emit("topSettled", 2);
                }
                return true;
            }
            return super.onKeyDown(code, event);
        }

        /**
         * Sets fill style, colour, typeface and size on the row's shared paint.
         */
        void paint(float sp, int color, boolean bold) {
            p.setStyle(Paint.Style.FILL);
            p.setColor(color);
            p.setTypeface(bold ? StyledLiveBrowserView.this.bold : regular);
            p.setTextSize(StyledLiveBrowserView.this.sp(sp));
        }

        /**
         * Ellipsises to the width, with a negative width treated as zero.
         */
        void text(Canvas canvas, String value, float x, float baseline, float width,
                  float sp, int color, boolean bold) {
            paint(sp, color, bold);
            canvas.drawText(TextUtils.ellipsize(value, p,
                    Math.max(0f, width), TextUtils.TruncateAt.END).toString(), x, baseline, p);
        }

    }

    /**
     * Receives field text after each edit.
     */
    interface Callback {
        void text(String value);
    }

    /**
     * Draws a span as a key cap: bold text on a rounded "selected" box 10dp wider than the text,
     * inset 2dp. The paint's typeface and colour are restored afterwards because the paint belongs
     * to the text layout.
     */
    final class KeyCapSpan extends ReplacementSpan {
        @Override public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt metrics) {
            Typeface font = paint.getTypeface();
            paint.setTypeface(bold);
            int used = Math.round(paint.measureText(text, start, end)) + dp(10);
            paint.setTypeface(font);
            return used;
        }
        @Override public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
            Typeface font = paint.getTypeface(); int color = paint.getColor();
            float width = getSize(paint, text, start, end, null);
            paint.setColor(selected); canvas.drawRoundRect(x + dp(2), top, x + width - dp(2), bottom, dp(4), dp(4), paint);
            paint.setTypeface(bold); paint.setColor(StyledLiveBrowserView.this.text);
            canvas.drawText(text, start, end, x + dp(5), y, paint);
            paint.setTypeface(font); paint.setColor(color);
        }
    }
}
