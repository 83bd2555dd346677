/*
 * Lays out five toolbar controls in a row from fixed dp widths, gives spare or missing width to
 * one control, moves focus across enabled controls, and computes a marquee offset over time for
 * text that overflows its slot. widths feeds lefts, and marquee and marqueeDone share one cycle of
 * wait, scroll and hold.
 */
package com.tv.hdobox;

/** Pure layout and marquee math for the focusable toolbar. */
public final class LiveToolbar {
    public static final int SEARCH = 0, GUIDE = 1, CATEGORY = 2;
    public static final int PROVIDER = 3, REFRESH = 4, COUNT = 5;

    public static final int GAP_DP = 8;

    // One-second dwell, scroll at SPEED_DP per second, then a 1.5-second hold.
    static final float SPEED_DP = 40f;
    static final long WAIT = 1000L;
    static final long HOLD = 1500L;

    /**
     * Rest widths in id order from SEARCH to REFRESH; the wide slots are CATEGORY and PROVIDER.
     */
    static final int[] REST_DP = { 28, 28, 140, 120, 28 };
    static final int[] TYPING_DP = { 286, 28, 28, 28, 28 };

    private LiveToolbar() { }

    public static int[] widthsDp(boolean typing) {
        // Returns a clone so callers cannot change the shared tables.
        return (typing ? TYPING_DP : REST_DP).clone();
    }

    /** Absorb all extra static width when typing, or only badge overflow at rest. */
    public static int[] widths(boolean typing, int space, float density) {
        int[] dp = typing ? TYPING_DP : REST_DP;
        int[] out = new int[COUNT];
        int total = 0;
        for (int i = 0; i < COUNT; i++) {
            out[i] = Math.round(dp[i] * density);
            total += out[i];
        }
        int sink = typing ? SEARCH : PROVIDER;
        // extra is the space left after all widths and the four gaps between the five controls.
        int extra = space - gap(density) * (COUNT - 1) - total;
        if (typing || extra < 0) {
            // While typing, all surplus or shortfall goes to SEARCH; at rest only a shortfall
            // shrinks PROVIDER. Either way the slot keeps at least 16 dp.
            out[sink] = Math.max(Math.round(16f * density), out[sink] + extra);
        }
        return out;
    }

    public static int gap(float density) { return Math.round(GAP_DP * density); }

    /** Derive pixel lefts from widths. */
    public static int[] lefts(int[] widths, float density) {
        int[] out = new int[COUNT];
        int x = 0;
        for (int i = 0; i < COUNT; i++) {
            out[i] = x;
            x += widths[i] + gap(density);
        }
        return out;
    }

    public static int height(float textHeight, float density) {
        int floor = Math.round(28f * density);
        int fit = (int) Math.ceil(textHeight + 8f * density);
        return Math.max(floor, fit);
    }

    public static int next(int current, int direction, boolean[] enabled) {
        // Steps by direction from current, skipping disabled ids, and returns -1 at either end
        // without wrapping.
        for (int i = current + direction; i >= 0 && i < COUNT; i += direction) {
            if (enabled[i]) return i;
        }
        return -1;
    }

    public static float marquee(long since, float scrollRange, float density) {
        if (scrollRange <= 0f || since < WAIT) return 0f;
        float speed = SPEED_DP * density / 1000f;
        // Scroll duration in ms: at density 2 the speed is 0.08 px/ms, so a 100 px range takes
        // 1250 ms.
        long scroll = (long) Math.ceil(scrollRange / speed);
        long elapsed = since - WAIT;
        if (elapsed < scroll) {
            return Math.min(scrollRange, elapsed * speed);
        }
        if (elapsed < scroll + HOLD) return scrollRange;
        // After the wait, scroll and hold the offset snaps back to 0, and marqueeDone reports the
        // same cycle end.
        return 0f;
    }

    public static boolean marqueeDone(long since, float scrollRange, float density) {
        if (scrollRange <= 0f) return true;
        float speed = SPEED_DP * density / 1000f;
        long cycle = WAIT + (long) Math.ceil(scrollRange / speed) + HOLD;
        return since >= cycle;
    }

    /** Search result status text; the query is trimmed and capped at 40 characters. */
    public static String results(String query, int count, String where) {
        String text = query == null ? "" : query.trim();
        // Past 40 characters, the first 40 are kept and an ellipsis is appended.
        if (text.length() > 40) text = text.substring(0, 40) + "\u2026";
        return "Results for \u201c" + text + "\u201d \u00b7 " + count
                + (count == 1 ? " channel" : " channels") + " in "
                + (where == null ? "" : where) + " \u00b7 BACK clears";
    }

    public static String label(int id, String category, String provider) {
        if (id == SEARCH) return "Search";
        if (id == GUIDE) return "Guide view";
        if (id == CATEGORY) return category;
        if (id == PROVIDER) return provider;
        if (id == REFRESH) return "Refresh";
        return "";
    }
}
