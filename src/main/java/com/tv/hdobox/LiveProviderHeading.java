/*
 * Computes pixel heights for a provider heading box and its row, and the singular or plural
 * category-count label.
 */
package com.tv.hdobox;

/** Pure geometry for the category-list provider heading. */
public final class LiveProviderHeading {
    public static final float NAME_SP = 11.5f;
    public static final float COUNT_SP = 10.5f;
    public static final float LETTER_SPACING = 0.05f;
    public static final float INSET_DP = 10f;
    public static final float GAP_DP = 8f;
    public static final float RADIUS_DP = 8f;

    public static int boxHeight(float contentHeightPx, float density) {
        int floor = Math.round(28f * density);
        // Content height is rounded up before the inset is added; at density 2, 40.2 px of content
        // gives max(56, 41 + 20) = 61.
        int fit = (int) Math.ceil(contentHeightPx) + Math.round(INSET_DP * density);
        return Math.max(floor, fit);
    }

    public static int rowHeight(float contentHeightPx, float density) {
        return boxHeight(contentHeightPx, density) + Math.round(GAP_DP * density);
    }

    public static String count(int categories) {
        return categories + (categories == 1 ? " category" : " categories");
    }
}
