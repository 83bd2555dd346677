/*
 * Collects poster latency and frame-timing counters in plain static fields with no locking, and
 * logs them as one JSON line per window. key records a pending key time, claim hands it to the
 * first draw of the matching orientation, and drawn adds the elapsed milliseconds to that
 * orientation's PosterStats. A Choreographer callback chain counts slow frame gaps while keys keep
 * arriving. report is called only from key, so a window closes on the first key at least 20
 * seconds after it opened.
 */
package com.tv.hdobox;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.Choreographer;

/**
 * Poster performance counters: key-to-draw latency, frame gaps and alignment counts,
 * logged as JSON once per 20 second window.
 */
public final class PosterPerf {

    static PosterImages images;
    static boolean chain;
    static long lastFrameNs;
    static int over34;
    static int over100;

    static final PosterStats horizontal = new PosterStats(1024);
    static final PosterStats vertical = new PosterStats(1024);
    static long pendingKey;
    static boolean pendingVertical;
    static long dispatchToken;
    static Handler main;

    static long windowStart;
    static long lastKey;
    static int keys;
    static int superseded;
    static int leftPosters;
    static int expiredKeys;

    /**
     * eventTime must be on the SystemClock.uptimeMillis scale, because drawn subtracts it from that
     * clock. Zero marks "nothing pending".
     */
    static void key(long eventTime, boolean vertical, PosterImages images) {
        PosterPerf.images = images;
        long uptime = SystemClock.uptimeMillis();
        if (windowStart == 0) windowStart = uptime;
        keys++;
        // An unclaimed earlier key is counted by its orientation: vertical as leftPosters,
        // horizontal as superseded.
        if (pendingKey != 0) {
            if (pendingVertical) leftPosters++;
            else superseded++;
        }
        pendingKey = eventTime;
        pendingVertical = vertical;
        // a key still unclaimed when the posted check runs is counted as expired
        final long token = ++dispatchToken;
        if (main == null) main = new Handler(Looper.getMainLooper());
        main.post(() -> {
            // A newer key bumps dispatchToken, so an older check does nothing; that key was
            // already counted above.
            if (dispatchToken == token && pendingKey != 0) { pendingKey = 0; expiredKeys++; }
        });
        lastKey = uptime;
        frames();
        report(uptime);
    }

    static long claim(boolean vertical) {
        // A key of the other orientation stays pending; a claim clears it, so one key yields at
        // most one sample.
        if (pendingKey == 0 || pendingVertical != vertical) return 0;
        long keyTime = pendingKey;
        pendingKey = 0;
        return keyTime;
    }

    static void drawn(long key, boolean vertical) {
        if (key == 0) return;
        long now = SystemClock.uptimeMillis();
        (vertical ? PosterPerf.vertical : horizontal).add(now - key);
    }

    static int frames;

    static void frames() {
        if (chain) return;
        chain = true;
        // Reset so the first frame of a new chain records no gap reaching back to the previous
        // chain.
        lastFrameNs = 0;
        Choreographer.getInstance().postFrameCallback(new Choreographer.FrameCallback() {

            @Override
            public void doFrame(long frameNs) {
                if (lastFrameNs != 0) {
                    frames++;
                    long gap = frameNs - lastFrameNs;
                    // Gaps are in nanoseconds: a 50 ms gap counts in over34 only, a 120 ms gap in
                    // both.
                    if (gap > 34_000_000L) over34++;
                    if (gap > 100_000_000L) over100++;
                }
                lastFrameNs = frameNs;
                // The chain re-posts while the last key is under a second old, then clears chain
                // so the next key starts a fresh one.
                if (SystemClock.uptimeMillis() - lastKey < 1000) {
                    Choreographer.getInstance().postFrameCallback(this);
                } else {
                    chain = false;
                }
            }
        });
    }

    static int anchorFallbacks;

    static int corrections;

    static int laterScrolls;

    static int aligns;

    static void report(long now) {
        if (now - windowStart < 20_000) return;
        try {
            Log.i("TwistedPosterPerf", "{\"windowMs\":" + (now - windowStart)
                + ",\"keys\":" + keys + ",\"superseded\":" + superseded
                + ",\"leftPosters\":" + leftPosters + ",\"expiredKeys\":" + expiredKeys
                + ",\"keyToDraw\":{\"h\":" + horizontal.json()
                + ",\"v\":" + vertical.json() + "}"
                + ",\"frames\":{\"n\":" + frames + ",\"over34ms\":" + over34
                + ",\"over100ms\":" + over100 + "}"
                + ",\"align\":{\"n\":" + aligns + ",\"laterScrolls\":" + laterScrolls
                + ",\"corrections\":" + corrections
                + ",\"anchorFallbacks\":" + anchorFallbacks + "}"
                + ",\"images\":" + (images != null ? images.json() : "null") + "}");
        } catch (Throwable ignored) {
            // a failed report is dropped
        }
        // The reset follows the catch, so counters start over even when logging throws; the key
        // that triggered the report stays in the closed window.
        windowStart = now;
        frames = over34 = over100 = 0;
        expiredKeys = leftPosters = superseded = keys = 0;
        anchorFallbacks = corrections = laterScrolls = aligns = 0;
        horizontal.clear();
        vertical.clear();
    }


}
