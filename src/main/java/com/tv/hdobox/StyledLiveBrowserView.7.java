package com.tv.hdobox;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Live TV browser built from custom-drawn views: toolbar icons, footer key
 * hints, a position counter, a provider heading and the channel rows.
 */
public final class StyledLiveBrowserView extends FrameLayout {
    int channelHeight;
    int dividerHeight;
    int groupHeight;
    int headerHeight;
    int providerBoxHeight;
    final LiveStyleState state = new LiveStyleState();
    /**
     * An empty query means no filter is active. The footer checks this for its BACK hint.
     */
    String filterQuery = "";
    boolean realMode = true;
    final LivePress press = new LivePress();
    /**
     * One shared Runnable instance, so removeCallbacks in onKeyUp can cancel the same pending long
     * press that was posted.
     */
    final Runnable longTask = this::longPress;
    final TextPaint headingPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    boolean realActive = true;
    /**
     * Posts run on the main thread, where the views are touched.
     */
    final Handler handler = new Handler(Looper.getMainLooper());
    String providerName = "";
    boolean guideEnabled = false;
    boolean typing = false;
    Typeface regular = Typeface.DEFAULT;
    Typeface bold = Typeface.DEFAULT_BOLD;
    int text = -1118482;
    int muted = -5588282;
    int accent = -34304;
    int line = -11312788;
    int selected = -14273216;
    int onAccent = -16777216;
    boolean interacted = false;
    SearchField search;
    final ToolChip provider;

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
                // The button never takes focus and is dimmed. A click acts only when the guide is
                // enabled and both real flags hold.
                if (guideEnabled && realMode && realActive) {
                    liveEvent("guide", state.category, 0);
                }
            });
        }

        @Override protected void onFocusChanged(boolean gainFocus, int direction, Rect previous) {
            super.onFocusChanged(gainFocus, direction, previous);
            styleButton();
            toolFocused(1, gainFocus);
        }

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
                // Even indices form the left column and indices 0 and 1 the top row. Two 3.6dp
                // cells with a 1.3dp gap make an 8.5dp square centred on the view.
                float x = cx + (i % 2 == 0 ? -gap / 2f - cell : gap / 2f);
                float y = cy + (i < 2 ? -gap / 2f - cell : gap / 2f);
                r.set(x, y, x + cell, y + cell);
                canvas.drawRoundRect(r, dp(0.9f), dp(0.9f), p);
            }
        }

        @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                // Toolbar slot 1. LEFT steps -1 and RIGHT +1 among the enabled tools. UP and DOWN
                // leave the toolbar.
                focusTool(LiveToolbar.next(1,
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
            // Typing takes priority over focus when picking the icon colour.
            p.setColor(typing ? neon(accent)
                    : search != null && search.isFocused() ? onAccent : text);
            // The alpha is applied after setColor, because setColor also replaces the paint's
            // alpha.
            p.setAlpha(alpha);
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
            setOnClickListener(view -> emit("topExit", 4));
        }

        @Override protected void onFocusChanged(boolean gainFocus, int direction, Rect previous) {
            super.onFocusChanged(gainFocus, direction, previous);
            styleButton();
            toolFocused(4, gainFocus);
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
            // Android measures angles clockwise from three o'clock. The arc runs from 40° to 320°
            // and leaves an 80° gap centred on the right side.
            canvas.drawArc(arc, 40f, 280f, false, p);

            p.setStyle(Paint.Style.FILL);
            arrow.reset();
            // 0.77 and 0.64 are roughly cos 40° and sin 40°, so the arrowhead sits on the arc's
            // end point at 320°, up and to the right of centre.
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
                // Toolbar slot 4, with the same stepping as the guide button.
                focusTool(LiveToolbar.next(4,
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
            // BACK is the last key, so leaving out the last entry hides it whenever no filter is
            // active.
            return realMode && !filterQuery.isEmpty() ? keys.length : keys.length - 1;
        }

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
            // Before the first layout the width is 0, so a 200dp width is assumed to get a first
            // row count.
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
            // Relayout happens only when the row count changes, so a width change that keeps the
            // same rows does not request another layout pass.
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
            for (int i = 0; i < place.length; i++) {
                // place holds the row index of each entry in order. Starting a new row resets x to
                // the left inset.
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
            // Centres the text between the font's top and bottom inside the line. The key box is
            // inset 1.5dp above and below.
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
            // Typeface and tabular figures are set before font(), because font() measures right
            // away.
            ink.setTypeface(bold);
            // Tabular figures give every digit the same advance, so the counter does not shift as
            // the numbers change.
            ink.setFontFeatureSettings("tnum");
            ink.setTextAlign(Paint.Align.CENTER);
            ink.setColor(text);
            font(10.5f);
        }

        void dimensions() {
            // Builds a run of zeros as long as the digit count of limit, then measures it with
            // every digit from 0 to 9 and keeps the widest. For limit 50 that is "00" through
            // "99". Both sides of "value / total" get that width, so the box holds values up to
            // the limit.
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

        void maximum(int maximum) {
            // The comparison uses the raw argument, but the stored limit is never below 1.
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
            // The fixed digit box is the preferred size, and resolveSize still honours the
            // parent's constraints.
            setMeasuredDimension(resolveSize(width, widthSpec), resolveSize(height, heightSpec));
        }

        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if (value <= 0) return;
            // The baseline comes from the bounds of the digits alone, so the numerals sit at the
            // vertical centre whatever the font's ascent and descent.
            ink.getTextBounds("0123456789", 0, 10, digits);
            canvas.drawText(value + " / " + total, getWidth() / 2f,
                    getHeight() / 2f - (digits.top + digits.bottom) / 2f, ink);
        }
    }

    /** Provider heading box showing the provider name and its channel count. */
    final class ProviderBar extends View {
        String name = "";
        /**
         * Starts at -1, so a first show() with an empty name still redraws unless its count is
         * also -1.
         */
        int count = -1;

        ProviderBar(Context context) {
            super(context);
            setFocusable(false);
            setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        void show(String name, int count) {
            // name must not be null, since equals is called on it.
            if (name.equals(this.name) && count == this.count) return;
            this.name = name;
            this.count = count;
            setContentDescription(name + ", " + LiveProviderHeading.count(count));
            invalidate();
        }

        void resize() {
            ViewGroup.LayoutParams lp = getLayoutParams();
            // Nothing changes until providerBoxHeight is positive.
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

        @Override public boolean requestChildRectangleOnScreen(
                RecyclerView parent, View child, Rect rect,
                boolean immediate, boolean focusedChildVisible) {
            // Headers, dividers and foreign children keep the default scrolling.
            if (!(child instanceof Row) || ((Row) child).header) {
                return super.requestChildRectangleOnScreen(parent, child, rect,
                        immediate, focusedChildVisible);
            }
            boolean moved = false;
            // Keeps the focused row at least two rows away from either edge, with distances
            // measured from the top padding. A channel row is channelHeight plus 1dp, which
            // matches the height set in Row. Group lists leave 2dp at the bottom instead of the
            // bottom padding.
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
            // Reports handled when the list scrolled or the groups were realigned.
            return moved || aligned != 0;
        }
    }

    final class Row extends View {
        final boolean group;
        final int kind;
        final boolean header;
        int index;
        int headerIndex;
        long marqueeStart = -1L;
        boolean rule;
        final TextPaint p = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        final RectF rect = new RectF();

        Row(Context context, boolean group, int kind) {
            super(context);
            this.group = group;
            this.kind = kind;
            // Kind 0 is a focusable entry, kind 3 a divider, anything else a header.
            header = kind != 0;
            setFocusable(!header);
            setFocusableInTouchMode(!header);
            int height;
            // Kind 3 takes the divider height and every other non-zero kind the header height.
            // Heights are read once here, so rows built earlier keep their old size.
            if (kind == 3) height = dividerHeight;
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
            // A channel row that loses focus while it holds the pending press clears it.
            if (!gainFocus && !group && press.index() == index) clearPress();
            // Focus sets the drawer target for group rows and the channel target otherwise.
            if (gainFocus) {
                if (group) {
                    state.drawerTarget = index;
                    updateDrawerChrome();
                } else {
                    state.target = index;
                }
            }
        }

        @Override public boolean onKeyUp(int keyCode, KeyEvent event) {
            // Only OK or Enter on a channel entry in real mode is handled here. Group rows,
            // headers and other keys fall through.
            if ((keyCode != KeyEvent.KEYCODE_DPAD_CENTER && keyCode != KeyEvent.KEYCODE_ENTER)
                    || !realMode || group || header) {
                return super.onKeyUp(keyCode, event);
            }
            // The pending long press is cancelled before the release is resolved, so it cannot
            // fire after the key is up. Only a result of 1 from press.up counts as a short press.
            handler.removeCallbacks(longTask);
            if (press.up(index, state.category, event.isCanceled())
                    == 1) shortPress(index);
            return true;
        }

        void paint(float sp, int color, boolean bold) {
            p.setStyle(Paint.Style.FILL);
            p.setColor(color);
            p.setTypeface(bold ? StyledLiveBrowserView.this.bold : regular);
            p.setTextSize(StyledLiveBrowserView.this.sp(sp));
        }

        void text(Canvas canvas, String value, float x, float baseline, float width,
                  float sp, int color, boolean bold) {
            paint(sp, color, bold);
            canvas.drawText(TextUtils.ellipsize(value, p,
                    Math.max(0f, width), TextUtils.TruncateAt.END).toString(), x, baseline, p);
        }

    }

    /** Container that records any key press as interaction and routes BACK
     *  to the browser instead of its children. */
    final class Host extends FrameLayout {

        Host(Context context) {
            super(context);
        }

        @Override
        public boolean dispatchKeyEvent(KeyEvent event) {
            // Every key down counts as interaction, including BACK.
            if (event.getAction() == KeyEvent.ACTION_DOWN) interacted = true;
            // BACK is consumed on both down and up so children never see it. back() runs once per
            // physical press, because auto-repeats have a non-zero repeat count.
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                    back();
                }
                return true;
            }
            return super.dispatchKeyEvent(event);
        }
    }

    interface Callback {
        void text(String value);
    }
}
