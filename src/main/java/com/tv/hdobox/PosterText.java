/*
 * Breaks text into at most maxRows lines that fit a pixel width, using the canvas to measure. Runs
 * of whitespace first collapse to single spaces, so input line breaks are not kept. The last
 * allowed line takes all the remaining text and is ellipsized when too wide.
 */
package com.tv.hdobox;

import java.util.ArrayList;
import java.util.List;

public final class PosterText {
    private PosterText() {}

    public static List<String> wrap(PosterCanvas canvas, String value, int style, float width, int maxRows) {
        List<String> rows = new ArrayList<>();
        String text = value == null ? "" : value.trim().replaceAll("\\s+", " ");
        if (text.isEmpty() || maxRows <= 0) return rows;

        int index = 0;
        int length = text.length();
        while (index < length && rows.size() < maxRows) {
            // The final allowed row takes everything left instead of breaking further.
            if (rows.size() == maxRows - 1) {
                String tail = text.substring(index);
                rows.add(canvas.measure(tail, style) <= width ? tail : canvas.ellipsize(tail, style, width));
                return rows;
            }

            int end = index;
            int lastSpace = -1;
            // This grows end one character at a time while the prefix through end still fits, and
            // lastSpace records the last space inside that fitting prefix.
            while (end < length && !(canvas.measure(text.substring(index, end + 1), style) > width)) {
                if (text.charAt(end) == ' ') lastSpace = end;
                end++;
            }
            if (end >= length) {
                rows.add(text.substring(index));
                return rows;
            }

            // A break at the last space is preferred, otherwise a hard break at end. The split is
            // at least one character, so a single glyph wider than the row still advances. For "ab
            // cd" with only "ab c" fitting, the row is "ab" and the space is then skipped.
            int split = lastSpace > index ? lastSpace : Math.max(index + 1, end);
            rows.add(text.substring(index, split).trim());
            index = split;
            while (index < length && text.charAt(index) == ' ') index++;
        }
        return rows;
    }

    public static String letter(String title) {
        // Returns the first char, or an empty string for null or empty titles.
        return title == null || title.isEmpty() ? "" : title.substring(0, 1);
    }
}
