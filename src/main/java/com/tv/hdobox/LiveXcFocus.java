/*
 * Finds the first non-service category of origin "xc" above the focused row, then returns the
 * first non-service category row in drawer order that shares its provider, falling back to that
 * category itself, or -1 when none exists.
 */
package com.tv.hdobox;

/** Resolves which category to focus for the first "xc" category above the focused row. */
public final class LiveXcFocus {
    private LiveXcFocus() { }

    public static int target(LiveDrawerIndex index, LiveChannelStore.Category[] categories,
                             int focusedRow) {
        int first = -1;
        // Only indices below focusedRow are scanned, so a focused row of 0 yields -1.
        for (int i = 0; i < Math.min(focusedRow, categories.length); i++) {
            if ("xc".equals(categories[i].origin)
                    && !"service".equals(categories[i].kind)) { first = i; break; }
        }
        if (first < 0) return -1;
        int provider = index.provider(first);
        for (int i = 0; i < index.size(); i++) {
            // Only category rows.
            if (index.kind(i) != LiveDrawerIndex.ROW) continue;
            int category = index.categoryAt(i);
            if (category < 0 || category >= categories.length
                    || "service".equals(categories[category].kind)) continue;
            if (index.provider(category) == provider) return category;
        }
        return first;
    }
}
