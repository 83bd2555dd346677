package com.tv.hdobox;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.events.RCTEventEmitter;

import java.util.Locale;

public final class StyledLiveBrowserView extends FrameLayout {
    private static final int MS_VISIBLE = 250;
    private static final int MS_RESULTS = 200;
    private static final int SC_HOLD_TIMEOUT = 2;

    final LiveStyleState state = new LiveStyleState();
    final LiveChannelStore real = new LiveChannelStore();
    final LiveDrawerIndex drawerIndex = new LiveDrawerIndex();
    int realCategoryCount = 0;
    String filterQuery = "";
    boolean realMode = true;
    String liveStatus = "";
    final LivePress press = new LivePress();
    final Runnable longTask = this::longPress;
    boolean pageVisible = true;
    boolean drawerShown = false;
    boolean guideSeen = false;
    final Handler handler = new Handler(Looper.getMainLooper());
    final RecyclerView channels;
    TextView listStatus;
    String channelQuery = "";
    String lastVisible = "";
    int channelQueryCat = -1;
    int savedSoftInput = -1;
    final Runnable visibleTask = this::emitVisible;
    final LiveTrace transition = new LiveTrace(40, 5000L);
    final Runnable tickTask = this::minuteTick;
    final Rows groupRows = new Rows(true);
    int providerBoxHeight;
    int[] starts = LiveDenseLayout.groupStarts(50);
    int pinnedGroup = -1;
    int shownPosition = -1;
    int shownTotal = -1;
    String providerName = "";
    Typeface regular = Typeface.DEFAULT;
    Typeface bold = Typeface.DEFAULT_BOLD;
    int surface = 0xFF111B23;
    int text = 0xFFEEEEEE;
    int muted = 0xFFAABAC6;
    int focus = 0xFFFF7A00;
    int line = 0xFF53616C;
    SearchField search;
    SearchField drawerSearch;
    final TextView drawerTotal;
    final RecyclerView groups;
    TextView noMatches;
    final LinearLayout drawer;
    final ProviderBar pinnedBar;
    final LinearLayout drawerCounter;
    final PositionNumber drawerPosition;

    void updateDrawerChrome() {
        if (realMode) {
            realDrawerChrome();
            return;
        }
        if (groups == null || (realMode && real.categories.length == 0)) return;
        LinearLayoutManager lm = (LinearLayoutManager) groups.getLayoutManager();
        int first = lm.findFirstVisibleItemPosition();
        int category = first < 0
            ? state.drawerTarget : categoryAt(header(first) ? first + 1 : first);
        // Clamped into 0..categories-1 so the group lookup never sees an out-of-range index.
        int group = LiveDenseLayout.groupOf(Math.max(0, Math.min(state.categories - 1, category)), starts);
        if (group != pinnedGroup) {
            pinnedGroup = group;
            pinnedBar.show(providerName(group),
                (group + 1 < starts.length ? starts[group + 1] : state.categories) - starts[group]);
        }
        // When the total changes, the position must be rewritten too, because its description
        // quotes the total.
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

    void realDrawerChrome() {
        if (groups == null) return;
        LinearLayoutManager lm = (LinearLayoutManager) groups.getLayoutManager();
        int first = lm.findFirstVisibleItemPosition();
        int category = first < 0 ? state.drawerTarget : categoryAt(first);
        int provider = drawerIndex.provider(category);
        boolean boundary = false;
        if (first >= 0 && header(first)) {
            View top = lm.findViewByPosition(first);
            // A header row still showing below the top padding draws its own box. The pinned bar
            // is hidden so the two don't overlap.
            boundary = top != null && top.getBottom() > groups.getPaddingTop();
        }
        pinnedBar.setVisibility(provider >= 0 && !boundary ? VISIBLE : GONE);
        if (provider != pinnedGroup) {
            pinnedGroup = provider;
            if (provider >= 0) {
                pinnedBar.show(providerName(provider), drawerIndex.totals.get(provider).intValue());
            }
        }
        // While filtering, the total counts matches instead of all categories.
        int total = filterQuery.isEmpty() ? realCategoryCount : drawerIndex.matches;
        int position = drawerIndex.rank(state.drawerTarget);
        if (shownTotal != total) {
            shownTotal = total;
            drawerTotal.setText(" / " + total);
            drawerPosition.total(total);
            // The maximum uses the unfiltered count so the counter's size stays fixed while
            // filtering.
            drawerPosition.maximum(Math.max(1, realCategoryCount));
            Paint measure = new Paint();
            measure.setTypeface(bold);
            measure.setTextSize(sp(10.5f));
            String digits = String.valueOf(Math.max(1, realCategoryCount));
            // Pads the total to the widest possible digits so the counter keeps its width while
            // the number changes. For example, 137 categories measure " / 888". The char array
            // starts as NUL characters, and each one is replaced by '8'.
            drawerTotal.setMinWidth((int) Math.ceil(measure.measureText(
                " / " + new String(new char[digits.length()]).replace('\0', '8'))));
        }
        if (shownPosition != position) {
            shownPosition = position;
            // Rank 0 means the target has no numbered position. INVISIBLE keeps the counter's
            // space, and the category name becomes the spoken description.
            drawerCounter.setVisibility(position > 0 ? VISIBLE : INVISIBLE);
            drawerPosition.number(position);
            drawerCounter.setContentDescription(position > 0
                ? "Category " + position + " of " + total
                : categoryName(state.drawerTarget));
        }
        noMatches.setVisibility(filterQuery.isEmpty() || drawerIndex.matches != 0 ? GONE : VISIBLE);
    }

    int alignGroups(int wanted, View held) {
        // Returns 0, meaning no scroll was applied.
        if (groups == null || dead || groups.isComputingLayout()) return 0;
        int bottom = groups.getHeight() - dp(2);
        int total = 0;
        // Capped at six passes. Each pass re-reads child bounds after the previous scrollBy.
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
            // Zero is turned into -1 so the retry below has a sign to flip. Negating zero would
            // retry the same direction.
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
            // Scrolling toward the end may need room past the last row. The bottom padding grows
            // by the extra amount, and basePadding later resets it to dp(2).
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
        if (groups == null || groups.getPaddingBottom() == dp(2)) return;
        groups.setPadding(groups.getPaddingLeft(), groups.getPaddingTop(),
            groups.getPaddingRight(), dp(2));
    }

    int lineOf(View child) {
        if (!realMode) return providerBoxHeight;
        // Only non-header rows that sit under a header reserve room for the pinned provider box.
        // Headers and ungrouped rows reserve nothing.
        return child instanceof Row && !((Row) child).header && ((Row) child).headerIndex >= 0
            ? providerBoxHeight : 0;
    }

    boolean alignPosted = false;
    void postAlign() {
        // Coalesces requests so only one alignment runs per main-loop turn, and only while the
        // drawer is still shown.
        if (alignPosted || handler == null || dead) return;
        alignPosted = true;
        handler.post(() -> {
            alignPosted = false;
            if (!drawerShown || groups == null) return;
            alignGroups(0, groups.getFocusedChild());
        });
    }

    void enterReal() {
        state.model(new String[0], new String[0], new int[0]);
        drawerSearch.setVisibility(VISIBLE);
        search.setVisibility(VISIBLE);
        updateListStatus();
    }

    public void liveStatus(String status) {
        liveStatus = status == null ? "" : status;
        updateListStatus();
    }

    void updateListStatus() {
        if (listStatus == null) return;
        listStatus.setText(LiveModeGate.emptyText(liveStatus));
        // The empty-list status shows only in real mode when no category has arrived.
        listStatus.setVisibility(realMode && realCategoryCount == 0 ? VISIBLE : GONE);
    }

    boolean dead = false;
    Host host;
    final RectF headingRect = new RectF();
    boolean realActive = true;

    void attachHost() {
        if (dead || !isAttachedToWindow()) return;
        View window = getRootView().findViewById(android.R.id.content);
        // Falls back to this view when the content root isn't a ViewGroup.
        ViewGroup parent = window instanceof ViewGroup ? (ViewGroup) window : this;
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

    void positionHost() {
        if (dead || drawer == null || !(host.getParent() instanceof View)) return;
        int[] mine = new int[2], root = new int[2];
        getLocationInWindow(mine);
        ((View) host.getParent()).getLocationInWindow(root);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) drawer.getLayoutParams();
        // Inside this view the drawer sits at the origin. Otherwise it is offset by this view's
        // position relative to the host's parent.
        int left = host.getParent() == this ? 0 : mine[0] - root[0];
        int top = host.getParent() == this ? 0 : mine[1] - root[1];
        // At least 1 pixel, even before this view has been laid out.
        int height = Math.max(1, getHeight());
        // Skips setLayoutParams when nothing moved, since onLayout calls back into positionHost.
        if (params.leftMargin == left && params.topMargin == top && params.height == height) return;
        params.leftMargin = left;
        params.topMargin = top;
        params.height = height;
        drawer.setLayoutParams(params);
    }

    void showDrawer(boolean shown) {
        this.drawerShown = shown;
        if (shown) {
            // A host parked in this view is moved to the content root when possible.
            if (host.getParent() == null || host.getParent() == this) attachHost();
            positionHost();
        }
        syncHost();
    }

    void syncHost() {
        // The drawer is visible only while shown, on a visible page and not torn down.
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
        if (changed && drawerShown) positionHost();
    }

    void minuteTick() {
        if (dead || !isAttachedToWindow() || !realActive) return;
        repaint(channels);
        scheduleTick();
    }

    void scheduleTick() {
        if (dead || !realActive || !guideSeen || !isAttachedToWindow()) return;
        handler.removeCallbacks(tickTask);
        // Waits until the next minute boundary so the guide repaints as the clock turns over. Each
        // tick schedules the next one.
        handler.postDelayed(tickTask, LiveGuideText.untilNextMinute(System.currentTimeMillis()));
    }

    void drawProviderBox(
        Canvas canvas, TextPaint paint, float left, float top, float width, float height,
        String name, int count
    ) {
        float inset = dp(0.5f);
        headingRect.set(left + inset, top + inset, left + width - inset, top + height - inset);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(surface);
        canvas.drawRoundRect(headingRect, dp(8), dp(8), paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(1));
        paint.setColor(line);
        canvas.drawRoundRect(headingRect, dp(8), dp(8), paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setTypeface(bold);
        paint.setLetterSpacing(0.05f);
        paint.setTextSize(sp(11.5f));
        Paint.FontMetrics metrics = paint.getFontMetrics();
        // Centres the text vertically. metrics.top is negative, so this places the midpoint of the
        // glyph box at the midpoint of height.
        float baseline = top + (height - metrics.bottom - metrics.top) / 2;
        // A negative count draws no count text and reserves no space.
        String value = count >= 0 ? LiveProviderHeading.count(count) : "";
        paint.setLetterSpacing(0);
        paint.setTypeface(regular);
        paint.setTextSize(sp(10.5f));
        float countWidth = value.isEmpty() ? 0 : paint.measureText(value);
        // The count is measured and drawn first, right-aligned, so its width can be reserved
        // before the name is ellipsized.
        if (countWidth > 0) {
            paint.setColor(muted);
            canvas.drawText(value, left + width - dp(10) - countWidth, baseline, paint);
        }
        paint.setTypeface(bold);
        paint.setTextSize(sp(11.5f));
        paint.setLetterSpacing(0.05f);
        paint.setColor(text);
        float reserved = countWidth > 0 ? countWidth + dp(8) : 0;
        // The name always gets at least dp(20), even when the count is wide.
        float available = Math.max(dp(20), width - dp(10) * 2 - reserved);
        canvas.drawText(
            TextUtils.ellipsize(String.valueOf(name).toUpperCase(Locale.getDefault()), paint, available,
                TextUtils.TruncateAt.END).toString(), left + dp(10), baseline, paint);
        // The paint is shared with other drawing, so letter spacing is reset.
        paint.setLetterSpacing(0);
    }

    Runnable channelTask;
    void channelText(String text) {
        String value = text.trim();
        if (channelTask != null) handler.removeCallbacks(channelTask);
        // Captured at typing time, so a category switch within the 200 ms debounce still queries
        // the category that was typed in.
        int category = state.category;
        channelTask = () -> {
            // Unchanged text in the same category sends nothing.
            if (value.equals(channelQuery) && category == channelQueryCat) return;
            channelQuery = value;
            // An empty query belongs to no category.
            channelQueryCat = value.isEmpty() ? -1 : category;
            liveQuery("channelQuery", category, value);
            updateResults();
        };
        handler.postDelayed(channelTask, MS_RESULTS);
    }

    void clearChannelQuery(boolean native_) {
        if (channelTask != null) handler.removeCallbacks(channelTask);
        int category = channelQueryCat;
        boolean changed = !channelQuery.isEmpty();
        search.clear();
        channelQuery = "";
        channelQueryCat = -1;
        // The cleared query is reported only when asked, when there was a query, and when it had a
        // category.
        if (native_ && changed && category >= 0) liveQuery("channelQuery", category, "");
        updateResults();
    }

    void liveQuery(String action, int category, String query) {
        if (!realMode || dead || !isAttachedToWindow()) return;
        WritableMap event = Arguments.createMap();
        event.putString("action", action);
        event.putInt("revision", real.revision);
        // An out-of-range category sends an empty key.
        event.putString("key", category >= 0 && category < real.categories.length
            ? real.categories[category].key : "");
        event.putInt("index", 0);
        event.putInt("start", 0);
        // Queries are cut to 120 characters.
        event.putString("query", query.length() > 120 ? query.substring(0, 120) : query);
        ((ThemedReactContext) getContext()).getJSModule(RCTEventEmitter.class)
            .receiveEvent(getId(), "topLiveEvent", event);
    }

    void holdSoftInput(boolean enabled) {
        Activity activity = activity();
        if (activity == null || activity.getWindow() == null) return;
        Window window = activity.getWindow();
        if (enabled) {
            // Saves the window's mode only on the first hold. A repeated hold would otherwise save
            // the held mode itself, and release could never restore the original.
            if (savedSoftInput < 0) savedSoftInput = window.getAttributes().softInputMode;
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        } else if (savedSoftInput >= 0) {
            window.setSoftInputMode(savedSoftInput);
            savedSoftInput = -1;
        }
    }

    Activity activity() {
        View content = isAttachedToWindow()
            ? getRootView().findViewById(android.R.id.content) : null;
        Context context = content == null ? getContext() : content.getContext();
        // Unwraps context wrappers until an Activity is found. Returns null if the chain ends
        // without one.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) return (Activity) context;
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    void postVisible() {
        if (dead || !realMode) return;
        handler.removeCallbacks(visibleTask);
        handler.postDelayed(visibleTask, MS_VISIBLE);
    }

    void emitVisible() {
        if (dead || !realMode || !realActive || state.category >= real.categories.length) return;
        LinearLayoutManager lm = (LinearLayoutManager) channels.getLayoutManager();
        int first = lm.findFirstVisibleItemPosition(), last = lm.findLastVisibleItemPosition();
        if (first < 0 || last < first) return;
        // The event is sent only when revision, category, visible range or focus target changes.
        // Scroll callbacks that land on the same range are dropped.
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
        // Rounds the first visible index down to a block of 32, so 70 reports start 64 and 31
        // reports start 0.
        event.putInt("start", (first / 32) * 32);
        event.putInt("focus", state.target);
        ((ThemedReactContext) getContext()).getJSModule(RCTEventEmitter.class)
            .receiveEvent(getId(), "topLiveEvent", event);
    }

    void trace(String name) {
        if (transition.allow(SystemClock.uptimeMillis())) {
            Log.i("TwistedLiveTransition", name);
        }
    }

    void clearPress() {
        handler.removeCallbacks(longTask);
        press.clear();
    }

    void longPress() {
        // Acts only when the press reports timeout 2.
        if (press.timeout() == SC_HOLD_TIMEOUT) openFavourite();
    }

    void openFavourite() {
        handler.removeCallbacks(longTask);
        // Read before the checks below, which may return early.
        int category = press.category(), index = press.index();
        if (dead || !realMode || !realActive) return;
        if (category < 0 || category != state.category || real.get(category, index) == null) return;
        trace("hold");
        liveEvent("favouriteMenu", category, index);
    }

    void shortPress(int index) {
        if (dead || !realActive || state.category >= real.categories.length) return;
        LiveChannelStore.Category category = real.categories[state.category];
        // Indices past the loaded count request the next page when more exist, or a retry after an
        // error. Otherwise they are ignored.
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
            // A loaded but unavailable channel opens options instead of selecting it.
            liveEvent(real.get(state.category, index).unavailable ? "options" : "select",
                state.category, index);
            return;
        }
        // The slot is inside the count but not loaded yet.
        need(index);
    }

    public void barrier(int revision) {
        if (dead || !isAttachedToWindow()) return;
        trace("barrier");
        WritableMap event = Arguments.createMap();
        event.putString("action", "barrier");
        event.putInt("revision", real.revision);
        event.putString("key", "");
        // The caller's revision travels in index, while revision carries the store's own.
        event.putInt("index", revision);
        event.putInt("start", 0);
        ((ThemedReactContext) getContext()).getJSModule(RCTEventEmitter.class)
            .receiveEvent(getId(), "topLiveEvent", event);
    }

    public void focusChannel(String key, int index) {
        // Requests for a category other than the current one, or while the drawer is open, are
        // ignored.
        if (dead || !realMode || !realActive || state.drawer || key == null
                || state.category >= real.categories.length
                || !real.categories[state.category].key.equals(key)
                || index < 0 || index >= state.count(state.category)) return;
        trace("focus-channel");
        focus(false, index);
    }

    public void focusXcTop() {
        if (dead || !realMode || !realActive) return;
        int category = LiveXcFocus.target(drawerIndex, real.categories, realCategoryCount);
        if (category < 0) return;
        trace("xc-top");
        if (!state.drawer) openDrawer();
        // Checked again because openDrawer may leave the drawer closed.
        if (state.drawer) focus(true, category);
    }

    public void focusRow() {
        if (dead || !realMode || !realActive || state.drawer) return;
        focusChannels();
    }

    boolean inList(View view) {
        // Walks up the parent chain, so any descendant of channels counts.
        while (view != null) {
            if (view == channels) return true;
            ViewParent parent = view.getParent();
            if (!(parent instanceof View)) return false;
            view = (View) parent;
        }
        return false;
    }
}
