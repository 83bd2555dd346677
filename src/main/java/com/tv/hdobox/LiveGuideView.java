package com.tv.hdobox;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * The fullscreen programme guide of the styled live browser. Rows arrive from the owner in
 * windows kept by {@link LiveGuideStore}; keys move focus through {@link LiveGuideModel}, paced by
 * {@link LiveGuideKeys}; {@link LiveGuidePainter} draws each frame on Android's canvas.
 */
public final class LiveGuideView extends View {
    /** The browser that holds the guide. */
    public interface Owner {
        /** A LiveGuideModel action (WATCH, DETAILS, CATEGORIES, CAT, PROVIDER, SEARCH, LIST) on channel row value. */
        void guideAction(int action, int value);
        /** The logo when it is loaded, else null; ready runs once it is. */
        Bitmap guideLogo(String url, Runnable ready);
        /** The rows on screen: the first, how many, and the focused row. */
        void guideVisible(int first, int count, int row);
        /** Asks for count rows from first, as LiveGuideStore.need() gives them. */
        void guideWindow(int first, int count);
    }

    final Owner owner;
    final LiveGuidePainter.Theme theme = new LiveGuidePainter.Theme();
    final LiveGuidePainter.Scene scene = new LiveGuidePainter.Scene();
    final LiveGuideStore store = new LiveGuideStore();
    final LiveGuideKeys keys = new LiveGuideKeys(ViewConfiguration.getKeyRepeatTimeout());
    final AndroidCanvas canvas = new AndroidCanvas();
    final LiveGuideModel.Rows rows = i -> store.row(i) == null ? null : store.row(i).listing;
    final Runnable repeat = this::repeat;
    final Runnable minute = this::invalidate;
    final Runnable logoReady = this::postInvalidate;
    LiveGuideModel.State state = LiveGuideModel.start(0, 0, 1, System.currentTimeMillis());
    LiveGuideModel.Layout layout;
    LiveGuidePainter painter;
    Typeface regular = Typeface.DEFAULT, bold = Typeface.DEFAULT_BOLD;
    boolean suspended;
    /** The visible range last reported; shownFirst -1 reports the next one whatever it is. */
    int shownFirst = -1, shownCount, shownRow;

    public LiveGuideView(Context context, Owner owner) {
        super(context);
        this.owner = owner;
        setFocusable(true);
        setFocusableInTouchMode(true);
        setWillNotDraw(false);
        measureLayout();
    }

    /** The bottom band, in dp, left to what lies under the guide. */
    public void setStrip(float strip) {
        scene.strip = strip;
        measureLayout();
    }

    /**
     * A new key or epoch starts a new session at row, keeping the toolbar button that had focus;
     * the same session keeps its rows and position.
     */
    public void openSession(String key, int epoch, int total, int row, String category,
                            String provider, boolean providerOn) {
        scene.category = category == null ? "" : category;
        scene.provider = provider == null ? "" : provider;
        scene.providerOn = providerOn;
        if (!store.open()) {
            // The painter measures its digits once, with the fonts of this opening.
            float density = getResources().getDisplayMetrics().density;
            painter = new LiveGuidePainter(canvas, density, getResources().getDisplayMetrics().scaledDensity, theme);
            LivePerf.guideOpened(this);
        }
        if (!key.equals(store.key()) || epoch != store.epoch()) {
            store.open(key, epoch, total);
            int bar = state.bar;
            state = LiveGuideModel.start(row, store.total(), layout.rows, System.currentTimeMillis());
            state.bar = bar;
            // nav keeps context rows above the focus, which start() does not.
            state = move(LiveGuideModel.SEARCH).state;
            shownFirst = -1;
        }
        refresh();
    }

    public void searchScene(String query, int results) {
        scene.query = query;
        scene.results = results;
        invalidate();
    }

    /** Focus returns to the time at (0: now), on the toolbar when tools is set, else on the grid. */
    public void restore(long at, boolean tools) {
        if (at > 0) state.at = at;
        state.grid = !tools;
        state = move(LiveGuideModel.SEARCH).state;
        refresh();
    }

    /** Hidden but kept: no keys and no row requests until resume(). */
    public void suspend() {
        suspended = true;
        stopKeys();
    }

    public void resume() {
        suspended = false;
        refresh();
    }

    public void closeSession() {
        if (store.open()) LivePerf.guideClosed();
        store.close();
        stopKeys();
        removeCallbacks(minute);
        suspended = false;
        shownFirst = -1;
    }

    /** Rows for the session named by key and epoch; others are dropped. */
    public void window(String key, int epoch, int total, LiveGuideStore.Row[] batch) {
        if (!store.accept(key, epoch, total, batch, state.top)) return;
        // total may have changed, so the position is clamped again.
        state = move(LiveGuideModel.SEARCH).state;
        refresh();
    }

    /** The left edge, in dp, of toolbar button index as last painted. */
    public float toolLeft(int index) {
        return painter == null ? 0 : painter.toolX[index];
    }

    public void toolFocus(int index) {
        state.grid = false;
        state.bar = index;
        invalidate();
    }

    void measureLayout() {
        float density = getResources().getDisplayMetrics().density;
        layout = LiveGuideModel.layout(getWidth() / density, getHeight() / density, density, scene.strip);
        state = move(LiveGuideModel.SEARCH).state;
        invalidate();
    }

    /** SEARCH matches no move in LiveGuideModel.nav, so it only clamps. */
    LiveGuideModel.Result move(int direction) {
        return LiveGuideModel.nav(state, direction, store.total(), layout.rows, rows,
                System.currentTimeMillis(), layout.minutes, scene.providerOn);
    }

    /** Repaints, asks for missing rows and, once laid out, reports a changed visible range. */
    void refresh() {
        invalidate();
        if (suspended || !store.open()) return;
        int[] need = store.need(state.top, layout.rows, SystemClock.uptimeMillis());
        if (need != null) owner.guideWindow(need[0], need[1]);
        if (getHeight() == 0) return;
        int count = Math.min(layout.rows, Math.max(0, store.total() - state.top));
        if (state.top != shownFirst || count != shownCount || state.row != shownRow) {
            shownFirst = state.top; shownCount = count; shownRow = state.row;
            owner.guideVisible(shownFirst, shownCount, shownRow);
        }
    }

    @Override protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        measureLayout();
        refresh();
    }

    // ------------------------------------------------------------------------------- keys

    /** Arrows and OK as LiveGuideModel directions, else NONE. */
    static int direction(int keyCode) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP: return LiveGuideModel.UP;
            case KeyEvent.KEYCODE_DPAD_DOWN: return LiveGuideModel.DOWN;
            case KeyEvent.KEYCODE_DPAD_LEFT: return LiveGuideModel.LEFT;
            case KeyEvent.KEYCODE_DPAD_RIGHT: return LiveGuideModel.RIGHT;
            case KeyEvent.KEYCODE_DPAD_CENTER: case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_NUMPAD_ENTER: return LiveGuideModel.SELECT;
            default: return LiveGuideModel.NONE;
        }
    }

    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        int key = direction(keyCode);
        if (key == LiveGuideModel.NONE || suspended || !store.open()) return super.onKeyDown(keyCode, event);
        // Held arrows repeat at LiveGuideKeys' own rate; the system's repeats only keep them alive.
        int run = keys.down(key, event.getRepeatCount(), SystemClock.uptimeMillis());
        if (run != 0) step(run);
        schedule();
        return true;
    }

    @Override public boolean onKeyUp(int keyCode, KeyEvent event) {
        int key = direction(keyCode);
        if (key == LiveGuideModel.NONE) return super.onKeyUp(keyCode, event);
        keys.up(key);
        return true;
    }

    void repeat() {
        int key = keys.tick(SystemClock.uptimeMillis());
        if (key != 0) step(key);
        schedule();
    }

    void schedule() {
        removeCallbacks(repeat);
        long wait = keys.delay(SystemClock.uptimeMillis());
        if (wait >= 0) postDelayed(repeat, wait);
    }

    void stopKeys() {
        keys.stop();
        removeCallbacks(repeat);
    }

    /** One move. */
    void step(int direction) {
        LivePerf.guideKey(SystemClock.uptimeMillis());
        apply(move(direction));
    }

    /** A key's or a tap's result; one that changes nothing counts as a no-change key. */
    void apply(LiveGuideModel.Result result) {
        if (result.action == LiveGuideModel.NONE && result.state.equals(state)) {
            LivePerf.guideIdle();
            return;
        }
        state = result.state;
        refresh();
        if (result.action != LiveGuideModel.NONE) owner.guideAction(result.action, state.row);
    }

    /** A tap, hit-tested in dp against the last paint, acts as the key step would on what it hit. */
    @Override public boolean onTouchEvent(MotionEvent event) {
        if (suspended || !store.open()) return super.onTouchEvent(event);
        if (event.getAction() != MotionEvent.ACTION_UP) return true;
        float density = getResources().getDisplayMetrics().density;
        long[] hit = painter.hit(event.getX() / density, event.getY() / density);
        long now = System.currentTimeMillis();
        if (hit[0] == LiveGuidePainter.HIT_TOOL) apply(LiveGuideModel.tapTool(state, (int) hit[1],
                store.total(), layout.rows, rows, now, layout.minutes, scene.providerOn));
        else if (hit[0] != LiveGuidePainter.HIT_NONE) apply(LiveGuideModel.tapCell(state, (int) hit[1],
                hit[0] == LiveGuidePainter.HIT_CELL ? hit[2] : -1, store.total(), layout.rows, rows, now, layout.minutes, scene.providerOn));
        return true;
    }

    @Override protected void onFocusChanged(boolean focused, int direction, Rect previous) {
        super.onFocusChanged(focused, direction, previous);
        if (!focused) stopKeys();
        invalidate();
    }

    // ------------------------------------------------------------------------------- draw

    @Override protected void onDraw(Canvas target) {
        if (painter == null || !store.open()) return;
        long now = System.currentTimeMillis();
        scene.focused = isFocused();
        canvas.canvas = target;
        painter.paint(layout, state, store, now, scene);
        canvas.canvas = null;
        LivePerf.guidePainted(store.row(state.row) != null);
        // Repaints when the clock turns to the next minute.
        removeCallbacks(minute);
        postDelayed(minute, LiveGuideText.untilNextMinute(now));
    }

    /** LiveGuideCanvas over Android's Canvas, in pixels, with the guide's fonts. */
    final class AndroidCanvas implements LiveGuideCanvas {
        Canvas canvas;
        final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Paint pen = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Paint type = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Paint image = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        final RectF rect = new RectF();

        AndroidCanvas() {
            pen.setStyle(Paint.Style.STROKE);
            pen.setStrokeCap(Paint.Cap.ROUND);
        }

        Paint font(float size, boolean strong) {
            type.setTypeface(strong ? bold : regular);
            type.setTextSize(size);
            return type;
        }

        Paint pen(int color, float width) {
            pen.setColor(color);
            pen.setStrokeWidth(width);
            return pen;
        }

        Paint fill(int color) {
            fill.setColor(color);
            return fill;
        }

        @Override public float measure(String text, float size, boolean strong) { return font(size, strong).measureText(text); }
        @Override public float ascent(float size, boolean strong) { return font(size, strong).ascent(); }
        @Override public float descent(float size, boolean strong) { return font(size, strong).descent(); }
        @Override public void save() { canvas.save(); }
        @Override public void restore() { canvas.restore(); }
        @Override public void clip(float l, float t, float r, float b) { canvas.clipRect(l, t, r, b); }
        @Override public void fillRect(float l, float t, float r, float b, int color) { canvas.drawRect(l, t, r, b, fill(color)); }

        @Override public void fillRound(float l, float t, float r, float b, float radius, int color) {
            rect.set(l, t, r, b);
            canvas.drawRoundRect(rect, radius, radius, fill(color));
        }

        @Override public void strokeRound(float l, float t, float r, float b, float radius, int color, float width) {
            rect.set(l, t, r, b);
            canvas.drawRoundRect(rect, radius, radius, pen(color, width));
        }

        @Override public void fillCircle(float x, float y, float radius, int color) { canvas.drawCircle(x, y, radius, fill(color)); }

        @Override public void arc(float x, float y, float radius, float start, float sweep, int color, float width) {
            rect.set(x - radius, y - radius, x + radius, y + radius);
            canvas.drawArc(rect, start, sweep, false, pen(color, width));
        }

        @Override public void line(float x0, float y0, float x1, float y1, int color, float width) {
            canvas.drawLine(x0, y0, x1, y1, pen(color, width));
        }

        @Override public void text(String text, float x, float y, float size, boolean strong, int color) {
            Paint paint = font(size, strong);
            paint.setColor(color);
            canvas.drawText(text, x, y, paint);
        }

        /** The painter passes the box's right and bottom edges; the logo is fitted and centred in it. */
        @Override public boolean logo(String url, float l, float t, float r, float b) {
            Bitmap logo = owner.guideLogo(url, logoReady);
            if (logo == null || logo.isRecycled()) return false;
            float scale = Math.min((r - l) / logo.getWidth(), (b - t) / logo.getHeight());
            float w = logo.getWidth() * scale, h = logo.getHeight() * scale;
            rect.set((l + r - w) / 2, (t + b - h) / 2, (l + r + w) / 2, (t + b + h) / 2);
            canvas.drawBitmap(logo, null, rect, image);
            return true;
        }
    }
}
