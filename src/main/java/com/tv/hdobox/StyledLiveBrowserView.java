package com.tv.hdobox;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextPaint;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.events.RCTEventEmitter;

public final class StyledLiveBrowserView extends FrameLayout {
    final class Host extends FrameLayout {
        Host(Context context) { super(context); }
        /**
         * Any key press counts as interaction. BACK is consumed on both down and up so it never
         * reaches the parent, and back() fires only on the first down; holding the key does not
         * repeat it.
         */
        @Override public boolean dispatchKeyEvent(KeyEvent event) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) interacted = true;
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) back();
                return true;
            }
            return super.dispatchKeyEvent(event);
        }
    }

    int channelHeight;
    Runnable channelTask;
    int dividerHeight;
    Runnable filterTask;
    View focusOwner;
    ViewTreeObserver focusTree;
    int groupHeight;
    boolean guideMode;
    Runnable guideQueryTask;
    int headerHeight;
    int numberWidth;
    int providerBoxHeight;
    final LiveStyleState state = new LiveStyleState();
    final LiveChannelStore real = new LiveChannelStore();
    final LiveDrawerIndex drawerIndex = new LiveDrawerIndex();
    int realCategoryCount = 0;
    String filterQuery = "";
    String publishedOwner = null;
    int identityEpoch = -1;
    int filterSaved = -1, filterSavedOffset = 0;
    boolean realMode = true;
    final LiveModeGate mode = new LiveModeGate();
    String liveStatus = "";
    final LivePress press = new LivePress();
    final Runnable longTask = this::longPress;
    boolean pageVisible = true, drawerShown = false, guideSeen = false;
    boolean wasActive = true;
    String channelQuery = "";
    String lastVisible = "";
    int channelQueryCat = -1;
    int savedSoftInput = -1;
    final Runnable visibleTask = this::emitVisible;
    final LiveTrace transition = new LiveTrace(40, 5000L);
    final Runnable tickTask = this::minuteTick;
    final TextPaint headingPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    final RectF headingRect = new RectF();
    final RectF logoRect = new RectF();
    boolean toldInteraction = false, toldInput = false;
    int guideResults = -1;
    long preSearchAt = 0L;
    final Paint iconPaint = strokePaint();
    final Path iconPath = new Path();
    final RectF iconRect = new RectF();
    boolean realActive = true;
    boolean pagePending = false;
    final Handler handler = new Handler(Looper.getMainLooper());
    final Rows channelRows = new Rows(false);
    final Rows groupRows = new Rows(true);
    int[] starts = LiveDenseLayout.groupStarts(50);
    int pinnedGroup = -1;
    int shownPosition = -1;
    int shownTotal = -1;
    String providerName = "";
    String searchHint = "Search channels";
    boolean guideEnabled = false;
    boolean menuRetry = false;
    boolean typing = false;
    int toolFocus = -1;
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
    final TextPaint numbers = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    int generation = 0;
    int attemptEpoch = 0, upTarget = 0;
    final LiveLayoutGate layoutGate = new LiveLayoutGate();
    boolean dead = false, layoutQueued = false, leaving = false;
    boolean interacted = false, pendingFocus = false, nativeUp = false, holdingFocus = false;
    /**
     * Logs only when focus leaves this view, coming from inside or from nowhere, and tags the move
     * when the new owner's id equals upTarget.
     */
    final ViewTreeObserver.OnGlobalFocusChangeListener focusWatcher = (oldFocus, newFocus) -> {
        if (newFocus != null && !inside(newFocus) && (oldFocus == null || inside(oldFocus)))
            trace("focus-out " + newFocus.getClass().getSimpleName() + (newFocus.getId() == upTarget ? " tab" : ""));
        // Bumping attemptEpoch makes any check that saved the old value see a change, so a focus
        // attempt already under way counts as stale.
        if (LiveDenseLayout.cancelFocus(pendingFocus, inside(newFocus), newFocus == focusOwner)) {
            pendingFocus = false;
            attemptEpoch++;
        }
    };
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

    public StyledLiveBrowserView(Context context) {
        super(context);
        logos = new LiveLogoCache(context);
        setFocusable(true);
        // This view is focusable itself, but its children get the first chance at focus.
        setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);
        setClipChildren(true);
        // createFromAsset throws when the asset is absent, and the catch keeps the defaults
        // assigned in the field initializers.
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
        addView(body, new FrameLayout.LayoutParams(-1, -1));
        guideView = new LiveGuideView(context, new LiveGuideView.Owner() {
            @Override public void guideAction(int action, int value) {
                guideActionFromView(action, value);
            }

            @Override public Bitmap guideLogo(String url, Runnable ready) {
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
        addView(guideView, new FrameLayout.LayoutParams(-1, -1));
        guideSearch = new SearchField(context, "Search channels", 14, this::guideText);
        guideSearch.setVisibility(View.GONE);
        addView(guideSearch, new FrameLayout.LayoutParams(dp(210f), dp(28f)));
        LinearLayout titleRow = new LinearLayout(context);
        titleRow.setOrientation(LinearLayout.HORIZONTAL);
        titleRow.setGravity(Gravity.CENTER_VERTICAL);
        heading = label("LIVE", 21f);
        heading.setTypeface(bold);
        titleRow.addView(heading, new LinearLayout.LayoutParams(-2, -1));
        subtitle = label("", 11.5f);
        LinearLayout.LayoutParams subtitleParams = new LinearLayout.LayoutParams(0, -1, 1f);
        subtitleParams.leftMargin = dp(10f);
        subtitle.setGravity(Gravity.CENTER_VERTICAL);
        titleRow.addView(subtitle, subtitleParams);
        body.addView(titleRow, new LinearLayout.LayoutParams(-1, dp(30f)));
        tools = new LinearLayout(context);
        tools.setOrientation(LinearLayout.HORIZONTAL);
        tools.setGravity(Gravity.CENTER_VERTICAL);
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
        search.setOnFocusChangeListener((view, hasFocus) -> toolFocused(0, hasFocus));
        // Starts as a 28x28 dp square showing only the icon. With no hint, the content description
        // still gives the field a spoken name.
        tools.addView(search, new LinearLayout.LayoutParams(dp(28f), dp(28f)));
        guide = new GuideButton(context);
        tools.addView(guide, toolParams());
        categories = new ToolChip(context, false);
        categories.setText("\u2039 Categories");
        categories.setOnClickListener(view -> {
            // Focus is pulled in only when it currently sits outside this view, so a click from
            // elsewhere lands focus on the chip. The drawer opens either way.
            if (!dead && realActive && hasWindowFocus() && !inside(getRootView().findFocus())) {
                view.requestFocus();
            }
            openDrawer();
        });
        categories.setOnLongClickListener(view -> {
            // A long press on the chip sends topExit with value 3 instead of opening the drawer.
            emit("topExit", 3);
            return true;
        });
        categories.setOnFocusChangeListener((view, hasFocus) -> {
            styleButton();
            toolFocused(2, hasFocus);
        });
        categories.setOnKeyListener((view, keyCode, event) -> toolKey(2, keyCode, event));
        tools.addView(categories, toolParams());
        provider = new ToolChip(context, true);
        provider.setText("");
        // Starts dimmed and unfocusable. Clicks act only in real mode while active and with a
        // provider name set.
        provider.setFocusable(false);
        provider.setAlpha(0.45f);
        provider.setOnClickListener(view -> {
            if (realMode && realActive && !providerName.isEmpty()) {
                liveEvent("provider", state.category, 0);
            }
        });
        provider.setOnFocusChangeListener((view, hasFocus) -> {
            styleButton();
            toolFocused(3, hasFocus);
        });
        provider.setOnKeyListener((view, keyCode, event) -> toolKey(3, keyCode, event));
        tools.addView(provider, toolParams());
        refresh = new Refresh(context);
        tools.addView(refresh, toolParams());
        // Re-lay out the tool row only when its size actually changes.
        tools.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
                // Posted so layoutTools runs after the current layout pass instead of inside it.
                handler.post(this::layoutTools);
            }
        });
        LinearLayout.LayoutParams toolsParams = new LinearLayout.LayoutParams(-1, dp(28f));
        toolsParams.bottomMargin = dp(7f);
        body.addView(tools, toolsParams);
        results = label("", 9.5f);
        results.setVisibility(View.GONE);
        LinearLayout.LayoutParams resultsParams = new LinearLayout.LayoutParams(-1, dp(12f));
        resultsParams.bottomMargin = dp(4f);
        body.addView(results, resultsParams);
        toolLabel = label("", 9.5f);
        toolLabel.setTypeface(bold);
        toolLabel.setVisibility(View.GONE);
        toolLabel.setPadding(dp(6f), dp(2f), dp(6f), dp(2f));
        toolLabel.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        // Added to the outer frame rather than the tool row, so the label can float over the other
        // views.
        addView(toolLabel, new FrameLayout.LayoutParams(-2, -2));
        // Clipping is off for the rest of the view's life, which overrides the
        // setClipChildren(true) above.
        setClipChildren(false);
        setClipToPadding(false);
        channels = list(context, channelRows);
        channels.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override public void onScrollStateChanged(RecyclerView view, int newState) {
                // Visible rows are reported only once scrolling settles, not on every frame.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    postVisible();
                }
            }
        });
        FrameLayout channelFrame = new FrameLayout(context);
        channelFrame.addView(channels, new FrameLayout.LayoutParams(-1, -1));
        listStatus = label("", 12f);
        listStatus.setGravity(Gravity.CENTER);
        listStatus.setVisibility(View.GONE);
        // Overlays the top 80 dp of the channel list instead of pushing it down.
        channelFrame.addView(listStatus, new FrameLayout.LayoutParams(-1, dp(80f), Gravity.TOP));
        body.addView(channelFrame, new LinearLayout.LayoutParams(-1, 0, 1f));
        host = new Host(context);
        host.setVisibility(View.GONE);
        shade = new View(context);
        // Integer.MIN_VALUE is 0x80000000, which is black at half alpha. The shade takes touches
        // meant for views behind it but never takes focus.
        shade.setBackgroundColor(Integer.MIN_VALUE);
        shade.setClickable(true);
        shade.setFocusable(false);
        host.addView(shade, new FrameLayout.LayoutParams(-1, -1));
        drawer = new LinearLayout(context);
        drawer.setOrientation(LinearLayout.VERTICAL);
        drawer.setPadding(dp(12f), dp(12f), dp(12f), dp(8f));
        drawer.setElevation(0f);
        host.addView(drawer, new FrameLayout.LayoutParams(dp(280f), -1, Gravity.TOP | Gravity.LEFT));
        LinearLayout drawerHeader = new LinearLayout(context);
        drawerHeader.setGravity(Gravity.CENTER_VERTICAL);
        drawerHeader.setBaselineAligned(false);
        drawerTitle = label("Categories", 19f);
        drawerTitle.setTypeface(bold);
        drawerTitle.setGravity(Gravity.CENTER_VERTICAL);
        drawerHeader.addView(drawerTitle, new LinearLayout.LayoutParams(0, -1, 1f));
        drawerCounter = new LinearLayout(context);
        drawerCounter.setGravity(Gravity.CENTER_VERTICAL);
        drawerCounter.setBaselineAligned(false);
        drawerCounter.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        drawerCounter.setPadding(dp(7f), dp(3f), dp(7f), dp(3f));
        drawerPosition = new PositionNumber(context);
        drawerCounter.addView(drawerPosition, new LinearLayout.LayoutParams(-2, -2));
        drawerTotal = label(" / 50", 10.5f);
        drawerTotal.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        drawerTotal.setTypeface(bold);
        drawerTotal.setGravity(Gravity.CENTER_VERTICAL);
        drawerTotal.setVisibility(View.GONE);
        drawerCounter.addView(drawerTotal, new LinearLayout.LayoutParams(-2, -2));
        drawerHeader.addView(drawerCounter, new LinearLayout.LayoutParams(-2, -2));
        drawer.addView(drawerHeader, new LinearLayout.LayoutParams(-1, dp(34f)));
        drawerSearch = new SearchField(context, "Search categories", 15, this::filter);
        // Acts only on key-down. Center and Enter open the keyboard, Up and Left are swallowed so
        // focus stays put, and Right closes the drawer.
        drawerSearch.setOnKeyListener((view, keyCode, event) -> {
            if (event.getAction() != KeyEvent.ACTION_DOWN) {
                return false;
            }
            if (keyCode != KeyEvent.KEYCODE_DPAD_CENTER && keyCode != KeyEvent.KEYCODE_ENTER) {
                if (keyCode != KeyEvent.KEYCODE_DPAD_UP && keyCode != KeyEvent.KEYCODE_DPAD_LEFT) {
                    if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                        // Down moves to the first drawer row when one exists, and is consumed even
                        // when the list is empty.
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
        LinearLayout.LayoutParams searchParams = new LinearLayout.LayoutParams(-1, dp(30f));
        searchParams.topMargin = dp(4f);
        searchParams.bottomMargin = dp(6f);
        drawer.addView(drawerSearch, searchParams);
        drawerSearch.setVisibility(View.GONE);
        pinnedBar = new ProviderBar(context);
        groups = list(context, groupRows);
        FrameLayout groupFrame = new FrameLayout(context);
        groupFrame.addView(groups, new FrameLayout.LayoutParams(-1, -1));
        // Added after the list, so the bar draws over the list's first 28 dp. noMatches is added
        // later still and sits above both.
        groupFrame.addView(pinnedBar, new FrameLayout.LayoutParams(-1, dp(28f), Gravity.TOP));
        pinnedBar.setVisibility(View.VISIBLE);
        noMatches = label("No matching categories", 12f);
        noMatches.setPadding(dp(10f), dp(12f), dp(10f), 0);
        noMatches.setVisibility(View.GONE);
        groupFrame.addView(noMatches, new FrameLayout.LayoutParams(-1, dp(50f)));
        drawer.addView(groupFrame, new LinearLayout.LayoutParams(-1, 0, 1f));
        footer = new Footer(context);
        drawer.addView(footer, new LinearLayout.LayoutParams(-1, dp(48f)));
        groups.addOnScrollListener(new RecyclerView.OnScrollListener() {
            // Runs on every scroll step, not just when scrolling stops, so the drawer header and
            // alignment follow the list.
            @Override public void onScrolled(RecyclerView view, int dx, int dy) {
                updateDrawerChrome();
                postAlign();
            }
        });
        groupRows.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            // Fires only on full data changes. Range notifications do not reset the padding.
            @Override public void onChanged() {
                basePadding();
            }
        });
        updateDrawerChrome();
        // Runs after every view above exists, since these calls touch views built earlier in the
        // constructor.
        fontLayout();
        enterReal();
        updateHeading();
        applyPalette();
    }

    /**
     * These three helpers use the real drawer index in real mode and the dense sample layout
     * otherwise. Both must agree on row positions.
     */
    int adapter(int position) {
        return realMode ? drawerIndex.adapter(position) : LiveDenseLayout.adapterPosition(position);
    }

    boolean header(int position) {
        return realMode ? drawerIndex.header(position) : LiveDenseLayout.header(position);
    }

    int categoryAt(int position) {
        return realMode ? drawerIndex.categoryAt(position) : LiveDenseLayout.category(position);
    }

    // Category name without a trailing " \u203a" marker.
    String rowLabel(int category) {
        String name = categoryName(category);
        return name.endsWith(" \u203a") ? name.substring(0, name.length() - 2) : name;
    }

    /**
     * Draws into a 14 dp box with x as its left edge, centred on centerY. It reuses the shared
     * paint, path and rect, so calls must not overlap. Unknown roles draw nothing.
     */
    void drawRoleIcon(Canvas canvas, String role, float x, float centerY, int color) {
        Paint iconPaint = this.iconPaint;
        iconPaint.setColor(color);
        iconPaint.setStrokeWidth(dp(1.5f));
        Path iconPath = this.iconPath;
        iconPath.reset();
        float size = dp(14f);
        float half = size / 2f;
        float top = centerY - half;
        if ("service".equals(role)) {
            float cx = x + half;
            canvas.drawCircle(cx, centerY, dp(1.6f), iconPaint);
            RectF iconRect = this.iconRect;
            // Two arc pairs of radius 3.2 and 6.4 dp. Each pair spans -45 to 45 degrees on the
            // right and 135 to 225 degrees on the left, around the centre dot.
            for (int ring = 1; ring <= 2; ring++) {
                float radius = dp(3.2f) * ring;
                iconRect.set(cx - radius, centerY - radius, cx + radius, radius + centerY);
                canvas.drawArc(iconRect, -45f, 90f, false, iconPaint);
                canvas.drawArc(iconRect, 135f, 90f, false, iconPaint);
            }
            return;
        }
        if ("favourites".equals(role)) {
            float cx = x + half;
            float bottom = 0.86f * size + top;
            // Heart outline: two cubic curves run from the bottom point at 0.86 of the box up to
            // the notch at 0.28, one on each side.
            iconPath.moveTo(cx, bottom);
            float side = 0.45f * size + top;
            float upper = 0.02f * size + top;
            iconPath.cubicTo(x - 0.05f * size, side, x + 0.12f * size, upper, cx, top + 0.28f * size);
            iconPath.cubicTo(x + 0.88f * size, upper, x + size * 1.05f, side, cx, bottom);
            canvas.drawPath(iconPath, iconPaint);
            return;
        }
        if ("all".equals(role)) {
            RectF iconRect = this.iconRect;
            // A screen spanning 0.14 to 0.74 of the box height, with a stand line from 0.32 to
            // 0.68 of the width at 0.92.
            iconRect.set(x, 0.14f * size + top, x + size, 0.74f * size + top);
            canvas.drawRoundRect(iconRect, dp(2f), dp(2f), iconPaint);
            float standY = top + 0.92f * size;
            canvas.drawLine(x + 0.32f * size, standY, size * 0.68f + x, standY, iconPaint);
        }
    }

    void drawSwitch(Canvas canvas, float cx, float cy, int color) {
        Paint iconPaint = this.iconPaint;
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
     * Static because it runs in a field initializer, before the constructor body.
     */
    static Paint strokePaint() {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        return paint;
    }

    String categoryName(int category) {
        // In real mode an index outside the category array yields the "Categories" placeholder.
        // Sample mode passes the index through unchecked.
        return realMode ? category >= 0 && category < real.categories.length ? real.categories[category].name : "Categories"
                : LiveDenseSamples.category(category);
    }

    /**
     * Deactivation drops the press and pending focus, resets the told flags and stops the minute
     * tick. The trace lines are written only when the state actually flips.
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
            // Activation resets requests, resumes layout and republishes the owner. lastVisible is
            // emptied before postVisible, so the posted report starts from an empty baseline.
            real.clearRequests();
            resumeLayout();
            publishOwner();
            repaint(channels);
            scheduleTick();
            lastVisible = "";
            postVisible();
        }
        // Updated last so both branches above compare against the previous state.
        wasActive = realActive;
    }

    int groupIndex(int position) {
        // With no group starts every position maps to group 0, and groupOf is not called.
        return starts.length == 0 ? 0 : LiveDenseLayout.groupOf(position, starts);
    }

    void liveEvent(String action, int category, int index) {
        // Emits only in real mode, while active or in guide mode, and only while this view is
        // alive and attached.
        if (realMode && (realActive || guideMode) && !dead && isAttachedToWindow()) {
            WritableMap map = Arguments.createMap();
            map.putString("action", action);
            map.putInt("revision", real.revision);
            // An out-of-range category sends an empty key instead of throwing.
            map.putString("key", category >= 0 && category < real.categories.length ? real.categories[category].key : "");
            map.putInt("index", index);
            // Start of the 32-row page holding the index.
            map.putInt("start", Math.max(0, index) / 32 * 32);
            // A select opens a fresh transition trace before the event goes out.
            if ("select".equals(action)) {
                transition.open(SystemClock.uptimeMillis());
                trace("select");
            }
            ((ThemedReactContext) getContext()).getJSModule(RCTEventEmitter.class)
                    .receiveEvent(getId(), "topLiveEvent", map);
        }
    }
}
