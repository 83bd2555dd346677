package com.tv.hdobox;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;
import android.text.style.ReplacementSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Locale;

public final class StyledLiveBrowserView extends FrameLayout {
    final Handler handler = new Handler(Looper.getMainLooper());
    final LiveStyleState state = new LiveStyleState();
    final LiveChannelStore real = new LiveChannelStore();
    final LiveDrawerIndex drawerIndex = new LiveDrawerIndex();
    boolean realMode = true;
    boolean realActive = true;
    final LivePress press = new LivePress();
    final Runnable longTask = this::longPress;
    final RectF logoRect = new RectF();
    final RectF badgeRect = new RectF();
    final TextPaint numbers = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    final LiveLogoCache logos;
    final RecyclerView channels;
    final ToolChip categories;
    SearchField drawerSearch;
    int numberWidth;
    /**
     * Group boundaries used for rewind and fast-forward jumps outside real mode.
     */
    int[] starts = LiveDenseLayout.groupStarts(50);
    boolean guideEnabled = false;
    final GuideButton guide;
    Typeface bold = Typeface.DEFAULT_BOLD;
    int text = 0xffeeeeee;
    int muted = 0xffaabac6;
    int accent = 0xffff7a00;
    int focus = 0xffff7a00;
    int line = 0xff53616c;
    int selected = 0xff263540;

    final class Holder extends RecyclerView.ViewHolder {
        Holder(Row row) {
            super(row);
        }
    }

    final class Row extends View {
        final TextPaint p = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        final RectF rect = new RectF();
        final boolean header;
        final boolean group;
        int index;
        /**
         * -1 means the marquee has not started.
         */
        long marqueeStart = -1L;
        Row(Context context, boolean header, boolean group) {
            super(context);
            this.header = header;
            this.group = group;
            setFocusable(true);
            setFocusableInTouchMode(true);
        }
        void drawReal(Canvas canvas, boolean selected, float height) {
            // The category is null when the index is out of range. A null item means the channel
            // is not loaded yet, so it is requested.
            LiveChannelStore.Category category = state.category < real.categories.length ? real.categories[state.category] : null; LiveChannelStore.Channel item = real.get(state.category, index);
            if (item == null) need(index);
            boolean playing = item != null && item.playing && !item.unavailable;
            int rail = neon(accent);
            int selectedRail = neon(focus);
            numbers.setColor(selected ? rail : muted);
            Paint.FontMetrics metrics = numbers.getFontMetrics();
            // Draws the number right-aligned in the number column, only for real channel rows and
            // not for the trailing row.
            if (category != null && index < category.count) canvas.drawText(String.valueOf(index + 1), dp(7) + numberWidth - dp(6) - numbers.measureText(String.valueOf(index + 1)), (height - metrics.bottom - metrics.top) / 2, numbers);
            // Logo box starts after the number column; the text column starts after the logo box.
            int x = dp(7) + numberWidth + dp(2), textX = dp(56) + x;
            float top = (height - dp(28)) / 2;
            Bitmap logo = item == null ? null : logos.get(item.logo, this::invalidate);
            rect.set(x, top, dp(46) + x, dp(28) + top);
            if (logo != null) {
                // Fits the logo inside a 40x22dp area of the 46x28dp box, keeping aspect ratio.
                // For example, a 200x100 logo gets min(40/200, 22/100) = 0.2 and draws at 40x20dp.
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
            // Detail priority: the current programme with its remaining time, then the no-guide
            // notice when there is no detail text, then the stored detail. Placeholder rows get no
            // detail.
            String name = item != null ? item.name : realName(index), detail = currentGuide ? item.guide.trim() + " \u00b7 " + LiveGuideText.left(item.guideEnd, now) : item != null && item.guideNone && item.detail.isEmpty() ? "No guide for this channel" : item != null ? item.detail : "";
            // Reserves 30dp on the right for the heart on favourites and 12dp otherwise.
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
            // Height of the title plus detail lines, with a 5dp gap when a guide progress bar
            // follows and 1dp otherwise. titleY centres that stack and subtracts the negative
            // ascent to get a baseline.
            float stack = titleFont.bottom - titleFont.top + (detail.isEmpty() ? 0 : detailFont.bottom - detailFont.top + dp(currentGuide ? 5 : 1)), titleY = (height - stack) / 2 - titleFont.top;
            // A negative marqueeStart means no marquee is running, so the name is drawn
            // ellipsised.
            if (selected && marqueeStart >= 0) {
                paint(12.5f, nameColor, true); float nameWidth = p.measureText(name), width = right - textX;
                if (nameWidth > width) {
                    float density = getResources().getDisplayMetrics().density; long elapsed = SystemClock.uptimeMillis() - marqueeStart;
                    // Clips to the text column so the scrolled name never overdraws the logo or
                    // the badges on the right.
                    canvas.save(); canvas.clipRect(textX, 0, right, height); canvas.drawText(name, textX - LiveToolbar.marquee(elapsed, nameWidth - width, density), titleY, p); canvas.restore();
                    // Keeps requesting frames until the marquee reports it has finished.
                    if (!LiveToolbar.marqueeDone(elapsed, nameWidth - width, density)) postInvalidateOnAnimation();
                } else text(canvas, name, textX, titleY, width, 12.5f, nameColor, true);
            } else text(canvas, name, textX, titleY, right - textX, 12.5f, nameColor, true);
            if (!detail.isEmpty()) {
                float detailY = titleY + titleFont.bottom + dp(1) - detailFont.top, width = right - textX; text(canvas, detail, textX, detailY, width, 10.5f, muted, false);
                if (currentGuide) {
                    // The progress track is capped at 150dp or the text width, whichever is
                    // smaller.
                    float barTop = detailY + detailFont.bottom + dp(2), barWidth = Math.min(dp(150), width);
                    paint(10, line, false); canvas.drawRoundRect(textX, barTop, textX + barWidth, barTop + dp(2), dp(1), dp(1), p);
                    p.setColor(selected ? selectedRail : rail); canvas.drawRoundRect(textX, barTop, textX + barWidth * LiveGuideText.progress(item.guideStart, item.guideEnd, now), barTop + dp(2), dp(1), dp(1), p);
                }
            }
            if (item != null && item.favourite) heart(canvas, getWidth() - dp(20), height / 2f, dp(12), neon(accent));
        }
        void equaliser(Canvas canvas, float x, float y, int color) {
            paint(10, color, false); y -= dp(6);
            // Each pair is the bar's x offset and top offset in dp. All bars end 11dp below y,
            // giving three different heights.
            float[][] bars = {{1.2f, 5}, {4.9f, 1.5f}, {8.6f, 3.8f}};
            for (float[] bar : bars) canvas.drawRoundRect(x + dp(bar[0]), y + dp(bar[1]), x + dp(bar[0] + 2.2f), y + dp(11), dp(0.7f), dp(0.7f), p);
        }
        @Override public boolean onKeyDown(int code, KeyEvent event) {
            if (header) { return super.onKeyDown(code, event); }
            if (realMode && !group && code == KeyEvent.KEYCODE_MENU) {
                // Fires only on the first key event, so holding MENU opens the menu once. The key
                // is consumed either way.
                if (event.getRepeatCount() == 0 && real.get(state.category, index) != null) {
                    clearPress();
                    liveEvent("favouriteMenu", state.category, index);
                }
                return true;
            }
            // Rewind / fast-forward jump between groups in the drawer.
            if (group && (code == KeyEvent.KEYCODE_MEDIA_REWIND || code == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD)) { focus(true, realMode ? drawerIndex.jump(state.drawerTarget, code == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD ? 1 : -1) : LiveDenseLayout.groupJump(state.drawerTarget, code == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD ? 1 : -1, starts)); return true; }
            if (code == KeyEvent.KEYCODE_DPAD_DOWN || code == KeyEvent.KEYCODE_DPAD_UP || code == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD || code == KeyEvent.KEYCODE_MEDIA_REWIND) {
                // Only channel rows reach this with rewind or fast-forward, because drawer rows
                // handle those keys earlier. So the step of 8 applies to the channel list, and the
                // drawer loop below steps once.
                int delta = code == KeyEvent.KEYCODE_DPAD_DOWN ? 1 : code == KeyEvent.KEYCODE_DPAD_UP ? -1 : code == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD ? 8 : -8;
                int position = group ? state.drawerTarget : state.target;
                if (realMode && group) {
                    // Pressing up on the first drawer entry moves focus to the drawer search
                    // field.
                    if (code == KeyEvent.KEYCODE_DPAD_UP && drawerIndex.first() == position) { drawerSearch.requestFocus(); return true; }
                    for (int step = 0; step < Math.abs(delta); step++) position = drawerIndex.next(position, delta < 0 ? -1 : 1);
                    focus(true, position); return true;
                }
                // Pressing up from the first channel moves focus to the category chips.
                if (!group && position == 0 && delta < 0) { categories.requestFocus(); return true; }
                focus(group, position + delta);
                return true;
            }
            if (code == KeyEvent.KEYCODE_DPAD_LEFT) {
                if (!group) openDrawer();
                return true;
            }
            if (code == KeyEvent.KEYCODE_DPAD_RIGHT) {
                if (group) closeDrawer(false);
                else if (realMode && guideEnabled && realActive && event.getRepeatCount() == 0 && real.get(state.category, index) != null) {
                    clearPress();
                    trace("schedule");
                    liveEvent("schedule", state.category, index);
                }
                return true;
            }
            if ((code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER) && realMode && !group) {
                if (event.getRepeatCount() == 0) {
                    handler.removeCallbacks(longTask);
                    press.down(index, state.category);
                    handler.postDelayed(longTask, ViewConfiguration.getLongPressTimeout());
                } else if (press.repeat(index, event.isLongPress(), event.getEventTime() - event.getDownTime(), ViewConfiguration.getLongPressTimeout()) == 2) openFavourite();
                return true;
            }
            if (code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER) {
                // Held-key repeats are swallowed so one press selects once.
                if (event.getRepeatCount() > 0) return true;
                if (group) closeDrawer(true);
                else if (realMode) {
                    LiveChannelStore.Category category = real.categories[state.category];
                    // Indexes at or past count are the trailing row. It loads the next page when
                    // more exist, retries after an error, and otherwise does nothing.
                    if (index >= category.count) {
                        if (category.more) liveEvent("page", state.category, index);
                        else if (category.error) liveEvent("retry", state.category, index);
                    } else if (real.get(state.category, index) != null) {
                        // Unavailable channels open options instead of being selected.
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
    }

    final class BoldSpan extends MetricAffectingSpan {
        /**
         * Bold is set for both measuring and drawing so the measured width matches the drawn text.
         */
        @Override public void updateDrawState(TextPaint paint) { paint.setTypeface(bold); }
        @Override public void updateMeasureState(TextPaint paint) { paint.setTypeface(bold); }
    }

    final class KeyCapSpan extends ReplacementSpan {
        /**
         * The paint is shared, so its typeface is switched to bold only for measuring and then
         * restored. The extra 10dp leaves 5dp of padding on each side.
         */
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
            // The pill is inset 2dp on each side, and the text starts at 5dp to match the padding
            // that getSize adds.
            paint.setColor(selected); canvas.drawRoundRect(x + dp(2), top, x + width - dp(2), bottom, dp(4), dp(4), paint);
            paint.setTypeface(bold); paint.setColor(StyledLiveBrowserView.this.text);
            canvas.drawText(text, start, end, x + dp(5), y, paint);
            paint.setTypeface(font); paint.setColor(color);
        }
    }

}
