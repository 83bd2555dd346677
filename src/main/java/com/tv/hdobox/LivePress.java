/*
 * Tracks one key press by view index and category. down arms it, and repeat or timeout may report
 * LONG once. up reports SHORT only for an unfired press with the same index and category, then
 * clears.
 */
package com.tv.hdobox;

public final class LivePress {
    public static final int NONE = 0;
    public static final int SHORT = 1;
    public static final int LONG = 2;

    private int index = -1;
    private int category = -1;
    private boolean fired = false;

    public void down(int viewIndex, int targetCategory) {
        index = viewIndex;
        category = targetCategory;
        fired = false;
    }

    public int repeat(
        int viewIndex,
        boolean longPressEligible,
        long durationMs,
        long threshold
    ) {
        if (index != viewIndex || index < 0 || fired) return NONE;
        // Example with threshold 500: an ineligible press repeating at 300 ms gives NONE and at
        // 600 ms gives LONG; an eligible press fires on its first repeat.
        if (!longPressEligible && durationMs < threshold) return NONE;
        fired = true;
        return LONG;
    }

    public int timeout() {
        if (index < 0 || fired) return NONE;
        fired = true;
        return LONG;
    }

    public int up(int viewIndex, int targetCategory, boolean cancelled) {
        boolean completed = index == viewIndex
            && category == targetCategory
            && index >= 0
            && !fired;
        clear();
        return completed && !cancelled ? SHORT : NONE;
    }

    public void clear() {
        index = -1;
        category = -1;
        fired = false;
    }

    public int index() {
        return index;
    }

    public int category() {
        return category;
    }

    public boolean armed() {
        return index >= 0 && !fired;
    }
}
