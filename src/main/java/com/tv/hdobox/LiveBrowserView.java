/*
 * Shows a two-column channel browser driven by the remote. The left column lists categories, where
 * row 0 means all channels, and the right column lists that category's channels, which are
 * computed by arithmetic rather than loaded. Key presses on rows call focus and attempt, which
 * scroll first and then request focus once the row's holder exists. Each focus change schedules a
 * debounced settle that may switch the category and then sends an event to JavaScript. configure
 * bumps generation so pending work from older settings is dropped, and dispose sets dead so
 * nothing further runs.
 */
package com.tv.hdobox;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.events.RCTEventEmitter;

import java.util.Locale;

public final class LiveBrowserView extends LinearLayout {
    final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Index 0 is the category column and index 1 the channel column. target holds the row each
     * column has focused or is moving to, and target[1] also picks the channel reported in events.
     */
    final RecyclerView[] lists = new RecyclerView[2];
    final Rows[] adapters = new Rows[2];
    final int[] target = new int[] { 0, 0 };

    int total = 1_000;
    int categories = 50;
    /**
     * 0 selects all channels, and any other value is a category number between 1 and categories -
     * 1.
     */
    int category = 0;
    int generation = 0;
    boolean dead;
    boolean layoutQueued;
    /**
     * Only one settle runnable is pending at a time, and each new focus replaces it.
     */
    Runnable settle;
    /**
     * Stores the channel row last used in each category, so going back to a category restores that
     * row. Categories that are not stored read as 0.
     */
    final SparseIntArray remembered = new SparseIntArray();
    /**
     * Measures and lays out the view at its current size when requestLayout has queued a pass. It
     * is skipped once the view is disposed, detached or still unsized.
     */
    final Runnable layoutPass = () -> {
        layoutQueued = false;
        if (dead || !isAttachedToWindow() || getWidth() <= 0 || getHeight() <= 0) return;
        measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY));
        layout(getLeft(), getTop(), getRight(), getBottom());
    };

    public LiveBrowserView(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setFocusable(false);
        for (int side = 0; side < 2; side++) {
            RecyclerView list = new RecyclerView(context);
            lists[side] = list;
            list.setLayoutManager(new LinearLayoutManager(context));
            list.setItemAnimator(null);
            list.setHasFixedSize(true);
            list.setItemViewCacheSize(4);
            list.setClipToPadding(false);
            list.setPadding(dp(3), dp(3), dp(3), dp(3));
            adapters[side] = new Rows(side);
            list.setAdapter(adapters[side]);
            // The weights split the width roughly 43/57 between categories and channels.
            addView(list, new LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, side == 0 ? 0.43f : 0.57f));
        }
    }

    /**
     * Rounds to the nearest pixel. For example, 3 dp at density 1.5 gives 4.5 + 0.5 = 5.
     */
    int dp(float value) { return (int) (value * getResources().getDisplayMetrics().density + 0.5f); }

    public void configure(int nextTotal, int nextCategories) {
        // Keeps total within 1..25000 and categories within 2..500. Because categories is at least
        // 2, the divisor categories - 1 in count and channel never reaches zero.
        nextTotal = Math.max(1, Math.min(25_000, nextTotal));
        nextCategories = Math.max(2, Math.min(500, nextCategories));
        // Unchanged settings keep the current selection and focus.
        if (total == nextTotal && categories == nextCategories) return;
        total = nextTotal; categories = nextCategories; category = 0; remembered.clear(); target[0] = target[1] = 0;
        // Pending settle and attempt callbacks compare against this counter, so they do nothing
        // after a reconfigure.
        generation++;
        for (int side = 0; side < 2; side++) {
            adapters[side].notifyDataSetChanged();
            // A column that holds focus moves it to its first row; the other scrolls there.
            if (lists[side].hasFocus()) focus(side, 0); else lists[side].scrollToPosition(0);
        }
    }

    /**
     * With a category selected, channels are dealt round-robin over categories - 1 buckets. For
     * example, total 1000 and categories 50 in category 1 give floor(999 / 49) + 1 = 21 rows.
     */
    int count() { return category == 0 ? total : Math.max(0, Math.floorDiv(total - 1 - (category - 1), categories - 1) + 1); }
    /**
     * Maps a row to its channel index. With categories 50 in category 3, row 2 becomes 2 * 49 + 2
     * = 100.
     */
    int channel(int row) { return category == 0 ? row : row * (categories - 1) + category - 1; }

    @Override public void requestLayout() {
        super.requestLayout();
        // handler is still null when the LinearLayout constructor calls this, because field
        // initializers have not run yet. layoutQueued collapses repeated requests into one posted
        // pass.
        if (handler != null && !dead && !layoutQueued) {
            layoutQueued = true;
            handler.post(layoutPass);
        }
    }

    public void dispose() { dead = true; handler.removeCallbacksAndMessages(null); layoutQueued = false; }

    /**
     * Detaching clears the queued posts but does not set dead, so the view works again after it is
     * reattached.
     */
    @Override protected void onDetachedFromWindow() {
        handler.removeCallbacksAndMessages(null);
        layoutQueued = false;
        super.onDetachedFromWindow();
    }

    void emit(String event, int column) {
        if (dead || !isAttachedToWindow()) return;
        WritableMap payload = Arguments.createMap();
        payload.putInt("category", category);
        // Reports the channel under target[1], treated as 0 if negative. value carries the column
        // code the caller chose.
        payload.putInt("channel", channel(Math.max(0, target[1])));
        payload.putInt("value", column);
        ((ThemedReactContext) getContext()).getJSModule(RCTEventEmitter.class).receiveEvent(getId(), event, payload);
    }

    /**
     * Debounces focus: each call cancels the previous settle, so only a row held for 200 ms takes
     * effect. The captured generation discards the settle if configure ran in the meantime.
     */
    void settled(int column, int row) {
        if (settle != null) handler.removeCallbacks(settle);
        final int expected = generation;
        settle = () -> {
            if (dead || expected != generation) return;
            if (column == 0 && category != row) {
                remembered.put(category, target[1]);
                category = row;
                // Restores the new category's remembered row, clamped to its row count, and saves
                // the old category's row first.
                target[1] = Math.min(remembered.get(category, 0), Math.max(0, count() - 1));
                adapters[1].notifyDataSetChanged();
                lists[1].scrollToPosition(target[1]);
            }
            emit("topSettled", column);
        };
        handler.postDelayed(settle, 200);
    }

    void focus(int column, int row) {
        if (dead) return;
        // An empty channel column, meaning count() is 0, leaves focus and target unchanged.
        int size = column == 0 ? categories : count();
        if (size == 0) return;
        target[column] = Math.max(0, Math.min(size - 1, row));
        lists[column].scrollToPosition(target[column]);
        attempt(column, target[column], generation, 0);
    }

    /**
     * Requests focus on the row once its holder exists. Otherwise it retries every 16 ms, up to 12
     * more times, and stops early if the target, generation or attachment has changed.
     */
    void attempt(int column, int row, int expected, int tries) {
        if (dead || expected != generation || target[column] != row || !isAttachedToWindow()) return;
        RecyclerView.ViewHolder holder = lists[column].findViewHolderForAdapterPosition(row);
        if (holder != null) holder.itemView.requestFocus();
        else if (tries < 12) handler.postDelayed(() -> attempt(column, row, expected, tries + 1), 16);
    }

    final class Rows extends RecyclerView.Adapter<Holder> {
        final int col;
        /**
         * Stable ids are the category number or the channel number, so a channel keeps the same id
         * across categories.
         */
        Rows(int column) { col = column; setHasStableIds(true); }
        @Override public int getItemCount() { return col == 0 ? categories : count(); }
        @Override public long getItemId(int row) { return col == 0 ? row : channel(row); }
        @Override public void onBindViewHolder(Holder holder, int row) {
            holder.row.index = row;
            // Channel labels are 1-based. For example, channel 0 shows as "00001   Test channel
            // 00001".
            holder.row.setText(col == 0 ? row == 0 ? "All test channels" : "Category " + row :
                String.format(Locale.US, "%05d   Test channel %05d", channel(row) + 1, channel(row) + 1));
        }
        @Override public Holder onCreateViewHolder(ViewGroup parent, int type) { return new Holder(new Row(getContext(), col)); }
    }

    final class Holder extends RecyclerView.ViewHolder {
        final Row row;
        Holder(Row view) { super(view); row = view; }
    }

    final class Row extends TextView {
        int index;
        final int col;
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

        Row(Context context, int column) {
            super(context); col = column;
            setFocusable(true); setFocusableInTouchMode(true); setSingleLine(true);
            setEllipsize(TextUtils.TruncateAt.END); setTextSize(14); setTextColor(0xffd6dce0);
            setGravity(Gravity.CENTER_VERTICAL); setPadding(dp(12), 0, dp(8), 0);
            setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(42)));
            setBackgroundColor(0xff111b23);
        }

        @Override protected void onFocusChanged(boolean focused, int direction, Rect rect) {
            super.onFocusChanged(focused, direction, rect); invalidate();
            // Every focus gain, whether by key or by touch, updates the column's target and
            // restarts the settle delay.
            if (focused) { target[col] = index; settled(col, index); }
        }

        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if (!isFocused()) return;
            // Draws the orange focus border inset by 2 dp, on top of the text.
            paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(dp(2)); paint.setColor(0xffff7a00);
            canvas.drawRoundRect(dp(2), dp(2), getWidth() - dp(2), getHeight() - dp(2), dp(5), dp(5), paint);
        }

        @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
            int columnSize = col == 0 ? categories : count();
            if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN || keyCode == KeyEvent.KEYCODE_DPAD_UP
                    || keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD || keyCode == KeyEvent.KEYCODE_MEDIA_REWIND) {
                // Up and down move one row, while fast-forward and rewind jump 8 rows.
                int step = keyCode == KeyEvent.KEYCODE_DPAD_DOWN ? 1 :
                    keyCode == KeyEvent.KEYCODE_DPAD_UP ? -1 : keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD ? 8 : -8;
                int next = Math.max(0, Math.min(columnSize - 1, target[col] + step));
                // A backward step that cannot move, at row 0, sends topExit with value 0. A
                // forward step at the last row just focuses the same row again.
                if (next == target[col] && step < 0) emit("topExit", 0);
                else focus(col, next);
                return true;
            }
            if ((keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)) {
                // Enter on a category applies it at once instead of waiting for the settle, then
                // moves into the channel column. Enter on a channel sends topSettled with value 2.
                if (col == 0) {
                    if (settle != null) handler.removeCallbacks(settle);
                    if (category != index) { remembered.put(category, target[1]); category = index; target[1] = remembered.get(category, 0);
                        adapters[1].notifyDataSetChanged(); }
                    focus(1, target[1]);
                } else emit("topSettled", 2);
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                // Left from channels returns to the selected category row. Left from categories
                // sends topExit with value 1.
                if (col == 1) focus(0, category); else emit("topExit", 1); return true;
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                if (col == 0) {
                    if (settle != null) handler.removeCallbacks(settle);
                    // Uses target[0] rather than this row's index, so a category that is still
                    // scrolling into focus is the one that gets opened.
                    if (category != target[0]) { remembered.put(category, target[1]); category = target[0]; target[1] = remembered.get(category, 0); adapters[1].notifyDataSetChanged(); }
                    focus(1, target[1]);
                } else emit("topExit", 2);
                return true;
            }
            return super.onKeyDown(keyCode, event);
        }
    }
}
