/*
 * Gives each footer item a row index, starting a new row once the next width plus the space used
 * would pass maxWidth; widths 40, 50, 30 with max 100 and gap 10 give rows 0, 0, 1.
 */
package com.tv.hdobox;

/** Pure footer set wrapping. */
public final class LiveFooterLayout {
    public static int[] rows(float[] widths, float maxWidth, float gap) {
        int[] out = new int[widths.length];
        int row = 0;
        float used = 0f;
        for (int i = 0; i < widths.length; i++) {
            if (i > 0 && used > 0f && widths[i] + used > maxWidth) { ++row; used = 0f; }
            out[i] = row;
            used += widths[i] + gap;
        }
        return out;
    }

    public static int count(int[] rows) { return rows.length == 0 ? 0 : rows[rows.length - 1] + 1; }

    public static int height(int rows, int rowHeight, float density) {
        // Rounded 6 and 2 density-scaled pixels are added around the rows' total height.
        return Math.round(6f * density) + rows * rowHeight + Math.round(2f * density);
    }
}
