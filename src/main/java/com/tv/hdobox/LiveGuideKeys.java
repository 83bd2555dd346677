package com.tv.hdobox;

/** D-pad timing state for the fullscreen live guide.  A held arrow repeats
 *  only while key heartbeats keep arriving; heartbeat loss counts as release. */
public final class LiveGuideKeys {
    public static final long REPEAT_MS = 120L;
    public static final long HEARTBEAT_MS = 300L;
    final long first;

    int pressed;
    int held;
    long lastBeat;
    long nextAt;
    boolean firstWait;

    public LiveGuideKeys(long firstDelay) {
        // The first repeat never comes sooner than the fixed repeat rate.
        first = Math.max(REPEAT_MS, firstDelay);
    }

    /** Only the four arrow directions repeat. */
    static boolean arrow(int key) {
        return key == LiveGuideModel.UP || key == LiveGuideModel.DOWN
                || key == LiveGuideModel.LEFT || key == LiveGuideModel.RIGHT;
    }

    /** @return the key code to execute immediately, otherwise 0. */
    public int down(int key, int repeatCount, long now) {
        if (repeatCount == 0) {
            pressed = key;
            held = arrow(key) ? key : 0;
            lastBeat = now;
            nextAt = now + first;
            firstWait = true;
            return key;
        }
        // Later repeat events only refresh the heartbeat. tick produces the repeats at a fixed
        // rate.
        if (key != pressed || !arrow(key)) return 0;
        lastBeat = now;
        // The heartbeat had expired but the key is still down, so repeating resumes at once.
        if (held == 0) {
            held = key;
            firstWait = false;
            nextAt = now + REPEAT_MS;
            return key;
        }
        return 0;
    }

    public void up(int key) {
        // Releasing a different key leaves the current press untouched.
        if (key == pressed) { pressed = 0; held = 0; }
    }

    public void stop() {
        pressed = 0;
        held = 0;
    }

    public boolean holding() { return held != 0; }

    /** @return a key code when one fixed-rate chunk is due, otherwise 0.
     *  Heartbeat expiry stops autorepeat. */
    public int tick(long now) {
        if (held == 0) return 0;
        // During the first delay the window is widened by that delay, since the next heartbeat may
        // not arrive until then.
        if (now - lastBeat > (firstWait ? HEARTBEAT_MS + first : HEARTBEAT_MS)) {
            held = 0;
            return 0;
        }
        if (now < nextAt) return 0;
        firstWait = false;
        nextAt += REPEAT_MS;
        // After a stall longer than one interval, timing restarts from now instead of firing a run
        // of catch-up repeats.
        if (nextAt <= now) nextAt = now + REPEAT_MS;
        return held;
    }

    public long delay(long now) {
        // Returns -1 when nothing is held, otherwise the milliseconds until the next tick is due.
        return held == 0 ? -1L : Math.max(0L, nextAt - now);
    }
}
