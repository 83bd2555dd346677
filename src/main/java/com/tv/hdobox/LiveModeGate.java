/*
 * Holds a two-value mode flag, REAL until configure() sets SAMPLE and model() restores it, and
 * picks the empty-list text from a state string.
 */
package com.tv.hdobox;

public final class LiveModeGate {
    public static final int REAL = 0;
    public static final int SAMPLE = 1;

    private int mode = REAL;

    public int mode() {
        return mode;
    }

    public boolean real() {
        return mode == REAL;
    }

    public void configure() {
        mode = SAMPLE;
    }

    public void model() {
        mode = REAL;
    }

    public static String emptyText(String state) {
        return "loading".equals(state)
            ? "Loading LIVE channels…"
            : "No LIVE channels yet";
    }
}
