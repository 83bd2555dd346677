package com.tv.hdobox;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputType;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Live channel browser. Public entry points do nothing once dead is set, outside realMode or
 * realActive, or while the drawer is open.
 */
public final class StyledLiveBrowserView extends FrameLayout {
final LiveStyleState state = new LiveStyleState();
final LiveChannelStore real = new LiveChannelStore();
final LiveDrawerIndex drawerIndex = new LiveDrawerIndex();
String filterQuery = "", channelQuery = "";
int filterSaved = -1;
int guideResults = -1;
boolean realMode = true, realActive = true;
boolean dead = false;
final Handler handler = new Handler(Looper.getMainLooper());
final ToolChip categories, provider;
final RecyclerView channels;
final Rows channelRows = new Rows(false);
final Path heartPath = new Path();
final Paint heartPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
int[] starts = LiveDenseLayout.groupStarts(50);
boolean typing = false;
Typeface regular = Typeface.DEFAULT, bold = Typeface.DEFAULT_BOLD;
int surface = 0xff111b23, text = 0xffeeeeee, muted = 0xffaabac6;
int accent = 0xffff7a00, focus = 0xffff7a00, line = 0xff53616c;
int channelHeight, headerHeight, dividerHeight, groupHeight;

/**
 * Lands on a channel in the category whose key equals id. Unknown keys and "service" categories
 * are ignored.
 */
public void landChannel(String id, int pos) {
    if (dead || !realMode || !realActive || state.drawer || id == null) return;
    // Category index for the key, or -1 when absent.
    int category = -1;
    for (int i = 0; i < real.categories.length; i++) {
        if (id.equals(real.categories[i].key)) { category = i; break; }
    }
    if (category < 0 || "service".equals(real.categories[category].kind)) return;
    // Changing category clears the filter and channel queries before the rebind, so the new list
    // is never shown through the old category's search.
    if (category != state.category) {
        state.commit(category);
        // filterSaved is reset before the filter is cleared, so no saved position is restored into
        // the new category.
        if (!filterQuery.isEmpty()) { filterSaved = -1; applyFilter("", false); liveEvent("clearSearch", state.category, state.target); }
        if (!channelQuery.isEmpty()) clearChannelQuery(true);
        channelRows.notifyDataSetChanged();
        trace("rebind");
        updateHeading();
        emit("topSettled", 0);
    }
    trace("land");
    int count = state.count(state.category);
    // An empty category has nothing to focus, so only the visibility pass runs.
    if (count == 0) { postVisible(); return; }
    // Clamps pos into the list: with count 10, pos 25 becomes 9 and pos -3 becomes 0.
    int safe = Math.max(0, Math.min(count - 1, pos));
    View focused = getRootView().findFocus();
    // Focus moves only when it is already inside the list. Otherwise only the target is recorded
    // and the list scrolled, so focus is not pulled from elsewhere.
    if (hasWindowFocus() && focused != null && inList(focused)) focus(false, safe);
    else { state.target = safe; channels.scrollToPosition(safe); postVisible(); }
}

/**
 * Like landChannel, but an out-of-range pos is not clamped. It falls back to focusChannels.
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
    // toSearch only takes effect while the search field is visible. Otherwise a channel is
    // focused.
    if (toSearch && search.getVisibility() == VISIBLE) { search.requestFocus(); return; }
    if (pos >= 0 && pos < state.count(state.category)) focus(false, pos);
    else focusChannels();
}

SearchField guideSearch;
SearchField search;
Runnable guideQueryTask;

/**
 * Single-line search input. The keyboard never opens on focus alone, only through showIme. mute
 * lets clear() empty the text without firing onText.
 */
final class SearchField extends EditText {
    final Callback onText;
    final int radius;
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
        setShowSoftInputOnFocus(false); setFocusable(true); setFocusableInTouchMode(true);
        addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s,int a,int b,int c) {}
            public void onTextChanged(CharSequence s,int a,int b,int c) {}
            public void afterTextChanged(Editable s) { if (!mute) onText.text(s.toString()); }
        });
        setOnEditorActionListener((view, action, event) -> {
            // Other editor actions return false and keep their default handling.
            if (action != EditorInfo.IME_ACTION_SEARCH && action != EditorInfo.IME_ACTION_DONE) return false;
            keepAfterIme();
            return true;
        });
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The dot marks an active channel query while search is not being typed into. Adding the
        // scroll offsets keeps it pinned when the text scrolls.
        if (this == search && !typing && realMode && !channelQuery.isEmpty()) {
            dot.setColor(accent);
            canvas.drawCircle(getScrollX()+getWidth()-dp(5.5f), getScrollY()+dp(5.5f), dp(3.5f), dot);
        }
        // The result count is right-aligned 10dp from the edge and only drawn over non-empty text.
        if (this == guideSearch && guideResults >= 0 && getText().length() > 0) {
            dot.setColor(muted); dot.setTextSize(dp(9.5f)); dot.setTypeface(regular);
            String label = guideResults + " found";
            float width = dot.measureText(label);
            canvas.drawText(label, getScrollX()+getWidth()-dp(10)-width, getScrollY()+getHeight()/2f+dp(3.3f), dot);
        }
    }

    void colors() {
        // When not typing, search text, hint and cursor are hidden (color 0), leaving only the
        // background.
        boolean select = this == search && !typing;
        setTextColor(select ? 0 : text);
        setHintTextColor(select ? 0 : muted);
        setCursorVisible(!select);
        Drawable fill = isFocused()
                ? glowBox(select && this == search ? neon(focus) : surface, radius)
                : box(surface, line, radius);
        setBackground(fill);
    }

    void showIme() {
        InputMethodManager manager = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // If focus cannot be taken, ime stays false and the keyboard is not requested.
        if (manager == null || !(isFocused() || requestFocus())) return;
        ime = true;
        if (this == search) toolbarTyping(true);
        manager.showSoftInput(this, 0);
        trace("ime-open");
    }

    void hideIme() {
        // Captured first so "ime-close" is traced only if the keyboard was marked open.
        // toolbarTyping(false) still always runs for search.
        boolean was = ime;
        ime = false;
        InputMethodManager manager = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null && getWindowToken() != null) manager.hideSoftInputFromWindow(getWindowToken(), 0);
        if (was) trace("ime-close");
        if (this == search) toolbarTyping(false);
    }

    void clear() {
        if (getText().length() == 0) return;
        mute = true; setText(""); mute = false;
    }

    @Override public boolean onKeyPreIme(int code, KeyEvent key) {
        // Back is consumed on both down and up while the keyboard is open, so it never reaches the
        // browser. The close runs once, on up.
        if (code == KeyEvent.KEYCODE_BACK && ime) {
            if (key.getAction() == KeyEvent.ACTION_UP) keepAfterIme();
            return true;
        }
        return super.onKeyPreIme(code, key);
    }

    void keepAfterIme() {
        // The guide search closes entirely instead of keeping focus.
        if (this == guideSearch) { closeGuideSearch(); return; }
        hideIme();
        // Win focus back if nothing inside the browser holds it after the keyboard closes.
        Runnable task = () -> {
            if (dead || !isAttachedToWindow() || !hasWindowFocus()) return;
            View focused = getRootView().findFocus();
            if (focused != this && (focused == null || !inside(focused))) requestFocus();
        };
        // Runs now and again 120ms later, so focus that settles after the keyboard closes is still
        // checked.
        handler.post(task); handler.postDelayed(task, 120);
    }

    @Override protected void onFocusChanged(boolean focused, int direction, Rect previous) {
        super.onFocusChanged(focused, direction, previous);
        if (!focused) hideIme();
        holdSoftInput(focused);
        colors();
        // Posted so that focus returning within the same pass keeps the field open. Otherwise any
        // pending query runs at once rather than being dropped, and the field hides.
        if (!focused && this == guideSearch && getVisibility()==VISIBLE) post(() -> {
            if (hasFocus() || getVisibility() != VISIBLE) return;
            hideIme();
            if (guideQueryTask != null) { handler.removeCallbacks(guideQueryTask); guideQueryTask.run(); }
            setVisibility(GONE);
        });
    }
}

interface Callback { void text(String q); }

final class Holder extends RecyclerView.ViewHolder { Holder(Row row) { super(row); } }

final class Rows extends RecyclerView.Adapter<Holder> {
    final boolean group; Rows(boolean group) { this.group=group; setHasStableIds(true); }
    @Override public int getItemCount() {
        if (realMode && group) return drawerIndex.size();
        return group ? state.categories + (realMode ? starts.length : LiveDenseLayout.headerCount(state.categories)) : state.count(state.category);
    }
    /**
     * Header ids are -1-i (i=0 gives -1, i=4 gives -5), kept apart from category ids as long as
     * those are non-negative.
     */
    @Override public long getItemId(int i) { return group ? (header(i)?-1-i:categoryAt(i)) : state.channel(state.category,i); }
    @Override public int getItemViewType(int i) { return group && realMode ? drawerIndex.kind(i) : group && header(i)?1:0; }
    @Override public Holder onCreateViewHolder(ViewGroup parent, int type) { return new Holder(new Row(getContext(),group,type)); }
    @Override public void onBindViewHolder(Holder holder, int i) {
        Row row=(Row)holder.itemView; boolean drawer=realMode && group;
        // Outside the drawer, a header at i binds the category at i+1.
        int category = drawer ? drawerIndex.categoryAt(i) : (group?categoryAt(header(i)?i+1:i):i);
        row.index=category;
        row.headerIndex=drawer?(row.header?drawerIndex.headerProvider(i):drawerIndex.provider(category)):(realMode?drawerIndex.provider(category):i/9);
        row.rule=drawer?drawerIndex.rule(i):row.headerIndex>0;
        int desired=row.kind==3?dividerHeight:(row.header?headerHeight:(group?groupHeight:channelHeight+dp(1)));
        // Layout params are replaced only when the height differs, avoiding a relayout on every
        // bind.
        if(row.getLayoutParams().height!=desired)row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,desired));
        row.setImportantForAccessibility(row.kind==3?IMPORTANT_FOR_ACCESSIBILITY_NO:IMPORTANT_FOR_ACCESSIBILITY_AUTO);
        row.setContentDescription(row.kind==3?null:(row.kind==2?"XC service":(row.header?row.provider():(group?rowLabel(row.index):(realMode?realName(i):LiveDenseSamples.name(state.channel(state.category,i)))))));
        row.invalidate();
        if(realMode&&!group) need(i);
    }
}

final class ToolChip extends Button {
    final boolean service; final Paint ip=new Paint(Paint.ANTI_ALIAS_FLAG); long marqueeStart=-1L;
    ToolChip(Context context,boolean service) {
        super(context); this.service=service; setAllCaps(false); setTextSize(11.5f); setTypeface(bold);
        setPadding(dp(10),0,dp(10),0); setMinHeight(0); setMinimumHeight(0); setMinWidth(0); setMinimumWidth(0);
        setSingleLine(true); setHorizontallyScrolling(false); setFocusable(true);
    }
    @Override protected void onFocusChanged(boolean focusGained, int direction, Rect prev) {
        super.onFocusChanged(focusGained, direction, prev);
        // The marquee restarts from zero each time focus is gained.
        marqueeStart = focusGained ? SystemClock.uptimeMillis() : -1L;
        invalidate();
    }
    @Override protected void onDraw(Canvas canvas) {
        int color=getCurrentTextColor(); float w=getWidth(),h=getHeight(); float density=getResources().getDisplayMetrics().density; ip.setColor(color); ip.setStrokeWidth(dp(1.4f)); ip.setStrokeCap(Paint.Cap.ROUND); ip.setStyle(Paint.Style.STROKE);
        // While typing, the chip shows only its centered icon, with no label.
        if (typing) { if(service) swap(canvas,w/2,h/2); else list(canvas,w/2,h/2); return; }
        float x=dp(10);
        if(service){swap(canvas,x+dp(6),h/2);x+=dp(17);} TextPaint paint=getPaint(); paint.setColor(color);
        // max is the overflow in pixels: a 120px label in 90px of room gives 30.
        String label=getText().toString(); float available=w-x-dp(10), max=paint.measureText(label)-available;
        // Centers the text vertically between ascent and descent.
        Paint.FontMetrics metrics=paint.getFontMetrics(); float baseline=h/2-(metrics.ascent+metrics.descent)/2;
        canvas.save(); canvas.clipRect(x,0,x+Math.max(0,available),h);
        if(max<=0)canvas.drawText(label,x,baseline,paint);
        else if(isFocused()&&marqueeStart>=0){
            // Scroll overflowing text while focused.
            long elapsed=SystemClock.uptimeMillis()-marqueeStart;
            canvas.drawText(label,x-LiveToolbar.marquee(elapsed,max,density),baseline,paint);
            // Keeps redrawing each frame until the scroll reports done.
            if(!LiveToolbar.marqueeDone(elapsed,max,density))postInvalidateOnAnimation();
        } else {
            label=TextUtils.ellipsize(label,paint,Math.max(0,available),TextUtils.TruncateAt.END).toString();
            canvas.drawText(label,x,baseline,paint);
        }
        canvas.restore();
    }
    void list(Canvas canvas,float cx,float cy){
        float half=dp(4.5f); for(int i=-1;i<=1;i++){float y=cy+i*dp(3.6f);canvas.drawPoint(cx-half-dp(1.5f),y,ip);canvas.drawLine(cx-half+dp(1.5f),y,cx+half+dp(1),y,ip);}
    }
    void swap(Canvas canvas,float cx,float cy){
        float half=dp(5.5f),head=dp(2.2f),offset=dp(2.4f), y1=cy-offset,y2=cy+offset;
        canvas.drawLine(cx-half,y1,cx+half,y1,ip); canvas.drawLine(cx+half-head,y1-head,cx+half,y1,ip); canvas.drawLine(cx+half-head,y1+head,cx+half,y1,ip);
        canvas.drawLine(cx+half,y2,cx-half,y2,ip); canvas.drawLine(cx-half+head,y2-head,cx-half,y2,ip); canvas.drawLine(cx-half+head,y2+head,cx-half,y2,ip);
    }
}

/**
 * Reuses heartPath and heartPaint, so calls must not overlap.
 */
void heart(Canvas canvas,float cx,float cy,float size,int color){
heartPath.reset();float left=cx-size/2,top=cy-size/2;
heartPath.moveTo(cx,top+size*.92f);
heartPath.cubicTo(left-size*.08f,top+size*.48f,left+size*.06f,top-size*.02f,cx,top+size*.24f);
heartPath.cubicTo(left+size*.94f,top-size*.02f,left+size*1.08f,top+size*.48f,cx,top+size*.92f);
heartPath.close();heartPaint.setStyle(Paint.Style.FILL);heartPaint.setColor(color);canvas.drawPath(heartPath,heartPaint);
}
}
