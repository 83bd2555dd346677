package com.tv.hdobox;

/**
 * Keeps StyledLiveBrowserView's own layout passes to one queued at a time, holds a pass back while
 * the view is detached or has no size, and decides how a focus attempt waits for its row.
 */
final class LiveLayoutGate {
    static final int MAX_TRIES = 12;
    boolean queued, deferred;

    /** A layout was requested: true when a pass must be posted. */
    boolean request() {
        if (queued) return false;
        queued = true;
        return true;
    }

    /** The posted pass runs: true when it can lay out now, else it waits for resume. */
    boolean run(boolean attached, int width, int height) {
        queued = false;
        deferred = !attached || width <= 0 || height <= 0;
        return !deferred;
    }

    void ran() { deferred = false; }

    /** Attach, size or focus came back: true when a held-back or requested pass must be posted. */
    boolean resume(boolean attached, int width, int height, boolean layoutRequested) {
        if (queued || !attached || width <= 0 || height <= 0 || !(deferred || layoutRequested)) return false;
        queued = true;
        return true;
    }

    /** Detaching drops the queued pass, so it is held back until resume. */
    void detached(boolean layoutRequested) {
        deferred |= queued || layoutRequested;
        queued = false;
    }

    /** 1 forces a layout and retries, 0 retries in 16 ms, -1 gives up. */
    static int retry(int tries, boolean hasHolder, boolean updating, boolean busy, boolean queued) {
        if (tries >= MAX_TRIES || hasHolder && !updating && !busy) return -1;
        if (busy) return 0;
        return updating || queued || !hasHolder && tries == 0 ? 1 : 0;
    }

    static String reason(boolean hasHolder, boolean updating, boolean busy, boolean queued, boolean stolen,
                         boolean attached, boolean windowFocus, boolean drawer) {
        return (drawer ? "drawer" : "channels") + " holder=" + hasHolder + " updating=" + updating + " busy=" + busy
            + " queued=" + queued + " stolen=" + stolen + " attached=" + attached + " windowFocus=" + windowFocus;
    }
}
