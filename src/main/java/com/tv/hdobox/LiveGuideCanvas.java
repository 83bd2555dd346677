/*
 * Drawing and text-metric calls the guide uses; every text call takes a size and bold flag, and
 * measure, ascent and descent take the same pair so text can be placed before it is drawn.
 */
package com.tv.hdobox;

/** Small stable drawing facade for the guide. */
public interface LiveGuideCanvas {
    float measure(String text, float size, boolean bold);
    float ascent(float size, boolean bold);
    float descent(float size, boolean bold);
    void save();
    void restore();
    void clip(float l, float t, float r, float b);
    void fillRect(float l, float t, float r, float b, int color);
    void fillRound(float l, float t, float r, float b, float radius, int color);
    void strokeRound(float l, float t, float r, float b, float radius, int color, float width);
    void fillCircle(float x, float y, float radius, int color);
    void arc(float x, float y, float radius, float start, float sweep, int color, float width);
    void line(float x0, float y0, float x1, float y1, int color, float width);
    void text(String text, float x, float y, float size, boolean bold, int color);
    /** @return whether the logo was drawn. */
    boolean logo(String url, float x, float y, float w, float h);
}
