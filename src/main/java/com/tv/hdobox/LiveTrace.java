package com.tv.hdobox;

/** Bounded trace window: at most max lines within span milliseconds of open(). */
public final class LiveTrace {
    private final int max;
    private final long span;
    /**
     * -1 means never opened, so allow refuses everything before open.
     */
    private long until = -1L;
    private int lines = 0;

    public LiveTrace(int max, long milliseconds) {
        this.max = max;
        this.span = milliseconds;
    }

    public void open(long now) {
        until = now + span;
        lines = 0;
    }

    public boolean allow(long now) {
        // The end time is inclusive. Each allowed call uses one of the max lines.
        if (until < 0L || now > until || lines >= max) return false;
        lines++;
        return true;
    }

    public int used() { return lines; }
}
