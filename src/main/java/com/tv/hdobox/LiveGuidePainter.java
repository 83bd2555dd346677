/*
 * Paints one full live-guide frame onto the canvas from a layout, the navigation state, a store
 * snapshot and the current time, and answers which element a point falls on in that frame. paint()
 * first stores the layout, first row, visible row count, time window and strip height in fields.
 * It then draws the details panel, the key legend and the tool bar, and clips away the bottom
 * strip before drawing the time ruler, each visible channel row and the current-time line. hit()
 * reads only those stored fields and the pill edges that tools() recorded, so it answers for the
 * last painted frame and returns HIT_NONE before the first paint. Layout values are in dp: dp()
 * and sz() scale geometry and font sizes to canvas pixels, and ellipsized strings are kept in a
 * bounded cache.
 */
package com.tv.hdobox;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Paints the live guide onto a {@link LiveGuideCanvas}: it takes a {@link LiveGuideModel.Layout}
 * + a {@link LiveGuideModel.State} + a store snapshot + a clock reading and paints the whole
 * screen, then hit-tests points against the geometry of that last frame.
 */
public final class LiveGuidePainter {

    // --- colours (ARGB), one theme for the whole screen ---------------------------------
    public static final class Theme {
        /**
         * Every colour is a packed ARGB int with full alpha. tool() dims a colour by replacing its
         * top byte, and blend() reads only the RGB bytes.
         */
        public int background = 0xFF07121A;
        public int surface = 0xFF0F1E28;
        public int text = 0xFFEEF4F7;
        public int muted = 0xFF93A6B3;
        public int accent = 0xFF14B4EC;
        public int onAccent = 0xFF04121A;
        public int selected = 0xFF1C2E3A;
        public int line = 0xFF33444F;
        public int focus = 0xFF14B4EC;
    }

    /** Transient inputs the model doesn't own. */
    public static final class Scene {
        /**
         * Label of the category pill, which is bar index 1.
         */
        public String category = "Channels";
        /** Empty when there is no provider; painted as "Provider". */
        public String provider = "";
        public String query = "";
        public boolean focused = true;
        /**
         * When false, the provider pill is drawn dimmed.
         */
        public boolean providerOn;
        /**
         * Height in dp taken off the bottom of the guide. paint() clips the ruler and rows above
         * it, and hit() treats points inside it as HIT_NONE.
         */
        public float strip = 0f;
        /** Result count shown after the search query; -1 hides it. */
        public int results = -1;
    }

    final LiveGuideCanvas canvas;
    final Theme theme;
    /**
     * Geometry in dp is multiplied by scale, and font sizes by textScale. The two factors are
     * applied separately.
     */
    final float scale;
    final float textScale;

    // Digit widths per face (regular, bold) for the channel-number column. Each digit is
    // centred in a fixed advance so the column stays aligned.
    final float numberAdvance;
    final float[][] numberWidths = new float[2][10]; // [bold][digit]

    /**
     * The key holds width, size, face and text, so any change to them makes a new entry. The third
     * constructor argument turns on access order, so get() refreshes an entry and
     * removeEldestEntry drops the least recently used one once there are more than 600.
     */
    final LinkedHashMap<String, String> fitted =
            new LinkedHashMap<String, String>(256, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, String> eldest) {
                    return size() > 600; // bounded LRU cache of fitted text
                }
            };

    /**
     * Snapshot of the last paint(), written before anything is drawn so that hit() tests exactly
     * what was painted.
     */
    LiveGuideModel.Layout shownLayout;
    long shownFrom, shownTo;
    int shownTop, shownRows;
    float shownStrip;
    /** Left and right edges of the bar's pills, recorded by tools() and read back by hit(), by index in LiveGuideModel.BAR. */
    final float[] toolX = new float[LiveGuideModel.BAR.length];
    final float[] toolR = new float[LiveGuideModel.BAR.length];

    /**
     * Codes held in element 0 of the array that hit() returns.
     */
    public static final int HIT_NONE = 0, HIT_TOOL = 1, HIT_CELL = 2, HIT_NAME = 3;

    public LiveGuidePainter(LiveGuideCanvas canvas, float scale, float textScale, Theme theme) {
        this.canvas = canvas;
        this.scale = scale;
        this.textScale = textScale;
        this.theme = theme;
        float widest = 0;
        // Face 0 is regular and face 1 is bold. Each digit is measured at the 10.5 size that
        // channelNumber() draws with.
        for (int face = 0; face < 2; face++) {
            for (int digit = 0; digit < 10; digit++) {
                float width = canvas.measure(String.valueOf(digit), sz(10.5f), face == 1);
                numberWidths[face][digit] = width;
                widest = Math.max(widest, width);
            }
        }
        numberAdvance = widest;
    }

    float dp(float base) {
        // For example, a scale of 1.5 turns 20 dp into 30 canvas pixels.
        return base * scale;
    }

    float sz(float base) {
        return base * textScale;
    }

    // ------------------------------------------------------------------------------ paint

    /** Paint one full frame. */
    public void paint(LiveGuideModel.Layout layout, LiveGuideModel.State state,
                      LiveGuideStore store, long nowMs, Scene s) {
        // The whole screen is cleared to the background before any region is drawn.
        canvas.fillRect(0, 0, dp(layout.width), dp(layout.height), theme.background);

        int count = store.total();
        // For example, 50 channels, top 45 and 8 layout rows give min(8, 5) = 5. A top at or past
        // the end gives 0, and then no rows are drawn.
        int visible = Math.min(layout.rows, Math.max(0, count - state.top));

        long span = layout.minutes * LiveGuideModel.MINUTE;
        // The window never starts before the slot that contains now, so the grid cannot scroll
        // into the past. It always spans layout.minutes.
        long from = Math.max(state.from, LiveGuideModel.floorSlot(nowMs));
        long to = from + span;

        shownLayout = layout;
        shownTop = state.top;
        shownRows = visible;
        shownFrom = from;
        shownTo = to;
        shownStrip = s.strip;

        // Details, legend and tool bar are drawn before the clip is set, so the strip never cuts
        // into them.
        details(layout, state, store.row(state.row), nowMs);
        hints(layout);
        tools(layout, state, s);

        // The save/restore pair keeps the strip clip to the ruler, the rows and the time line.
        canvas.save();
        canvas.clip(0, 0, dp(layout.width), dp(layout.height - s.strip));

        ruler(layout, from, to, nowMs);
        for (int i = 0; i < visible; i++) {
            row(layout, state, store, state.top + i, layout.rowsTop + i * LiveGuideModel.ROW,
                    from, to, nowMs);
        }

        // The current-time line across the visible rows.
        float nowX = nowMs >= from && nowMs < to
                ? layout.tableLeft + (nowMs - from) / 60_000f * LiveGuideModel.DPM : -1;
        // nowX is -1 when now lies outside the window. The line runs from 5 dp above the first row
        // to 2 dp below the last visible row. For example, now 30 minutes after from puts it at
        // tableLeft + 30 * DPM.
        if (nowX >= 0 && visible > 0) {
            canvas.fillRect(dp(nowX), dp(layout.rowsTop - 5), dp(nowX + 1.5f),
                    dp(layout.rowsTop + visible * LiveGuideModel.ROW + 2), theme.accent);
        }
        canvas.restore();
    }

    // ----------------------------------------------------------------------- hit testing

    /**
     * Which paint-time rectangle a point lands in; {1, barIndex}, {2, channelIndex,
     * guideMillis}, {3, channelIndex}, or {0}. Tests the geometry of the last paint() only.
     */
    public long[] hit(float x, float y) {
        // x and y are in dp, the same units as the layout fields they are compared with.
        LiveGuideModel.Layout layout = shownLayout;
        if (layout == null) {
            return new long[]{HIT_NONE};
        }
        // The tool-bar band is tested first, and any point inside it either hits a pill or
        // nothing.
        if (y >= LiveGuideModel.BAR_TOP && y < LiveGuideModel.BAR_TOP + LiveGuideModel.BAR_H) {
            for (int i = 0; i < toolX.length; i++) {
                // A pill whose right edge is not past its left edge has never been laid out, and
                // is skipped.
                if (toolR[i] > toolX[i] && x >= toolX[i] && x < toolR[i]) {
                    return new long[]{HIT_TOOL, i};
                }
            }
            return new long[]{HIT_NONE};
        }
        // Points above the rows or inside the bottom strip hit nothing.
        if (y < layout.rowsTop || y >= layout.height - shownStrip) {
            return new long[]{HIT_NONE};
        }
        int slot = (int) Math.floor((y - layout.rowsTop) / LiveGuideModel.ROW);
        if (slot < 0 || slot >= shownRows) {
            return new long[]{HIT_NONE};
        }
        // Within a row pitch of ROW, only the first CELL dp is a cell. The rest is the gap before
        // the next row.
        if (y - layout.rowsTop - slot * LiveGuideModel.ROW >= LiveGuideModel.CELL) {
            return new long[]{HIT_NONE}; // the seam
        }
        int channel = shownTop + slot;
        if (x >= layout.chanLeft && x < layout.chanLeft + layout.chanWidth) {
            return new long[]{HIT_NAME, channel};
        }
        if (x >= layout.tableLeft && x < layout.tableLeft + layout.tableWidth) {
            // The x offset divided by DPM gives minutes, and minutes times 60000 gives
            // milliseconds. For example, 25 dp at 5 dp per minute gives from + 300000.
            long at = shownFrom + (long) Math.floor((x - layout.tableLeft)
                    / LiveGuideModel.DPM * 60_000f);
            // The right edge of the window, to, is excluded.
            if (at < shownTo) {
                return new long[]{HIT_CELL, channel, at};
            }
        }
        return new long[]{HIT_NONE};
    }

    // ------------------------------------------------------------------ shared text work
    //
    // The canvas works in pixels, the layout in dp; these helpers convert.

    /** Draw one line whose line box starts at {@code top} (dp); returns the box height in dp. */
    float textTop(String value, float x, float top, float size, boolean bold, int color) {
        // Ascent is treated as the negative offset above the baseline, so subtracting it moves
        // down from the top of the line box to the baseline.
        float ascent = canvas.ascent(sz(size), bold);
        canvas.text(value, dp(x), dp(top) - ascent, sz(size), bold, color);
        return box(size, bold);
    }

    /** The line box of a run, in dp. */
    float box(float size, boolean bold) {
        // The line box height in canvas pixels, divided by scale to get dp.
        return (canvas.descent(sz(size), bold) - canvas.ascent(sz(size), bold)) / scale;
    }

    /** The baseline that centres a line's box in a band [top, top+height), in dp. */
    float centre(float top, float height, float size, boolean bold) {
        float ascent = canvas.ascent(sz(size), bold);
        float descent = canvas.descent(sz(size), bold);
        // The result is in canvas pixels, ready for canvas.text. For example, with scale 1, a 28
        // dp band, a 16 px box and an ascent of -12, the baseline is top + 6 + 12 = top + 18.
        return dp(top) + (dp(height) - (descent - ascent)) / 2f - ascent;
    }

    /** The largest prefix of {@code value} that fits {@code width} (dp) with an ellipsis. */
    String fit(String value, float width, float size, boolean bold) {
        // A null value fits as an empty string and is not cached.
        if (value == null) {
            return "";
        }
        // Equal inputs always produce an equal key, so a hit skips every measure call.
        String key = width + "|" + size + "|" + (bold ? 1 : 0) + "|" + value;
        String known = fitted.get(key);
        if (known != null) {
            return known;
        }
        String result = fitNow(value, width, size, bold);
        fitted.put(key, result);
        return result;
    }

    String fitNow(String value, float width, float size, boolean bold) {
        // Measurement is in pixels, so the dp width is converted, with half a pixel of slack.
        float limit = dp(width) + 0.5f; // a hair for rounding
        if (canvas.measure(value, sz(size), bold) <= limit) {
            return value;
        }
        // Binary search on prefix length. lo is always a length known to fit with its ellipsis,
        // with 0 taken to fit, and hi is the largest length not yet ruled out. Because mid rounds
        // up, each pass makes progress and the loop ends with lo == hi.
        int lo = 0;
        int hi = value.length();
        while (lo < hi) {
            int mid = (lo + hi + 1) / 2;
            // The prefix is trimmed first so that no space sits before the ellipsis.
            String head = value.substring(0, mid).trim() + "\u2026";
            if (canvas.measure(head, sz(size), bold) <= limit) {
                lo = mid;
            } else {
                hi = mid - 1;
            }
        }
        // When not even one character fits, the result is empty rather than a bare ellipsis.
        return lo == 0 ? "" : value.substring(0, lo).trim() + "\u2026";
    }

    /** The advance of a run, in dp. */
    float textWidth(String value, float size, boolean bold) {
        return canvas.measure(value, sz(size), bold) / scale;
    }

    /** Word-wrap into at most {@code maxLines}; the final line holds the remainder, fitted with an ellipsis. */
    List<String> wrap(String value, float width, float size, boolean bold, int maxLines) {
        List<String> out = new ArrayList<>();
        // Splitting on whitespace runs collapses repeated spaces. An empty value gives one empty
        // word and no lines.
        String[] words = value.trim().split("\\s+");
        StringBuilder line = new StringBuilder();
        int i;
        for (i = 0; i < words.length; i++) {
            String next = line.length() == 0 ? words[i] : line + " " + words[i];
            // The line-length check keeps a word that is too wide on its own on the current line
            // instead of emitting an empty line.
            if (!(textWidth(next, size, bold) <= width) && line.length() != 0) {
                out.add(line.toString());
                line = new StringBuilder(words[i]);
                // Once maxLines - 1 lines are out, the loop stops. The current word, words[i],
                // stays in line.
                if (out.size() == maxLines - 1) {
                    break;
                }
            } else {
                line = new StringBuilder(next);
            }
        }
        // The last line gets every word that is left. For example, with maxLines 2 and "a b c d",
        // if "a b" fills line one, the break comes at c and the fitted line is "c d".
        if (out.size() == maxLines - 1 && i < words.length) {
            StringBuilder rest = new StringBuilder(line);
            for (int j = i + 1; j < words.length; j++) {
                rest.append(' ').append(words[j]);
            }
            out.add(fit(rest.toString(), width, size, bold));
        } else if (line.length() > 0) {
            out.add(fit(line.toString(), width, size, bold));
        }
        return out;
    }

    // ------------------------------------------------------------------------- regions

    void details(LiveGuideModel.Layout layout, LiveGuideModel.State state,
                 LiveGuideStore.Row row, long nowMs) {
        float x = layout.detailsLeft;
        float y = layout.detailsTop;
        float width = layout.detailsWidth;
        // Without a row, the panel stays blank.
        if (row == null) {
            return;
        }
        // The programme looked up is the one at the later of the cursor time and now, and -1 when
        // the channel has no guide.
        int hit = row.hasGuide() ? LiveGuideModel.at(row.listing, Math.max(state.at, nowMs)) : -1;
        LiveGuideModel.Details d = hit >= 0
                ? LiveGuideModel.details(row.listing, hit, nowMs, row.name) : null;

        // Without details, the panel shows the channel name and one status sentence.
        if (d == null) {
            y += textTop(fit(row.name, width, 12, true), x, y, 12, true, theme.accent) + 4;
            textTop(fit(row.hasGuide() ? LiveGuideModel.detailsEmpty(row.state)
                            : "No guide for this channel", width, 20, true),
                    x, y, 20, true, theme.text);
            return;
        }
        if (d.current) {
            // The dot for a programme on now is centred on the kicker's line box, and the kicker
            // then shifts 12 dp right and loses that much width.
            float dot = box(12, true) / 2;
            canvas.fillCircle(dp(x + 3), dp(y + dot), dp(3), theme.accent);
            x += 12;
        }
        y += textTop(fit(d.kicker, width - (x - layout.detailsLeft), 12, true),
                x, y, 12, true, theme.accent) + 4;
        y += textTop(fit(d.title, width, 25, true),
                layout.detailsLeft, y, 25, true, theme.text);

        if (!d.description.isEmpty()) {
            y += 5f;
            // At most two description lines, each centred in its own 17 dp band.
            for (String line : wrap(d.description, width, 12, false, 2)) {
                float ascent = canvas.ascent(sz(12), false);
                float descent = canvas.descent(sz(12), false);
                canvas.text(line, dp(layout.detailsLeft),
                        dp(y) + (dp(17) - (descent - ascent)) / 2f - ascent,
                        sz(12), false, theme.muted);
                y += 17f;
            }
        }

        y += 11f;
        if (d.current) {
            // One row: start time, a progress bar, end time, and time left.
            float mid = y + box(11.5f, false) / 2f;
            textTop(d.start, layout.detailsLeft, y, 11.5f, false, theme.muted);
            float startRight = layout.detailsLeft + textWidth(d.start, 11.5f, false);
            float leftWidth = textWidth(d.left, 11.5f, true);
            // From the right edge the order is the bold time left, then the end time, with 9 dp
            // between them. barRight + 9 therefore lands on endLeft, where the end time is drawn.
            float endLeft = layout.detailsLeft + width - leftWidth
                    - textWidth(d.end, 11.5f, false) - 9;
            float barLeft = startRight + 9;
            float barRight = endLeft - 9;
            // When the start and end texts leave no room, the progress bar is skipped but both
            // times are still drawn.
            if (barRight > barLeft) {
                canvas.fillRound(dp(barLeft), dp(mid - 2), dp(barRight), dp(mid + 2),
                        dp(2), theme.line);
                canvas.fillRound(dp(barLeft), dp(mid - 2),
                        dp(barLeft + (barRight - barLeft) * d.progress), dp(mid + 2),
                        dp(2), theme.accent);
            }
            textTop(d.end, barRight + 9, y, 11.5f, false, theme.muted);
            textTop(d.left, layout.detailsLeft + width - leftWidth, y, 11.5f, true, theme.text);
        } else {
            textTop(d.starts, layout.detailsLeft, y, 11.5f, false, theme.muted);
        }
    }

    // The keys the screen answers to, in reading order - the key, then what it does.
    public static final String[][] HINTS = {
            {"OK", "Watch / Details"},
            {"\u25C0\u25B6", "Time"},
            {"\u25B2\u25BC", "Channels"},
            {"BACK", "List"}
    };

    /** The key legend, laid out leftwards from the bar's right edge. */
    void hints(LiveGuideModel.Layout layout) {
        // The cursor starts at the bar's right edge and moves left. Walking HINTS backwards leaves
        // the first entry leftmost.
        float cursor = layout.width - layout.barRight;
        float size = 11.5f;
        for (int i = HINTS.length - 1; i >= 0; i--) {
            String key = HINTS[i][0];
            String action = HINTS[i][1];
            float actionWidth = textWidth(action, size, false);
            float cap = 22f;
            // The key cap is at least 26 dp wide, or the key text plus 7 dp on each side.
            float keyWidth = Math.max(cap + 4, textWidth(key, 11, true) + 14);
            canvas.text(action, dp(cursor - actionWidth),
                    centre(LiveGuideModel.HINTS_TOP, cap, size, false), sz(size), false, theme.muted);
            float keyLeft = cursor - actionWidth - 7 - keyWidth;
            canvas.fillRound(dp(keyLeft), dp(LiveGuideModel.HINTS_TOP), dp(keyLeft + keyWidth), dp(214),
                    dp(6), theme.selected);
            canvas.text(key,
                    dp(keyLeft + (keyWidth - textWidth(key, 11, true)) / 2f),
                    centre(LiveGuideModel.HINTS_TOP, cap, 11, true), sz(11), true, theme.text);
            // 16 dp separates one key and action pair from the next.
            cursor = keyLeft - 16;
        }
    }

    void tools(LiveGuideModel.Layout layout, LiveGuideModel.State state, Scene s) {
        float x = layout.barLeft;
        float cy = LiveGuideModel.BAR_TOP + LiveGuideModel.BAR_H / 2; // vertical centre of the tool bar
        // A pill shows focus only when the screen has focus and that focus is on the bar rather
        // than the grid. state.bar then picks the pill.
        boolean onBar = !state.grid && s.focused;

        float maxLabel = 220;
        float maxMenu = 200; // the submenu pills get a narrower cap

        canvas.text("Guide", dp(x),
                centre(cy - 14, 28, 17, true), sz(17), true, theme.text);
        x += textWidth("Guide", 17, true) + 10;

        // The Today pill gets no hit slot. Bar indices 0 to 4 are Now, category, provider, search
        // and List.
        x += tool(x, cy, I_CAL, "Today", false, false, false, false, maxLabel) + 7;
        toolX[0] = x;
        toolR[0] = x + tool(x, cy, I_CLOCK, "Now", false, onBar && state.bar == 0,
                false, false, maxLabel);
        x = toolR[0] + 7;
        toolX[1] = x;
        toolR[1] = x + tool(x, cy, I_LIST, s.category, true, onBar && state.bar == 1,
                true, false, maxMenu);
        x = toolR[1] + 7;
        toolX[2] = x;
        toolR[2] = x + tool(x, cy, I_SWAP, s.provider.isEmpty() ? "Provider" : s.provider,
                true, onBar && state.bar == 2, false, !s.providerOn, maxMenu);
        x = toolR[2] + 7;
        // With a query the search pill shows it (and the result count); empty, it is a
        // round button.
        toolX[3] = x;
        // With an empty query, the search control is a fixed 28 dp circle.
        toolR[3] = x + 28; // default for the button branch below
        boolean focused = onBar && state.bar == 3;
        if (!s.query.isEmpty()) {
            // For example, the query news with 12 results is shown as “news” · 12. A count of -1
            // shows only the quoted query.
            String shown = "\u201C" + s.query + "\u201D" + (s.results >= 0 ? " \u00B7 " + s.results : "");
            toolR[3] = x + tool(x, cy, I_SEARCH, shown, false, focused, true, false, maxMenu);
        } else {
            if (focused) {
                canvas.fillRound(dp(x), dp(cy - 14), dp(x + 28), dp(cy + 14), dp(14), theme.accent);
            } else {
                canvas.strokeRound(dp(x + 0.5f), dp(cy - 13.5f), dp(x + 27.5f), dp(cy + 13.5f),
                        dp(14), theme.line, dp(1));
            }
            icon(I_SEARCH, x + 14, cy, focused ? theme.onAccent : theme.text);
        }

        // The List pill is right-aligned to the bar's right edge, and its hit edges are recorded
        // from that position.
        float listWidth = toolWidth("List", false, maxLabel);
        toolX[4] = layout.width - layout.barRight - listWidth;
        toolR[4] = layout.width - layout.barRight;
        tool(layout.width - layout.barRight - listWidth, cy, I_GRID, "List", false,
                onBar && state.bar == 4, false, false, maxLabel);
    }

    // Glyph ids for icon().
    static final int I_CAL = 1, I_CLOCK = 2, I_LIST = 3, I_SWAP = 4, I_GRID = 6, I_SEARCH = 5;

    /** The width of a pill holding {@code label}, capped at {@code maxLabel}. */
    float toolWidth(String label, boolean chevron, float maxLabel) {
        // The width is 9 dp padding, a 15 dp icon, a 5 dp gap, the label, a 15 dp chevron when
        // chevron is set, and 9 dp padding. A 40 dp label gives 78 dp, or 93 dp with a chevron,
        // rounded up and capped at maxLabel.
        return Math.min(maxLabel,
                (float) Math.ceil(textWidth(label, 12, true) + 29 + (chevron ? 15 : 0) + 9));
    }

    float tool(float x, float cy, int glyph, String label, boolean chevron,
               boolean focused, boolean accent, boolean dimmed, float maxLabel) {
        float width = toolWidth(label, chevron, maxLabel);
        // Focus overrides the accent colour, which overrides plain text.
        int colour = focused ? theme.onAccent : (accent ? theme.accent : theme.text);
        if (dimmed) {
            // Dimming keeps the RGB and sets alpha to 0x66.
            colour = (colour & 0xFFFFFF) | 0x66000000;
        }
        if (focused) {
            canvas.fillRound(dp(x), dp(cy - 14), dp(x + width), dp(cy + 14),
                    dp(14), theme.accent);
        }
        float icon = 15;
        x += 9; // left padding
        icon(glyph, x + icon / 2, cy, colour);
        x += icon + 5; // icon and gap
        // The label gets what remains of the capped pill width after padding, icon, gap and
        // chevron, so a capped pill ellipsizes its label.
        label = fit(label, width - 9 - icon - 5 - (chevron ? 15 : 0) - 9, 12, true);
        canvas.text(label, dp(x), centre(cy - 14, 28, 12, true), sz(12), true, colour);
        if (chevron) {
            // Drop-down chevron after the label.
            float mx = x + textWidth(label, 12, true) + 4 + 5.5f;
            canvas.line(dp(mx - 3.5f), dp(cy - 1.5f), dp(mx), dp(cy + 2), colour, dp(1.4f));
            canvas.line(dp(mx), dp(cy + 2), dp(mx + 3.5f), dp(cy - 1.5f), colour, dp(1.4f));
        }
        return width;
    }

    void icon(int glyph, float cx, float cy, int colour) {
        // s is the pixel size of 1 dp, so every stroke is 1.4 dp wide. An unknown glyph id draws
        // nothing.
        float s = dp(1);
        float stroke = 1.4f * s;
        if (glyph == I_CAL) {
            canvas.strokeRound(dp(cx - 6), dp(cy - 5), dp(cx + 6), dp(cy + 6), dp(2), colour, stroke);
            canvas.line(dp(cx - 6), dp(cy - 2), dp(cx + 6), dp(cy - 2), colour, stroke);
            canvas.line(dp(cx - 3), dp(cy - 7), dp(cx - 3), dp(cy - 4), colour, stroke);
            canvas.line(dp(cx + 3), dp(cy - 7), dp(cx + 3), dp(cy - 4), colour, stroke);
            for (int r = 0; r < 2; r++) {
                for (int c = 0; c < 3; c++) {
                    canvas.fillCircle(dp(cx - 3 + c * 3), dp(cy + 1 + r * 3), dp(0.8f), colour);
                }
            }
        } else if (glyph == I_CLOCK) {
            canvas.arc(dp(cx), dp(cy), dp(6.2f), 0, 360, colour, stroke);
            canvas.line(dp(cx), dp(cy), dp(cx), dp(cy - 3.6f), colour, stroke);
            canvas.line(dp(cx), dp(cy), dp(cx + 2.8f), dp(cy + 1.6f), colour, stroke);
        } else if (glyph == I_LIST) {
            for (int row = -1; row <= 1; row++) {
                float y = cy + row * 4;
                canvas.fillCircle(dp(cx - 5), dp(y), dp(0.9f), colour);
                canvas.line(dp(cx - 2.2f), dp(y), dp(cx + 6), dp(y), colour, stroke);
            }
        } else if (glyph == I_SWAP) {
            canvas.line(dp(cx - 5.5f), dp(cy - 2.4f), dp(cx + 5.5f), dp(cy - 2.4f), colour, stroke);
            canvas.line(dp(cx + 5.5f - 2.2f), dp(cy - 2.4f - 2.2f), dp(cx + 5.5f), dp(cy - 2.4f), colour, stroke);
            canvas.line(dp(cx + 5.5f - 2.2f), dp(cy - 2.4f + 2.2f), dp(cx + 5.5f), dp(cy - 2.4f), colour, stroke);
            canvas.line(dp(cx + 5.5f), dp(cy + 2.4f), dp(cx - 5.5f), dp(cy + 2.4f), colour, stroke);
            canvas.line(dp(cx - 5.5f + 2.2f), dp(cy + 2.4f - 2.2f), dp(cx - 5.5f), dp(cy + 2.4f), colour, stroke);
            canvas.line(dp(cx - 5.5f + 2.2f), dp(cy + 2.4f + 2.2f), dp(cx - 5.5f), dp(cy + 2.4f), colour, stroke);
        } else if (glyph == I_SEARCH) {
            canvas.arc(dp(cx - 1), dp(cy - 1), dp(4.6f), 0, 360, colour, stroke);
            canvas.line(dp(cx + 2.4f), dp(cy + 2.4f), dp(cx + 6), dp(cy + 6), colour, stroke);
        } else if (glyph == I_GRID) {
            for (int i = 0; i < 4; i++) {
                float x = cx + (i % 2 == 0 ? -5 : 0.8f);
                float y = cy + (i < 2 ? -5 : 0.8f);
                canvas.strokeRound(dp(x), dp(y), dp(x + 4.2f), dp(y + 4.2f), dp(1), colour, dp(1.2f));
            }
        }
    }

    void ruler(LiveGuideModel.Layout layout, long from, long to, long nowMs) {
        float cellLeft = layout.tableLeft;
        // Labels go at every SLOT from from to to inclusive, so both edges of the window get one,
        // each centred on its x.
        for (long at = from; at <= to; at += LiveGuideModel.SLOT) {
            String label = LiveGuideModel.clock(at);
            float x = cellLeft + (at - from) / 60_000f * LiveGuideModel.DPM;
            canvas.text(label, dp(x) - canvas.measure(label, sz(11), true) / 2,
                    dp(LiveGuideModel.RULER_TOP) - canvas.ascent(sz(11), true), sz(11), true, theme.muted);
        }
        // The time tag is a pill 38 dp wide at a fixed 264 dp, centred on the same x as the
        // current-time line.
        if (nowMs >= from && nowMs < to) {
            // The current-time tag over the ruler.
            float x = cellLeft + (nowMs - from) / 60_000f * LiveGuideModel.DPM;
            canvas.fillRound(dp(x - 19), dp(264), dp(x + 19),
                    dp(264 + box(9, true) + 2), dp(4), theme.accent);
            String label = LiveGuideModel.clock(nowMs);
            canvas.text(label, dp(x) - canvas.measure(label, sz(9), true) / 2,
                    dp(265) - canvas.ascent(sz(9), true), sz(9), true, theme.onAccent);
        }
    }

    void channelNumber(String digits, float right, float baseline, boolean bold, int colour) {
        // right and baseline are canvas pixels. The number is right-aligned, one advance per
        // character; for example, "12" with a 7 px advance starts at right - 14.
        float x = right - digits.length() * numberAdvance;
        for (int i = 0; i < digits.length(); i++) {
            char glyph = digits.charAt(i);
            int digit = glyph - '0';
            // A character that is not a digit is not drawn but still uses an advance.
            if (digit >= 0 && digit <= 9) {
                canvas.text(digits.substring(i, i + 1),
                        x + (numberAdvance - numberWidths[bold ? 1 : 0][digit]) / 2f,
                        baseline, sz(10.5f), bold, colour);
            }
            x += numberAdvance;
        }
    }

    // ----------------------------------------------------------------------------- rows

    void row(LiveGuideModel.Layout layout, LiveGuideModel.State state, LiveGuideStore store,
             int channel, float top, long from, long to, long nowMs) {
        float cellHeight = LiveGuideModel.CELL;
        LiveGuideStore.Row entry = store.row(channel);
        boolean focused = channel == state.row;
        boolean onGrid = focused && state.grid;

        float x = layout.chanLeft;
        // Without a store entry, the row is numbered by its 1-based position.
        String digits = String.valueOf(entry != null ? entry.number : channel + 1);
        float numberRight = x + 17;
        channelNumber(digits, dp(numberRight),
                centre(top, cellHeight, 10.5f, focused),
                focused, focused ? theme.accent : theme.muted);
        x = layout.chanLeft + 17 + 6;

        float logo = 32;
        float logoTop = top + 2.5f;
        boolean playing = entry != null && entry.playing;
        String name = entry != null ? entry.name : "";
        // The && chain calls canvas.logo only when there is an entry with a logo. Its return value
        // decides whether the initial is drawn instead.
        boolean tiled = entry != null && !entry.logo.isEmpty()
                && canvas.logo(entry.logo, dp(x + 2), dp(logoTop + 2),
                dp(x + logo - 2), dp(logoTop + 18));
        if (!tiled) {
            // No logo: the name's initial stands in.
            String initial = name.trim().isEmpty() ? "?" : name.trim().substring(0, 1).toUpperCase();
            canvas.text(initial, dp(x + logo / 2f) - canvas.measure(initial, sz(9), true) / 2f,
                    centre(logoTop, 20, 9, true), sz(9), true, theme.muted);
        }
        x += logo + 6;

        // A playing row reserves 18 dp at the right of the name column for the bars.
        float reserved = playing ? 18 : 0;
        String shown = fit(name, layout.chanLeft + layout.chanWidth - x - reserved, 10.5f, true);
        canvas.text(shown, dp(x), centre(top, cellHeight, 10.5f, true),
                sz(10.5f), true, focused ? theme.accent : theme.text);

        if (playing) {
            // Playing indicator: three small bars at the right of the name column.
            float dx = layout.chanLeft + layout.chanWidth - 14;
            float cy = top + cellHeight / 2 - 6;
            float[][] bars = {{1.2f, 5}, {4.9f, 1.5f}, {8.6f, 3.8f}};
            for (float[] bar : bars) {
                canvas.fillRound(dp(dx + bar[0]), dp(cy + bar[1]),
                        dp(dx + bar[0] + 2.2f), dp(cy + 11), dp(0.7f), theme.accent);
            }
        }

        LiveGuideModel.Listing listing = entry != null ? entry.listing : LiveGuideModel.Listing.EMPTY;
        List<LiveGuideModel.Cell> cells = LiveGuideModel.cells(listing, from, to, nowMs);
        // Only the focused row, and only while focus is on the grid, picks a selected programme.
        int hit = onGrid ? LiveGuideModel.at(listing, Math.max(state.at, nowMs)) : -1;

        if (cells.isEmpty()) {
            // One card across the whole table with a status sentence.
            float cardLeft = layout.tableLeft + 1.5f;
            float cardRight = layout.tableLeft + layout.tableWidth - 1.5f;
            canvas.fillRound(dp(cardLeft), dp(top), dp(cardRight), dp(top + cellHeight),
                    dp(5), theme.surface);
            if (onGrid) {
                canvas.strokeRound(dp(cardLeft + 1), dp(top + 1), dp(cardRight - 1),
                        dp(top + cellHeight - 1), dp(5), theme.focus, dp(2));
            }
            // The status text tells apart loading, no guide, and a listing that has entries but
            // none in the window.
            String sentinel = entry == null ? "Loading\u2026"
                    : LiveGuideModel.emptyText(entry.hasGuide(), entry.state, listing.size() > 0);
            canvas.text(fit(sentinel, layout.tableWidth - 17, 9.5f, false), dp(cardLeft + 7),
                    centre(top, cellHeight, 9.5f, false), sz(9.5f), false, theme.muted);
            return;
        }
        for (LiveGuideModel.Cell cell : cells) {
            boolean selected = hit >= 0 && cell.index == hit;
            // Cells are inset 1.5 dp on each side, leaving a 3 dp gap between programmes.
            float cellLeft = layout.tableLeft + cell.left * LiveGuideModel.DPM + 1.5f;
            // Very short programmes still get a card at least 2 dp wide.
            float width = Math.max(2, cell.width * LiveGuideModel.DPM - 3);
            float cellRight = cellLeft + width;
            // Selected and currently airing cells share one fill, and the rest use the surface
            // colour blended slightly toward the background.
            int fill = selected ? theme.selected
                    : (cell.current ? theme.selected
                      : blend(theme.surface, theme.background, 0.92f));
            canvas.fillRound(dp(cellLeft), dp(top), dp(cellRight), dp(top + cellHeight),
                    dp(5), fill);
            if (selected) {
                canvas.strokeRound(dp(cellLeft + 1), dp(top + 1), dp(cellRight - 1),
                        dp(top + cellHeight - 1), dp(5), theme.focus, dp(2));
            }

            // Each cell gets its own clip, 6 dp inside its edges, so titles cannot spill into
            // neighbours. The clip is restored after the text.
            canvas.save();
            float textLeft = cellLeft + 6;
            canvas.clip(dp(textLeft), dp(top), dp(cellRight - 6), dp(top + cellHeight));
            float primary = box(10, true);
            float secondary = box(8, false);
            // The time line only shows when the cell is wide and tall enough for it.
            boolean time = cell.width * LiveGuideModel.DPM > 46 && primary + secondary <= cellHeight - 2;
            if (!time) {
                secondary = 0;
            }
            // The one or two text lines are centred as a block within the cell height.
            float blockTop = top + (cellHeight - (primary + secondary)) / 2;
            float textWidth = width - 12;
            canvas.text(fit(cell.title, textWidth, 10, true), dp(textLeft),
                    dp(blockTop) - canvas.ascent(sz(10), true), sz(10), true, theme.text);
            if (time) {
                String clocks = LiveGuideModel.clock(cell.start) + " \u2013 " + LiveGuideModel.clock(cell.end);
                canvas.text(fit(clocks, textWidth, 8, false), dp(textLeft),
                        dp(blockTop + primary) - canvas.ascent(sz(8), false), sz(8), false, theme.muted);
            }
            canvas.restore();
        }
    }

    static int blend(int a, int b, float weight) {
        // Per-channel mix, weight for a and (1-weight) for b; the result is opaque.
        int r = (int) (((a >> 16) & 0xFF) * weight + ((b >> 16) & 0xFF) * (1 - weight));
        int g = (int) (((a >> 8) & 0xFF) * weight + ((b >> 8) & 0xFF) * (1 - weight));
        int bl = (int) ((a & 0xFF) * weight + (b & 0xFF) * (1 - weight));
        // For example, surface byte 0x0F and background byte 0x07 at weight 0.92 give 13.8 + 0.56
        // = 14.36, which truncates to 14.
        return 0xFF000000 | (r << 16) | (g << 8) | bl;
    }
}
