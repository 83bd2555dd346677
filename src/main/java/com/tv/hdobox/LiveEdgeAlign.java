package com.tv.hdobox;

/** Anchor-based edge alignment for the live verticals. */
public final class LiveEdgeAlign {
    private LiveEdgeAlign() {}

    /**
     * Finds the first laid-out item, takes its anchor, then the first item
     * whose bottom lies past that anchor; if that item starts above the anchor,
     * returns the distance of its bottom (forward) or top (backward) from it.
     * @return delta to scroll, 0 when no alignment is needed. */
    public static int step(int[] tops, int[] bottoms, int[] anchors, int direction) {
        // Only anchors at the first item with a positive bottom is read.
        int n = Math.min(tops.length, bottoms.length);
        int target = -1;
        for (int i = 0; i < n; i++)
            if (bottoms[i] > 0) { target = i; break; }
        if (target < 0) return 0;
        int anchor = anchors[target];
        while (target < n && bottoms[target] <= anchor) target++;
        // Example: tops {-40, 60}, bottoms {50, 150}, anchors {0, 0}. Item 0 straddles anchor 0,
        // so forward returns 50 and backward returns -40.
        if (target >= n || tops[target] >= anchor) return 0;
        return (direction > 0 ? bottoms[target] : tops[target]) - anchor;
    }

    /** True when top and bottom, after scrolling by scroll, stay within the
     *  allowed leading and trailing bounds. */
    public static boolean keeps(int top, int bottom, int scroll, int overhang,
                                int maxBottom) {
        return top - scroll >= overhang
                && bottom - scroll <= maxBottom;
    }

    /** Extra bottom padding needed so that the required space fits into the
     *  scrollable space left after the current padding. */
    public static int extraPadding(int scrollable, int currentPad, int required) {
        // Example: scrollable 500, pad 100 and required 450 leave 400 available, so 50 more is
        // needed.
        int available = scrollable - currentPad;
        return required > available ? required - available : 0;
    }
}
