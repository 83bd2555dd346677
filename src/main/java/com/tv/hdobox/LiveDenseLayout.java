package com.tv.hdobox;

/** Pure column arithmetic for the two-pane guide.
    A header row precedes every group of eight categories, so positions
    repeat with a stride of nine and every multiple of nine is a header. */
public final class LiveDenseLayout {
    private static final int GROUP = 8;
    private static final int STRIDE = GROUP + 1;

    /**
     * Height is the content or a 40dp floor, rounded up. Font 30px, pad 8px and density 2 give
     * 62px content, so the result is 80px.
     */
    public static int channelHeight(float fontPx, float padPx, float density) {
        float content = fontPx + padPx + 12f * density;
        return (int) Math.ceil(Math.max(40f * density, content));
    }

    public static int groupHeight(float fontPx, float density) {
        return (int) Math.ceil(Math.max(31f * density, fontPx + 12f * density));
    }

    public static int headerCount(int categories) {
        // Ceiling division: 17 categories need 3 headers, and 0 need none.
        return (categories + GROUP - 1) / GROUP;
    }

    public static int adapterPosition(int category) {
        // Category 8 sits at 8 + 1 + 1 = 10, after headers 0 and 9. category() inverts this.
        return category + 1 + category / GROUP;
    }

    public static boolean header(int position) {
        return position % STRIDE == 0;
    }

    public static int category(int position) {
        return header(position) ? -1 : position - position / STRIDE - 1;
    }

    public static boolean focusAllowed(boolean windowFocused, boolean focusInside,
            boolean focusReleasable) {
        return windowFocused && (focusInside || focusReleasable);
    }

    public static boolean cancelFocus(boolean pending, boolean focusInside, boolean focusOnOwner) {
        return pending && !focusInside && !focusOnOwner;
    }

    public static int numberColumn(float fontPx, float density) {
        return (int) Math.ceil(Math.max(29f * density, fontPx + 4f * density));
    }

    public static int digits(int value) {
        // Negative values count as 0, so -5 has one digit.
        return String.valueOf(Math.max(0, value)).length();
    }

    /* A position directly below a header reveals the header instead, so the
        group title stays in frame. */
    public static int revealPosition(int position) {
        return position > 0 && header(position - 1) ? position - 1 : position;
    }

    /* Scroll needed to keep an item centred-ish: the margin is half the free
        space, clamped to the scrollable range. */
    public static int edgeScroll(int itemStart, int itemEnd, int extent, int scrollable) {
        // A negative result scrolls back, a positive one forward. Extent 1000, item 100–300 and
        // scrollable 500 give half 400, so the result is -300.
        int half = Math.max(0, Math.min(scrollable,
                (extent - (itemEnd - itemStart)) / 2));
        if (itemStart < half) return itemStart - half;
        if (itemEnd > extent - half) return itemEnd - (extent - half);
        return 0;
    }

    /* The first index of every page of eight rows. */
    public static int[] groupStarts(int count) {
        // There is always at least one group, so count 0 gives [0]. Count 20 gives [0, 8, 16].
        int groups = Math.max(1, (count + GROUP - 1) / GROUP);
        int[] starts = new int[groups];
        for (int group = 0; group < groups; group++) starts[group] = group * GROUP;
        return starts;
    }

    public static int groupOf(int position, int[] starts) {
        // Finds the last start ≤ position. starts must be ascending and non-empty. Rounding mid up
        // keeps low = mid from looping forever.
        int low = 0, high = starts.length - 1;
        while (low < high) {
            int mid = (low + high + 1) >>> 1;
            if (starts[mid] <= position) low = mid; else high = mid - 1;
        }
        return low;
    }

    /**
     * With starts [0, 8, 16]: 11 up gives 16, 11 down gives 8, 8 down gives 0, and 20 up stays 20.
     * Direction 0 acts as down.
     */
    public static int groupJump(int position, int direction, int[] starts) {
        int group = groupOf(position, starts);
        if (direction > 0) return group + 1 < starts.length ? starts[group + 1] : position;
        if (position > starts[group]) return starts[group];
        return group > 0 ? starts[group - 1] : position;
    }
}
