/*
 * Draws one poster cell onto a PosterCanvas from a computed PosterLayout, a color set and the
 * cell's data. Every x is offset by originX while y stays cell-relative. paint picks one of three
 * routines by layout kind: tiles, DETAIL cards, or the default row poster with optional numeral,
 * badge, progress bar and ellipsized title. Each routine clips the art to the inner rounded
 * rectangle between save and restore, then draws the focus ring and any text below the art outside
 * that clip. A missing or undrawn image leaves the surface color, and person tiles and details add
 * an initial letter when the cell has no URI.
 */
package com.tv.hdobox;

import java.util.List;

/**
 * Paints poster cells onto a {@link PosterCanvas}.
 */
public final class PosterPainter {

    public static final int NAME_SHADOW = 0xCC000000;
    /**
     * SHADE_AT gives the position of each SHADE color within the shaded band, the first fully
     * transparent and the last nearly opaque black.
     */
    static final int[] SHADE = { 0x00000000, 0x59000000, 0xE6000000 };
    static final float[] SHADE_AT = { 0f, 0.45f, 1f };
    public static final int NUMERAL_SHADOW = 0xFF777777;
    public static final int PROGRESS_TRACK = 0xFF333333;
    public static final int BADGE_BACKGROUND = 0xCC000000;

    public static final class Colors {
        public int focus = 0xFFFF6600;
        public int badgeText = 0xFFFFD784;
        public int progress = 0xFFFF6347;
        public int text = 0xFFFFFFFF;
        public int surface = 0xFF242424;
        public int numeral = 0xFF101010;
        /**
         * Fully transparent by default, so unfocused tiles draw no ring.
         */
        public int border = 0x00000000;
        public int muted = 0xFFAAAAAA;
        public int accent = 0xFFFF6600;
        public int sub = 0xFF9AADB8;
    }

    public static final class Cell {
        public String key = "";
        public String title = "";
        public String rating = "";
        public String numeral = "";
        public String sub = "";
        /**
         * NaN means no progress bar; other values are clamped to 0..1 when painted.
         */
        public float progress = Float.NaN;
        public boolean focused;
        public Object image;
        public boolean contain;
        /**
         * When true, a cell whose image did not draw shows no initial letter.
         */
        public boolean hasUri;
    }

    public static void paint(PosterCanvas c, PosterLayout L, Colors colors, Cell cell,
                             float originX) {
        if (L.tile()) { paintTile(c, L, colors, cell, originX); return; }
        if (L.kind == PosterLayout.DETAIL) { paintDetail(c, L, colors, cell, originX); return; }
        // The numeral is drawn before the art so the poster covers any part of it that reaches
        // under the art.
        if (L.numbered && cell.numeral.length() > 0) {
            c.text(cell.numeral, PosterLayout.NUMERAL_FONT, originX + L.numeralX,
                L.numeralBaseline, colors.numeral, NUMERAL_SHADOW, L.px(2f), 0f, L.px(2f));
        }
        float left = originX + L.innerL;
        float top = L.innerT;
        float right = originX + L.innerR;
        float bottom = L.innerB;
        // The clip keeps image, badge and bar inside the rounded corners; restore comes before the
        // ring and title, which lie on or outside that edge.
        c.save();
        c.clipRound(left, top, right, bottom, L.innerRadius);
        // The surface is filled when there is no image or the canvas reports it could not draw it.
        if (cell.image == null || !c.image(cell.image, left, top, right, bottom,
                L.contain)) {
            c.fillRect(left, top, right, bottom, colors.surface);
        }
        if (cell.rating.length() > 0) {
            // Badge coordinates are cell-relative, so x values get originX and y values are used
            // as they are.
            float[] badge = L.badge(c.measure(cell.rating, PosterLayout.BADGE_FONT));
            c.fillRound(originX + badge[0], badge[1], originX + badge[2], badge[3],
                L.px(PosterLayout.BADGE_RADIUS), BADGE_BACKGROUND);
            c.text(cell.rating, PosterLayout.BADGE_FONT, originX + badge[4], badge[5],
                colors.badgeText, 0, 0, 0, 0);
        }
        if (!Float.isNaN(cell.progress)) {
            float[] bar = L.progress();
            // Example: progress 0.25 on a 110 pixel bar fills 27.5 pixels; 1.7 clamps to the full
            // width, and values at or below 0 draw only the track.
            float fill = Math.max(0, Math.min(1, cell.progress));
            c.fillRect(originX + bar[0], bar[1], originX + bar[2], bar[3], PROGRESS_TRACK);
            if (fill > 0) {
                c.fillRect(originX + bar[0], bar[1],
                    originX + bar[0] + (bar[2] - bar[0]) * fill, bar[3], colors.progress);
            }
        }
        c.restore();
        if (cell.focused) {
            c.ring(originX + L.artL, L.artT, originX + L.artR, L.artB, L.radius,
                L.border, colors.focus);
        }
        if (cell.title.length() > 0) {
            c.text(c.ellipsize(cell.title, PosterLayout.TITLE_FONT, L.titleWidth),
                PosterLayout.TITLE_FONT, originX + L.artL, L.titleBaseline, colors.text, 0, 0,
                0, 0);
        }
    }

    static void paintTile(PosterCanvas c, PosterLayout L, Colors colors, Cell cell,
                          float originX) {
        float left = originX + L.artL, top = L.artT, right = originX + L.artR, bottom = L.artB;
        float innerL = originX + L.innerL, innerT = L.innerT;
        float innerRight = originX + L.innerR, innerBottom = L.innerB;
        // The whole tile, border strip included, is filled first; every branch draws over it.
        c.fillRound(left, top, right, bottom, L.radius, colors.surface);
        // Kind 1, the value of both LOGO and GRID, draws the image without a clip and always
        // fitted with contain.
        if (L.kind == PosterLayout.LOGO) {
            // logo centred at a fraction of the tile, kept in proportion
            float w = (innerRight - innerL) * L.logoFraction;
            // Example: a 110 by 165 inner area with logoFraction 0.6 gives a 66 by 99 box centred
            // on the tile.
            float h = (innerBottom - innerT) * L.logoFraction;
            float cx = (innerL + innerRight) / 2f, cy = (innerT + innerBottom) / 2f;
            if (cell.image != null) {
                c.image(cell.image, cx - w / 2f, cy - h / 2f, cx + w / 2f, cy + h / 2f, true);
            }
        } else if (L.kind == PosterLayout.LABEL) {
            c.save();
            c.clipRound(innerL, innerT, innerRight, innerBottom, L.innerRadius);
            // The label is wrapped and centred inside the inner area, narrowed by labelPad on each
            // side.
            centred(c, L, cell.title, PosterCanvas.LABEL,
                innerL + L.px(L.labelPad), innerRight - L.px(L.labelPad),
                innerT, innerBottom, colors.text);
            c.restore();
        } else {
            c.save();
            c.clipRound(innerL, innerT, innerRight, innerBottom, L.innerRadius);
            if (cell.image == null || !c.image(cell.image, innerL, innerT,
                    innerRight, innerBottom, cell.contain)) {
                String initial = PosterText.letter(cell.title);
                // A cell with a URI but no drawn image shows only the surface, not the letter.
                if (!cell.hasUri && initial.length() > 0) {
                    centred(c, L, initial, PosterCanvas.LETTER_L, innerL, innerRight,
                        innerT, innerBottom - L.px(L.letterBigPad), colors.muted);
                }
            }
            // The shade starts shadeHeight above the inner bottom but never above innerT, so a
            // short tile is shaded over its whole height.
            c.gradient(innerL, Math.max(innerT, innerBottom - L.px(L.shadeHeight)),
                innerRight, innerBottom, SHADE, SHADE_AT);
            List<String> lines = PosterText.wrap(c, cell.title, PosterCanvas.NAME,
                innerRight - innerL - L.px(L.nameInset) * 2f, 2);
            int[] metrics = L.metrics(PosterCanvas.NAME);
            float line = metrics[3] - metrics[0];
            // Names stack upward from nameBottom: inner bottom 165, nameBottom 8 and two 20 pixel
            // lines start the spans at 117 and 137. Before compute the metrics are zeros, so every
            // line shares one baseline.
            float start = innerBottom - L.px(L.nameBottom) - line * lines.size();
            for (int i = 0; i < lines.size(); i++) {
                c.text(lines.get(i), PosterCanvas.NAME, innerL + L.px(L.nameInset),
                    start + line * i - metrics[0], colors.text, NAME_SHADOW, 0,
                    L.px(1f), L.px(2f));
            }
            c.restore();
        }
        int border = cell.focused ? colors.focus : colors.border;
        // Only the alpha byte is tested, so a zero alpha skips the ring whatever the color bits.
        if ((border >>> 24) != 0) c.ring(left, top, right, bottom, L.radius, L.border, border);
    }

    static void centred(PosterCanvas c, PosterLayout L, String text, int slot, float leftEdge,
                        float rightEdge, float topEdge, float bottomEdge, int color) {
        // Up to three lines, with the width held at least 1 so a zero or inverted box still gets a
        // positive wrap width.
        List<String> lines = PosterText.wrap(c, text, slot, Math.max(1, rightEdge - leftEdge), 3);
        int[] metrics = L.metrics(slot);
        float line = metrics[3] - metrics[0];
        // Centres the whole block: a 0 to 100 box with two 20 pixel lines starts at 30, and each
        // line is then centred horizontally by its own measured width.
        float start = topEdge + (bottomEdge - topEdge - line * lines.size()) / 2f;
        for (int i = 0; i < lines.size(); i++) {
            String one = lines.get(i);
            c.text(one, slot, (leftEdge + rightEdge) / 2f - c.measure(one, slot) / 2f,
                start + line * i - metrics[0], color, 0, 0, 0, 0);
        }
    }

    static void paintDetail(PosterCanvas c, PosterLayout L, Colors colors, Cell cell,
        float originX) {
        float left = originX + L.artL, top = L.artT, right = originX + L.artR, bottom = L.artB;
        c.fillRound(left, top, right, bottom, L.radius, colors.surface);
        float il = originX + L.innerL, it = L.innerT;
        float ir = originX + L.innerR, ib = L.innerB;
        c.save();
        c.clipRound(il, it, ir, ib, L.innerRadius);
        // Detail art is never drawn with contain, while rows and person tiles take it from the
        // layout or the cell.
        if (cell.image == null || !c.image(cell.image, il, it, ir, ib, false)) {
            String initial = PosterText.letter(cell.title);
            if (!cell.hasUri && initial.length() > 0) {
                centred(c, L, initial, PosterCanvas.LETTER_S, il, ir, it, ib, colors.muted);
            }
        }
        if (cell.rating.length() > 0) {
            // The detail badge has its own inset, padding and radius, an accent background and
            // plain text color.
            float[] badge = L.detailBadge(c.measure(cell.rating, PosterLayout.BADGE_FONT));
            c.fillRound(originX + badge[0], badge[1], originX + badge[2], badge[3],
                L.px(L.detailBadgeRadius), colors.accent);
            c.text(cell.rating, PosterLayout.BADGE_FONT, originX + badge[4], badge[5],
                colors.text, 0, 0, 0, 0);
        }
        c.restore();
        if (cell.focused) {
            c.ring(left, top, right, bottom, L.radius, L.border, colors.focus);
        }
        // Caption and sub text span the art width from its left edge, below the art and outside
        // the clip.
        float width = right - left;
        List<String> lines = PosterText.wrap(c, cell.title, PosterCanvas.CAPTION, width, 2);
        for (int i = 0; i < lines.size(); i++) {
            // At most two wrapped caption lines, each captionStep below the previous one.
            c.text(lines.get(i), PosterCanvas.CAPTION, left, L.captionBaseline + L.captionStep * i,
                colors.text, 0, 0, 0, 0);
        }
        if (cell.sub.length() > 0) {
            c.text(c.ellipsize(cell.sub, PosterCanvas.SUB, width), PosterCanvas.SUB,
                left, L.subBaseline, colors.sub, 0, 0, 0, 0);
        }
    }
}
