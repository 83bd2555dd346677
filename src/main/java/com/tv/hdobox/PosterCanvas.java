/*
 * Gives poster-card drawing code a set of drawing calls that any backend can implement; text is
 * styled by role constant rather than by font object.
 */
package com.tv.hdobox;

/**
 * Platform-neutral drawing surface for poster cards.
 */
public interface PosterCanvas {
    /**
     * Role ids index WEIGHTS; FONTS (9) is the number of roles and matches the nine weights.
     */
    int TITLE = 0, BADGE = 1, NUMERAL = 2, LABEL = 3, NAME = 4;
    int LETTER_L = 5, LETTER_S = 6, CAPTION = 7, SUB = 8, FONTS = 9;
    /**
     * Font weight by role id, for example TITLE 600, NUMERAL 900 and LETTER_L 400.
     */
    int[] WEIGHTS = {600, 700, 900, 700, 700, 400, 400, 600, 400};

    void fillRect(float left, float top, float right, float bottom, int color);
    void fillRound(float left, float top, float right, float bottom, float radius, int color);
    void clipRound(float left, float top, float right, float bottom, float radius);
    void save();
    void restore();
    void gradient(float x0, float y0, float x1, float y1, int[] colors, float[] stops);
    void ring(float left, float top, float right, float bottom, float radius, float width, int color);
    boolean image(Object raw, float left, float top, float right, float bottom, boolean fit);
    String ellipsize(String text, int role, float width);
    float measure(String text, int role);
    void text(String text, int role, float x, float y, int color, int shadowColor, float dx, float dy, float blur);
}
