/*
 * Holds the selection and scroll arithmetic for a poster row, apart from any drawing. Item
 * positions are multiples of stride. In ROW mode, offset keeps the selected item left-aligned
 * where possible without scrolling past the end, while GRID and PANEL keep offset at 0 and PANEL
 * treats items as rows of COLUMNS. Every mutator goes through select, which keeps index clamped
 * and offset recomputed. setCount and setViewport reselect the current index so a shrunk list or
 * resized view keeps both valid.
 */
package com.tv.hdobox;

public final class PosterRowModel {
    public static final int ROW = 0;
    public static final int GRID = 1;
    public static final int PANEL = 2;
    public static final int COLUMNS = 4;

    public int count;
    public int index;
    public float stride = 1f;
    public float viewport;
    public float offset;
    public int mode = ROW;

    /**
     * An empty row still yields 0, so callers must check count before using the result as an item.
     */
    public int clamp(int value) { return count > 0 ? Math.max(0, Math.min(count - 1, value)) : 0; }

    public float target(int value) {
        // GRID and PANEL never scroll; only ROW follows the focused item.
        if (mode == GRID || mode == PANEL || !(stride > 0f) || !(viewport > 0f)) return 0f;

        // With count 10, stride 100 and viewport 350, maxOffset is 650, so target(8) gives
        // min(800, 650) = 650 and the last items sit flush right.
        float maxOffset = Math.max(0f, count * stride - viewport);
        float focusLeft = clamp(value) * stride;
        return Math.max(0f, Math.min(focusLeft, maxOffset));
    }

    public void select(int value) { index = clamp(value); offset = target(index); }

    public boolean step(int delta) {
        if (count <= 0) return false;

        if (mode == PANEL) {
            int column = index % COLUMNS;

            int next = index + (delta >= 0 ? 1 : -1);
            // Moving right stops at column 3 or the last item, and moving left stops at column 0.
            // At index 7 (column 3) a right step is refused, so PANEL steps never leave the
            // current row.
            boolean allowed = delta >= 0 ? column != COLUMNS - 1 && next < count : column != 0;
            if (!allowed) return false;
            select(next);
            return true;
        }

        // Outside PANEL this moves one item either way. A false return at either end lets the
        // caller pass focus elsewhere.
        int next = clamp(index + (delta >= 0 ? 1 : -1));
        if (next == index) return false;

        select(next);
        return true;
    }

    public void setCount(int value) { count = Math.max(0, value); select(index); }

    public void setViewport(float value) { viewport = Math.max(0f, value); select(index); }
    public int rows() { return (count + COLUMNS - 1) / COLUMNS; }
    public int row() { return clamp(index) / COLUMNS; }

    // Direction < 0 pages up, otherwise down.
    // Returns 1 when paged, 0 at the last row, -1 when leaving past the first row.
    public int page(int direction) {
        if (count <= 0) {
            return direction >= 0 ? 0 : -1;
        }
        int current = row();
        if (direction < 0) {
            if (current == 0) {
                return -1;
            }
            // Safe because current is at least 1 here, so index - COLUMNS is never negative.
            select(index - COLUMNS);
            return 1;
        }
        if (current >= rows() - 1) { return 0; }
        // A partial last row is reached by clamping: with count 10 and index 7, moving down gives
        // min(9, 11) = 9.
        select(Math.min(count - 1, index + COLUMNS));
        return 1;
    }

    // direction > 0 selects the row's first column, otherwise its last.
    public void enterSide(int direction) {
        int rowStart = row() * COLUMNS;
        // With count 10 on row 2, rowStart is 8, and direction <= 0 gives min(9, 11) = 9.
        int target = direction <= 0 ? Math.min(count - 1, rowStart + COLUMNS - 1) : rowStart;
        select(target);
    }

    // Logical index of the leftmost visible item.
    public int first() {
        if (mode == PANEL) return count > 0 ? row() * COLUMNS : 0;
        if (count <= 0 || !(stride > 0f)) return 0;
        // With offset 650 and stride 100, floor(6.5) makes item 6 the first visible.
        return Math.max(0, Math.min(count - 1, (int) Math.floor(offset / stride)));
    }

    // Logical index of the rightmost visible item.
    public int last() {
        if (count <= 0 || !(stride > 0f)) return -1;
        if (mode == PANEL) return Math.min(count - 1, row() * COLUMNS + COLUMNS - 1);
        float width = viewport > 0f ? viewport : stride;
        // With offset 650 and viewport 350, ceil(1000 / 100) - 1 gives 9. Without a viewport, one
        // stride's width is assumed.
        return Math.max(0, Math.min(count - 1, (int) Math.ceil((offset + width) / stride) - 1));
    }

    // Logical index for a finger x.
    public int column(float x) {
        if (mode == PANEL) {
            // In PANEL, x is measured from the panel's left edge, and the column is clamped to
            // 0..3 before joining the current row.
            int col = stride > 0f ? Math.max(0, Math.min(COLUMNS - 1, (int) Math.floor(x / stride))) : 0;
            return clamp(row() * COLUMNS + col);
        }
        // In ROW, adding offset turns the finger x into a content position.
        return stride > 0f ? clamp((int) Math.floor((x + offset) / stride)) : clamp(index);
    }

    public float left(int logical) {
        // PANEL positions are column slots inside the row, and offset is unused. ROW positions are
        // content x minus the scroll.
        return mode == PANEL ? logical % COLUMNS * stride : logical * stride - offset;
    }
}
