/*
 * Turns logical sizes into pixel geometry for one poster cell. compute multiplies the logical
 * fields by density, rounds most edges to whole pixels and fills the public position fields, which
 * the painter reads relative to a cell origin. Row cells get an art rectangle, a title band
 * beneath it and, when numbered, a large numeral to its left. Other kinds go through computeCard,
 * which adds caption and sub lines only for DETAIL. Font sizes scale by the text scale instead of
 * density, and lineHeightSpan fits each font's metrics into a fixed line height to place
 * baselines. compute must run with non-null fonts before badge, detailBadge or metrics give real
 * values.
 */
package com.tv.hdobox;

/**
 * Geometry of one poster cell, computed from the density, the font scale and the font
 * metrics.
 */
public final class PosterLayout {
    public static final int ROW = 0;
    public static final int GRID = 1;
    public static final int LABEL = 2;
    public static final int PERSON = 3;

    /**
     * These share the int space of the kinds above: LOGO equals GRID and POSTER equals ROW, so a
     * test on either name matches the same cells.
     */
    public static final int POSTER = 0;
    public static final int LOGO = 1;
    public static final int DETAIL = 4;

    /** Kinds painted as a filled tile. */
    public boolean tile() {
        return kind == GRID || kind == LABEL || kind == PERSON;
    }

    /**
     * Logical sizes, multiplied by density through px before use; rows take RADIUS while cards
     * take cardRadius.
     */
    public static final float BORDER = 2f;
    public static final float RADIUS = 7f;

    static final int TITLE_FONT = 0;
    static final int BADGE_FONT = 1;
    static final int NUMERAL_FONT = 2;

    public int kind = ROW;

    public float cardRadius = RADIUS;

    public float logoFraction = 0.6f;
    public float labelPad = 12f;
    public float labelFont = 22f;

    public float nameFont = 16f;
    public float nameInset = 10f;
    public float nameBottom = 8f;
    public float shadeHeight = 64f;

    public float letterBigFont = 36f;
    public float letterBigPad = 12f;

    public float letterFont = 24f;

    public float detailBadgeInset = 3f;
    public float detailBadgePadX = 4f;
    public float detailBadgePadY = 2f;
    public float detailBadgeRadius = 6f;
    public static final float BADGE_INSET = 5f;
    public static final float BADGE_PAD_X = 5f;
    public static final float BADGE_PAD_Y = 3f;
    public static final float BADGE_RADIUS = 5f;
    public static final float PROGRESS = 4f;

    public int mode = ROW;
    /**
     * Shifts the art right by numberedOffset and makes compute place the numeral.
     */
    public boolean numbered;
    /**
     * density scales geometry through px; scaled scales text sizes and line heights, so a larger
     * text scale grows the text without moving the art.
     */
    public float density = 1f;
    public float scaled = 1f;

    public float artWidth = 114f;
    public float artHeight = 169f;
    public float stride = 124f;
    public float cardLeft = 10f;
    public float cellHeight = 197f;
    public float titleGap = 5f;
    public float titleHeight = 19f;
    public float titleFont = 11f;
    public float titleLine = 17f;
    public float badgeFont = 10f;

    /** Converts a logical size to pixels. */
    public float px(float logical) { return logical * density; }

    /** The pixel size of a font slot. */
    public float fontPx(int slot) {
        // Slots 0 and 1 use the title and badge sizes, 3 to 8 the PosterCanvas roles. Slot 2 and
        // any unknown slot fall through to numeralFont. The size is scaled by scaled, not by
        // density.
        float base;
        switch (slot) {
            case TITLE_FONT: base = titleFont; break;
            case BADGE_FONT: base = badgeFont; break;
            case PosterCanvas.LABEL: base = labelFont; break;
            case PosterCanvas.NAME: base = nameFont; break;
            case PosterCanvas.LETTER_L: base = letterBigFont; break;
            case PosterCanvas.LETTER_S: base = letterFont; break;
            case PosterCanvas.CAPTION: base = captionFont; break;
            case PosterCanvas.SUB: base = subFont; break;
            default: base = numeralFont; break;
        }
        return base * scaled;
    }
    public float numeralFont = 138f;
    public float numeralLine = 150f;
    public float numeralLeft = 4f;
    public float numeralBottom = 10f;
    public float numberedOffset = 72f;

    public float captionGap = 5f;
    public float captionHeight = 32f;
    public float captionLine = 16f;
    public float captionFont = 13f;
    public float subHeight = 14f;
    public float subLine = 14f;
    public float subFont = 11f;

    /**
     * Whole pixels, e.g. cellHeight 197 at density 1.5 gives Math.round(295.5) = 296.
     */
    public float height;

    public float titleTop;
    public float titleWidth;
    public boolean contain;

    /**
     * Kept by compute so metrics can answer later; null until then.
     */
    Fonts fontMetrics;
    /**
     * Read by badge and detailBadge, so both need compute or computeCard to have run first.
     */
    int[] badgeMetrics;

    /** Computed positions. */
    public float border, radius, strideX;
    public float artL, artT, artR, artB;
    public float innerL, innerT, innerR, innerB, innerRadius;
    public float titleBottom, titleBaseline;
    public float numeralX, numeralBaseline;
    public float captionTop, captionBaseline, captionStep;
    public float subTop, subBaseline;

    /** Metrics of a font slot, or zeros before any fonts are known. */
    int[] metrics(int slot) {
        return fontMetrics == null ? new int[] { 0, 0, 0, 0 } : fontMetrics.metrics(slot);
    }

    public PosterLayout compute(Fonts fonts) {
        this.fontMetrics = fonts;
        // Card kinds return here, so row-only fields such as titleBaseline and numeralBaseline
        // keep whatever values they held.
        if (kind != ROW) return computeCard(fonts);
        border = px(BORDER);
        radius = px(RADIUS);
        // Clamped at zero so a border wider than the radius gives a square inner corner instead of
        // a negative radius.
        innerRadius = Math.max(0f, radius - border);

        strideX = px(stride);
        height = round(px(cellHeight));

        // Example at density 1: numbered moves the art from 10 to 82, so artR = 82 + 114 = 196 and
        // artB = 169.
        float left = cardLeft + (numbered ? numberedOffset : 0f);
        // Each edge is rounded on its own so art edges land on whole pixels; border is not
        // rounded, so at density 1.25 the inner edges sit 2.5 pixels in.
        artL = round(px(left));
        artT = 0f;
        artR = artL + round(px(artWidth));
        artB = artT + round(px(artHeight));
        innerL = artL + border;
        innerT = artT + border;
        innerR = artR - border;
        innerB = artB - border;

        // Title band at density 1: from 169 + 5 = 174 down to 174 + 19 = 193.
        titleTop = artB + round(px(titleGap));
        titleBottom = titleTop + round(px(titleHeight));
        titleWidth = artR - artL;

        int[] line = lineHeightSpan(fonts.metrics(TITLE_FONT), Math.round(titleLine * scaled));
        // The span's second entry is usually negative, so subtracting it moves the baseline down
        // into the band; a span starting at -16 puts it at 174 + 16 = 190.
        titleBaseline = titleTop - line[1];

        badgeMetrics = fonts.metrics(BADGE_FONT);

        if (numbered) {
            int[] d = lineHeightSpan(fonts.metrics(NUMERAL_FONT), Math.round(numeralLine * scaled));
            // Puts the bottom of the numeral's line span numeralBottom above titleBottom (193 - 10
            // = 183 at density 1), then backs off the span height to reach its top.
            float boxTop = artB + round(px(titleGap)) + round(px(titleHeight))
                - round(px(numeralBottom)) - (d[3] - d[0]);
            numeralX = round(px(numeralLeft));
            numeralBaseline = boxTop - d[0];
        }
        return this;
    }

    PosterLayout computeCard(Fonts fonts) {
        border = px(BORDER);
        radius = px(cardRadius);
        innerRadius = Math.max(0f, radius - border);
        strideX = px(stride);
        height = round(px(cellHeight));
        artL = round(px(cardLeft));
        artT = 0f;
        artR = artL + round(px(artWidth));
        artB = artT + round(px(artHeight));
        innerL = artL + border; innerT = artT + border;
        innerR = artR - border; innerB = artB - border;
        titleWidth = artR - artL;
        // Set for every card kind so badge and detailBadge also work on cards.
        badgeMetrics = fonts.metrics(BADGE_FONT);
        // Only DETAIL gets text under the art: a caption block of captionHeight, then one sub
        // line, with titleTop to titleBottom spanning both.
        if (kind == DETAIL) {
            captionTop = artB + round(px(captionGap));
            int[] c = lineHeightSpan(fonts.metrics(PosterCanvas.CAPTION), Math.round(captionLine * scaled));
            captionBaseline = captionTop - c[1];
            // Step between wrapped caption lines, scaled by text scale only, e.g. 16 at scale 1 or
            // Math.round(20.8) = 21 at 1.3.
            captionStep = Math.round(captionLine * scaled);
            subTop = captionTop + round(px(captionHeight));
            int[] s = lineHeightSpan(fonts.metrics(PosterCanvas.SUB), Math.round(subLine * scaled));
            subBaseline = subTop - s[1];
            titleTop = artB;
            titleBottom = subTop + round(px(subHeight));
        } else {
            // Other cards have a title band of zero height at the art bottom.
            titleTop = artB; titleBottom = artB;
        }
        return this;
    }

    public float[] detailBadge(float textWidth) {
        // Returns the pill's left, top, right and bottom, then the text x and baseline, all
        // relative to the cell origin and anchored to the inner top-right corner.
        float textHeight = badgeMetrics[3] - badgeMetrics[0];
        float width = (float) Math.ceil(textWidth) + px(detailBadgePadX) * 2f;
        float height = textHeight + px(detailBadgePadY) * 2f;
        float right = innerR - px(detailBadgeInset);
        float top = innerT + px(detailBadgeInset);
        float left = right - width;
        return new float[] { left, top, right, top + height,
            left + px(detailBadgePadX), top + px(detailBadgePadY) - badgeMetrics[0] };
    }

    /** Rounds to a whole pixel. */
    static float round(float v) { return Math.round(v); }

    public float[] badge(float textWidth) {
        float textHeight = badgeMetrics[3] - badgeMetrics[0];
        // Example at density 1 with text 17.3 wide and badge metrics top -12, bottom 3: width 18 +
        // 10 = 28, height 15 + 6 = 21, right = innerR - 5, baseline = top + 3 + 12.
        float width = (float) Math.ceil(textWidth) + px(BADGE_PAD_X) * 2f;
        float height = textHeight + px(BADGE_PAD_Y) * 2f;
        float right = innerR - px(BADGE_INSET);
        float top = innerT + px(BADGE_INSET);
        float left = right - width;
        return new float[] { left, top, right, top + height,
            left + px(BADGE_PAD_X), top + px(BADGE_PAD_Y) - badgeMetrics[0] };
    }

    public float[] progress() {
        // Full inner width along the inner bottom edge; the painter scales the right edge by the
        // fill.
        return new float[] { innerL, innerB - px(PROGRESS), innerR, innerB };
    }

    /**
     * Fits the four font metrics to a line of the given height, shifting or clipping them
     * so the line keeps exactly that height.
     */
    public static int[] lineHeightSpan(int[] metrics, int lineHeight) {
        // Input and result share the order top, ascent, descent, bottom, with the first two
        // normally negative; in every branch entry 3 minus entry 0 equals lineHeight.
        int top = metrics[0];
        int ascent = metrics[1];
        int descent = metrics[2];
        int bottom = metrics[3];
        // Descent alone overflows, so the span becomes 0 to lineHeight and drops everything above
        // the baseline.
        if (descent > lineHeight) {
            int clipped = Math.min(lineHeight, descent);
            return new int[] { 0, 0, clipped, clipped };
        }
        // Ascent to descent is too tall, so the descent is kept and the top moved; ascent -15,
        // descent 5, height 16 gives -11 to 5.
        if (-ascent + descent > lineHeight) {
            int shifted = descent - lineHeight;
            return new int[] { shifted, shifted, descent, descent };
        }
        // Bottom overflows below the ascent, so it is cut to ascent + lineHeight.
        if (-ascent + bottom > lineHeight) {
            return new int[] { ascent, ascent, descent, lineHeight + ascent };
        }
        int fontHeight = bottom - top;
        // Only top overflows, so it is raised to bottom - lineHeight.
        if (fontHeight > lineHeight) {
            return new int[] { bottom - lineHeight, ascent, descent, bottom };
        }
        // Spare room is split with any odd half pixel going above: top -14, bottom 4, height 21
        // gives spare 1.5 and a span of -16 to 5.
        double spare = (lineHeight - fontHeight) / 2f;
        int spanTop = top - (int) Math.ceil(spare);
        int spanBottom = bottom + (int) Math.floor(spare);
        return new int[] { spanTop, spanTop, spanBottom, spanBottom };
    }

    /** Supplies font metrics per font slot. */
    public interface Fonts {
        /**
         * Must return four ints in lineHeightSpan's order for the title and badge slots, plus
         * numeral, caption or sub when those are laid out.
         */
        int[] metrics(int slot);
    }
}
