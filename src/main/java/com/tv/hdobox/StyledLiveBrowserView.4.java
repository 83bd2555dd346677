package com.tv.hdobox;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ForegroundColorSpan;
import android.text.style.MetricAffectingSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Most flags here are read by the focus retry loop. A stale attempt is dropped when generation or
 * attemptEpoch no longer match the values it was queued with.
 */
public final class StyledLiveBrowserView extends FrameLayout {
    final LiveStyleState state = new LiveStyleState();
    final LiveLogoCache logos;
    final LiveChannelStore real = new LiveChannelStore();
    final LiveDrawerIndex drawerIndex = new LiveDrawerIndex();
    int realCategoryCount = 0;
    String filterQuery = "";
    int filterSaved = -1;
    boolean realMode = true;
    boolean realActive = true;
    String channelQuery = "";
    boolean toldInteraction = false, toldInput = false;
    final Handler handler = new Handler(Looper.getMainLooper());
    ViewTreeObserver focusTree;
    final Rows channelRows = new Rows(false);
    final RecyclerView groups, channels;
    final ToolChip categories, provider;
    TextView toolLabel;
    SearchField drawerSearch, search;
    TextView results;
    String providerName = "", searchHint = "Search channels";
    final GuideButton guide;
    LiveGuideView guideView;
    boolean guideEnabled = false, guideMode = false, menuRetry = false;
    Host host;
    boolean typing = false;
    int toolFocus = -1;
    int text = 0xFFEEEEEE, muted = 0xFFAABAC6;
    int accent = 0xFFFF7A00, focus = 0xFFFF7A00;
    int generation = 0, attemptEpoch = 0, upTarget = 0;
    final LiveLayoutGate layoutGate = new LiveLayoutGate();
    boolean dead = false, layoutQueued = false, leaving = false, interacted = false;
    boolean pendingFocus = false, nativeUp = false, holdingFocus = false;
    View focusOwner;

    final class BoldSpan extends MetricAffectingSpan {
        @Override public void updateDrawState(TextPaint p) { p.setTypeface(bold); }
        @Override public void updateMeasureState(TextPaint p) { p.setTypeface(bold); }
    }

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
        else if(search.isFocused())showToolLabel(0);
        trace(keyboard?"toolbar-typing":"toolbar-rest");
    }

    void toolFocused(int tool,boolean focused){
        if(focused){ toolFocus=tool; if(!typing)showToolLabel(tool); }
        else if(toolFocus==tool){ toolFocus=-1; hideToolLabel(); }
    }

    void showToolLabel(int tool){ hideToolLabel(); }

    void hideToolLabel(){if(toolLabel!=null)toolLabel.setVisibility(GONE);}

    CharSequence resultsText(String text){
        // The label is expected as "scope · details · BACK clears". If either separator is
        // missing, or the suffix comes before the first one, the plain text is returned unstyled.
        int scrope=text.indexOf(" \u00b7 "), close=text.lastIndexOf(" \u00b7 BACK clears");
        if(scrope<0||close<scrope)return text;
        SpannableStringBuilder b=new SpannableStringBuilder();
        b.append(text.substring(0,scrope)); b.setSpan(new ForegroundColorSpan(neon(accent)),0,scrope,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); b.setSpan(new BoldSpan(),0,scrope,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The +3 skips the three-character " · " separator. The text between it and the suffix
        // becomes the muted middle part.
        int scopeEnd=b.length(); b.append("   ").append(text.substring(scrope+3,close)).append("  \u00b7  "); b.setSpan(new ForegroundColorSpan(muted),scopeEnd,b.length(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        int start=b.length(); b.append("BACK"); b.setSpan(new KeyCapSpan(),start,b.length(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        int start2=b.length(); b.append(" Clears"); b.setSpan(new ForegroundColorSpan(muted),start2,b.length(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return b;
    }

    void updateResults(){
        if(results==null||search==null)return;
        // Shown only in real mode, while not typing, with a channel query set and the current
        // category already loaded.
        boolean visible=realMode&&!typing&&!channelQuery.isEmpty()&&state.category<real.categories.length;
        if(visible){
            String label=LiveToolbar.results(channelQuery,state.count(state.category),categoryName(state.category));
            results.setText(resultsText(label)); results.setContentDescription(label);
        }
        results.setVisibility(visible?VISIBLE:GONE);
        search.invalidate();
    }

    public void setProviderName(String name) {
        providerName = name == null ? "" : name.trim();
        // Trimmed first, then capped at 80 characters.
        if (providerName.length() > 80) {
            providerName = providerName.substring(0, 80);
        }
        provider.setText(providerName);
        provider.setContentDescription(providerName.isEmpty() ? "No XC service" : "Service, current " + providerName);
        // The chip can take focus only when it has a name and the drawer is closed.
        provider.setFocusable(!providerName.isEmpty() && !state.drawer);
        provider.setAlpha(providerName.isEmpty() ? 0.45f : 1f);
        // Focus is moved off the chip when it loses its name, since it is no longer focusable.
        if (provider.isFocused() && providerName.isEmpty()) categories.requestFocus();
        if(toolFocus==3)showToolLabel(toolFocus); provider.invalidate();
    }

    public void setGuideEnabled(boolean enabled) {
        guideEnabled = enabled;
        guide.setFocusable(enabled && !state.drawer);
        guide.setAlpha(enabled ? 1f : 0.4f);
        if (guide.isFocused() && !enabled) categories.requestFocus();
    }

    public void setMenuRetry(boolean enabled) { menuRetry = enabled; }

    public void focusService() {
        openDrawer();
        // Only entries from realCategoryCount onward are searched, and the first "service" entry
        // wins. If none exists, the drawer still opens with its normal focus.
        for (int i = realCategoryCount; i < real.categories.length; i++) {
            if ("service".equals(real.categories[i].kind)) { focus(true, i); return; }
        }
    }

    public void openDrawer() {
        clearPress();
        if (dead || state.drawer || realMode && real.categories.length == 0) return;
        if (!holdNativeFocus()) return;
        // Bumping the epoch cancels any queued focus attempt for the body.
        attemptEpoch++;
        state.open(); showDrawer(true); enableBody(false); emit("topDrawer", 1);
        updateDrawerChrome();
        // A target with no adapter position, for example one filtered out, sends focus to the
        // drawer search field instead.
        if (realMode && drawerIndex.adapter(state.drawerTarget) < 0) drawerSearch.requestFocus();
        else focus(true, state.drawerTarget);
    }

    void closeDrawer(boolean commit) {
        // Committing on a service entry only reports it. The drawer stays open and no state
        // changes.
        if (commit && realMode && state.drawerTarget >= 0 && state.drawerTarget < real.categories.length &&
                "service".equals(real.categories[state.drawerTarget].kind)) {
            liveEvent("service", state.drawerTarget, 0); return;
        }
        if (!holdNativeFocus()) return;
        int previous = state.category;
        LinearLayoutManager lm = (LinearLayoutManager) channels.getLayoutManager();
        View current = lm.findViewByPosition(state.target);
        // Scroll is saved before commit() changes the category, keyed by the old category. The
        // offset is measured from the padded top.
        if (commit && current != null) state.saveScroll(previous, state.target, current.getTop() - channels.getPaddingTop());
        if (commit) {
            state.commit(state.drawerTarget);
            if (realMode && !filterQuery.isEmpty()) {
                filterSaved = -1; applyFilter("", false);
                liveEvent("clearSearch", state.category, state.target);
            }
            if(previous!=state.category&&!channelQuery.isEmpty())clearChannelQuery(true);
            if (previous != state.category) { channelRows.notifyDataSetChanged(); trace("rebind"); }
            updateHeading();
            emit("topSettled", 0);
            postVisible();
        } else state.cancel();
        showDrawer(false); enableBody(true); emit("topDrawer", 0);
        if (guideMode) { guideReturn(previous); return; }
        // The saved scroll is reused only when the category changed and its saved position equals
        // the current target. Otherwise plain focusChannels() runs.
        int[] restored = previous != state.category ? state.savedScroll(state.category) : null;
        if (restored != null && restored[0] == state.target) {
            lm.scrollToPositionWithOffset(restored[0], restored[1]);
            // The current focus is recorded so attempt() can tell whether something else took
            // focus in the meantime.
            focusOwner = getRootView().findFocus(); pendingFocus = true;
            attempt(channels, restored[0], generation, ++attemptEpoch, 0, focusOwner);
        } else focusChannels();
    }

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
        // Back is handled in priority order: clear the drawer filter, clear the channel query,
        // exit when there are no categories, open the drawer, and finally close the drawer and
        // leave to the tab.
        if (dead || leaving || realMode && !realActive) return;
        if (realMode && state.drawer && !filterQuery.isEmpty()) {
            applyFilter("", true); liveEvent("clearSearch", state.category, state.target); return;
        }
        if (realMode && !state.drawer && !channelQuery.isEmpty()) {
            clearChannelQuery(true); focusChannels(); return;
        }
        if (realMode && real.categories.length == 0) {
            nativeUp = focusToTab(); emit("topExit", 1); return;
        }
        if (!state.drawer) { openDrawer(); return; }
        if (!holdNativeFocus()) return;
        pendingFocus = false; attemptEpoch++; state.back();
        showDrawer(false); enableBody(true); repaint(channels); emit("topDrawer", 0);
        nativeUp = focusToTab(); emit("topExit", 1);
    }

    boolean focusToTab() {
        View tab = upTarget > 0 ? getRootView().findViewById(upTarget) : null;
        return tab != null && tab.requestFocus();
    }

    void focusUp() { if (!focusToTab()) emit("topExit", 0); }

    public void focusChannels() {
        if (state.count(state.category) == 0) { categories.requestFocus(); return; }
        focus(false, state.target);
    }

    boolean inside(View view) {
        while (view != null) {
            // The host counts as inside, so focus on it does not block this view.
            if (view == this || view == host) return true;
            ViewParent parent = view.getParent();
            view = parent instanceof View ? (View) parent : null;
        }
        return false;
    }

    public void enterFromTools() {
        View current = getRootView().findFocus();
        if (!dead && !interacted && !state.drawer && LiveDenseLayout.focusAllowed(
                hasWindowFocus(), inside(current), current == null || current.getId() == upTarget)) focusChannels();
    }

    public void restoreTools() { if (!dead && !state.drawer && hasWindowFocus() && inside(getRootView().findFocus())) categories.requestFocus(); }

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
                if (realMode && hasFocus()) { toldInteraction = true; liveEvent("interaction", state.category, state.target); }
                return hasFocus();
            }
            return false;
        }
        return super.requestFocus(direction, previouslyFocused);
    }

    void focus(boolean drawer, int logical) {
        if (dead) return;
        pendingFocus = false;
        int count = drawer ? state.categories : state.count(state.category);
        // In real-mode drawer focus, a missing target falls back to the first listed entry. If
        // there is none, focus goes to the search field.
        if (realMode && drawer && drawerIndex.adapter(logical) < 0 && (logical = drawerIndex.first()) < 0) {
            drawerSearch.requestFocus(); return;
        }
        if (count == 0) return;
        // Clamped to the list. With count 5, logical 9 gives 4 and logical -2 gives 0.
        int target = Math.max(0, Math.min(count - 1, logical));
        if (drawer) state.drawerTarget = target; else { state.target = target; postVisible(); }
        int position = drawer ? adapter(target) : target;
        RecyclerView view = drawer ? groups : channels;
        int epoch = ++attemptEpoch;
        View previous = getRootView().findFocus();
        RecyclerView.ViewHolder ready = view.findViewHolderForAdapterPosition(position);
        // Focus is taken at once only when the row is bound, fully inside the padded viewport, and
        // no adapter update or layout is pending.
        if (!view.hasPendingAdapterUpdates() && !view.isComputingLayout() && ready != null &&
                ready.itemView.getTop() >= view.getPaddingTop() && ready.itemView.getBottom() <=
                view.getHeight() - view.getPaddingBottom() && hasWindowFocus() && ready.itemView.requestFocus()) {
            reveal(view, position); return;
        }
        if (drawer && realMode && hasWindowFocus() && previous != null && previous != this && inside(previous) && anchorFocus()) {
            // anchorFocus may move focus, so it is read again. A new epoch is taken so older
            // attempts stop.
            previous = getRootView().findFocus(); epoch = ++attemptEpoch; trace("drawer-hold");
        }
        focusOwner = previous; pendingFocus = true;
        view.scrollToPosition(position);
        attempt(view, position, generation, epoch, 0, previous);
    }

    void reveal(RecyclerView view, int position) {
        if (view != groups) return;
        // In real mode, when the row above is a header it is scrolled into view with its entry.
        // Example: position 5 with a header at 4 reveals 4.
        int revealed = realMode ? (real.header(position - 1) ? position - 1 : position) : LiveDenseLayout.revealPosition(position);
        if (revealed == position) return;
        RecyclerView.ViewHolder holder = view.findViewHolderForAdapterPosition(revealed);
        if (holder == null || holder.itemView.getTop() < view.getPaddingTop()) view.scrollToPosition(revealed);
    }

    void attempt(RecyclerView view, int position, int gen, int epoch, int tries, View stolen) {
        // Stale or detached attempts end silently.
        if (dead || gen != generation || epoch != attemptEpoch || !isAttachedToWindow()) return;
        View current = getRootView().findFocus();
        // If focus was moved somewhere not allowed, the attempt is abandoned and the epoch
        // advanced.
        if (!LiveDenseLayout.focusAllowed(hasWindowFocus(), inside(current), current == stolen)) {
            pendingFocus = false; attemptEpoch++; return;
        }
        RecyclerView.ViewHolder holder = view.findViewHolderForAdapterPosition(position);
        boolean updating = view.hasPendingAdapterUpdates(), layoutBusy = view.isComputingLayout(), focusStolen = false;
        // focusStolen becomes true only when the holder existed and requestFocus() returned false.
        if (!updating && !layoutBusy && holder != null && !(focusStolen = !holder.itemView.requestFocus())) {
            pendingFocus = false; reveal(view, position); return;
        }
        // This local is separate from the field of the same name.
        boolean layoutQueued = view.isLayoutRequested() || isLayoutRequested();
        int action = LiveLayoutGate.retry(tries, holder != null, updating, layoutBusy, layoutQueued);
        // Action 1 forces a layout and retries on the next message. Action 0 retries after 16 ms.
        // Any other value gives up and logs why.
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

    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            interacted = true; userInput();
            // The interaction event is sent at most once, shared with requestFocus.
            if (realMode && !toldInteraction) { toldInteraction = true; liveEvent("interaction", state.category, state.target); }
        }
        if (event.getKeyCode() == KeyEvent.KEYCODE_MENU && menuRetry && realMode) {
            View renderer = findFocus();
            // MENU is consumed unless focus is on a channel row. Only the first down press reports
            // it; repeats and releases are swallowed.
            if (!(renderer instanceof Row) || ((Row) renderer).group) {
                if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                    trace("menu-retry"); liveEvent("menu", state.category, 0);
                }
                return true;
            }
        }
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            // BACK is always consumed. back() runs once per press, not on key repeat.
            if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) back();
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override public boolean dispatchGenericMotionEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_SCROLL) userInput();
        return super.dispatchGenericMotionEvent(event);
    }

    @Override public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) { interacted = true; userInput(); }
        return super.onInterceptTouchEvent(event);
    }

    void userInput() {
        if (realMode && !toldInput && realActive) { toldInput = true; liveEvent("userInput", state.category, state.target); }
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        (focusTree = getViewTreeObserver()).addOnGlobalFocusChangeListener(focusWatcher);
        resumeLayout(); publishOwner(); attachHost(); scheduleTick(); trace("attach");
    }

    @Override public void onWindowFocusChanged(boolean focused) {
        super.onWindowFocusChanged(focused);
        if (focused && guideMode && !state.drawer && getRootView().findFocus() == null) guideView.requestFocus();
        trace("window " + (focused ? 1 : 0));
        // Losing window focus cancels pending attempts.
        if (!focused) { pendingFocus = false; attemptEpoch++; }
        else {
            resumeLayout();
            if (realActive) publishOwner();
        }
    }

    @Override protected void onDetachedFromWindow() {
        clearPress();
        // Queued attempts and ticks are dropped so none run while detached.
        pendingFocus = false; attemptEpoch++; handler.removeCallbacksAndMessages(null);
        layoutQueued = false; layoutGate.detached(isLayoutRequested());
        if (focusTree != null && focusTree.isAlive()) focusTree.removeOnGlobalFocusChangeListener(focusWatcher);
        focusTree = null; detachHost(); holdSoftInput(false); trace("detach");
        super.onDetachedFromWindow();
    }

    public void dispose() {
        // The generation and epoch bumps make any callback still in flight exit early.
        logos.close(); guideView.closeSession(); real.clear(); dead = true; detachHost(); generation++; attemptEpoch++;
        handler.removeCallbacksAndMessages(null);
    }

    String realName(int position) {
        if (state.category >= real.categories.length) return "Loading LIVE\u2026";
        LiveChannelStore.Category c = real.categories[state.category];
        LiveChannelStore.Channel value = real.get(state.category, position);
        if (value != null) return value.name;
        // A row inside the known count but not fetched yet. Past the count, the messages are
        // checked in order: loading, error, more, empty.
        if (position < c.count) return "Loading channel\u2026";
        if (c.loading) return "Loading channels\u2026";
        if (c.error) return "Could not load catalogue \u00b7 OK to refresh";
        return c.more ? "Load more channels \u00b7 OK" : "No channels in this category";
    }

    /**
     * Averages each channel of the muted and text colours. 0xAABAC6 and 0xEEEEEE give rgb(204,
     * 212, 218).
     */
    int brightHeading(){return Color.rgb((Color.red(muted)+Color.red(text))/2,
        (Color.green(muted)+Color.green(text))/2,(Color.blue(muted)+Color.blue(text))/2);}

    String providerName(int logical) {
        // Out-of-range positions show "LIVE".
        if (realMode) return logical >= 0 && logical < drawerIndex.names.size() ? drawerIndex.names.get(logical) : "LIVE";
        return logical == 0 ? "HARBOR ADD-ON" : logical == 1 ? "NORTHWIND ADD-ON" : "SAMPLE ADD-ON " + (logical + 1);
    }

    void resizeLine(TextView view, float spacing, int headerHeight, int overscanHeight) {
        Paint paint = new Paint(); paint.setTypeface(view.getTypeface()); paint.setTextSize(sp(spacing));
        Paint.FontMetrics m = paint.getFontMetrics();
        View root = (View) view.getParent();
        ViewGroup.LayoutParams lp = root.getLayoutParams();
        if (lp != null) {
            // Height is the larger of the header height and the font's full line height plus
            // overscan. Example: a line of 30.4 px rounds up to 31 before dp(overscanHeight) is
            // added.
            lp.height = Math.max(dp(headerHeight), (int) Math.ceil(m.bottom - m.top) + dp(overscanHeight));
            root.setLayoutParams(lp);
        }
    }
}
