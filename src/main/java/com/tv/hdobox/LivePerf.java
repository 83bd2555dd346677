package com.tv.hdobox;

import android.app.Activity;
import android.os.Debug;
import android.os.SystemClock;
import android.util.Log;
import android.view.Choreographer;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.Arrays;

import org.json.JSONObject;

/**
 * TV remote latency measurement. For D-pad keys it records the time from key-down
 * to the native focus change (OnGlobalFocusChangeListener) plus the next frame
 * (Choreographer). That is a proxy; it does not measure the painted focus border.
 * guideKey/guideIdle/guidePainted measure the live channel-list D-pad instead:
 * key -> the next frame after the guide reported a paint, with superseded and
 * no-change keys reported beside it.
 * USE:
 *   LivePerf.start(activity, "IPTV guide");
 *   ...drive the remote normally...
 *   Log.i("PERF", LivePerf.report());
 * When it is not running, recordKey and guideKey cost one boolean test each.
 */
public final class LivePerf {
    /**
     * Samples past the cap are dropped, but the counters keep counting.
     */
    private static final int CAP = 4096;

    static final long[] samples = new long[CAP];
    static int used;
    static long pending;        // uptimeMillis of the key we are timing, or 0
    static int superseded;      // keys that arrived before the previous key was sampled
    static int keys;            // movement keys seen
    static int focuses;         // native focus changes observed (any cause)

    // Identity for an in-flight Choreographer callback. A frame posted before stop()
    // would otherwise write into a session it no longer belongs to.
    static int epoch;

    static boolean active;
    static String label = "";
    static View decor;
    static ViewTreeObserver.OnGlobalFocusChangeListener listener;

    /** Guide D-pad measurement state. */
    static boolean gData;        // open-to-focused-data not yet recorded this guide session
    static boolean gFirst;       // first painted frame of this session not yet recorded
    static int gKeys, gSuperseded, gIdle;
    static long gPending, gOpenAt;
    static final long[] gSamples = new long[CAP];
    static final long[] gOpen = new long[256];
    static final long[] gDataMs = new long[256];
    static int gUsed, gOpenUsed, gDataUsed;
    /**
     * Frame-time chain: counts frames while guide keys are driven; a gap over
     * 33.4ms counts as janky. The chain stops 1s after the last key.
     */
    static boolean gChain;
    static long gLastFrameNs, gLastKey;
    static int gFrames, gJank;
    static int gSessions;
    /** When set, opening the guide starts a measurement and closing it logs the report. */
    static boolean autoGuide;

    /**
     * Counts D-pad key-downs and arms the timing of the next focus change.
     */
    public static void recordKey(KeyEvent event) {
        if (!active || event.getAction() != KeyEvent.ACTION_DOWN) return;
        int code = event.getKeyCode();
        // Keeps only the contiguous key codes DPAD_UP, DOWN, LEFT, RIGHT and CENTER.
        if (code < KeyEvent.KEYCODE_DPAD_UP || code > KeyEvent.KEYCODE_DPAD_CENTER) return;
        keys++;

        // A key that arrives while the previous one is still pending supersedes it.
        if (pending != 0) superseded++;
        pending = SystemClock.uptimeMillis();
    }

    /** Begin a measurement against the decor view of {@code activity}. */
    public static void start(Activity activity, String label) {
        if (activity == null) return;
        startOn(activity.getWindow().getDecorView(), label);
    }

    public static void startOn(View decorView, String label) {
        // stop() removes any previous listener and bumps epoch, so callbacks from the earlier run
        // are ignored.
        stop();
        if (decorView == null) return;
        LivePerf.label = label;
        used = 0;
        superseded = 0;
        focuses = 0;
        keys = 0;
        pending = 0;
        gUsed = 0; gOpenUsed = 0; gDataUsed = 0; gSessions = 0;
        gJank = 0; gFrames = 0;
        gKeys = 0; gSuperseded = 0; gIdle = 0; gPending = 0; gOpenAt = 0;
        active = true;

        // Frame callbacks capture this value. stop() or a new start changes epoch and orphans
        // them.
        final int myEpoch = ++epoch;
        decor = decorView;
        listener = (oldFocus, newFocus) -> {
            if (!active) return;
            focuses++;

            // Focus changes without a pending key are counted but not timed.
            if (pending == 0) return;

            final long t0 = pending;
            // Cleared before the frame so the next key is not counted as superseded.
            pending = 0;

            // Sampled at the next frame after the focus change.
            Choreographer.getInstance().postFrameCallback(frameTimeNanos -> {
                if (!active || epoch != myEpoch) return;
                if (used < samples.length) {
                    // Clamped so a sample is never negative.
                    samples[used++] = Math.max(0, SystemClock.uptimeMillis() - t0);
                }
            });
        };

        decor.getViewTreeObserver().addOnGlobalFocusChangeListener(listener);
    }

    public static void stop() {
        active = false;
        epoch++;     // sever any callback still in flight
        pending = 0;
        // Removing a listener through a dead ViewTreeObserver throws IllegalStateException, hence
        // the isAlive check.
        if (decor != null && listener != null && decor.getViewTreeObserver().isAlive()) {
            decor.getViewTreeObserver().removeOnGlobalFocusChangeListener(listener);
        }
        decor = null;
        listener = null;
    }

    public static String report() {
        try {
            // Sorts a copy of only the used entries, leaving samples in arrival order.
            long[] dense = Arrays.copyOf(samples, used);
            Arrays.sort(dense);

            JSONObject out = new JSONObject();
            out.put("label", label);
            out.put("metric", "key to native focus + next-frame proxy; NOT painted-border latency");
            out.put("keys", keys);
            out.put("focusChanges", focuses);
            out.put("samples", used);
            out.put("superseded", superseded);
            out.put("p50ms", percent(dense, 0.50));
            out.put("p95ms", percent(dense, 0.95));
            out.put("p99ms", percent(dense, 0.99));
            out.put("maxMs", used == 0 ? 0 : dense[used - 1]);
            out.put("sampleCap", CAP);   // samples beyond the cap are dropped
            out.put("guide", guideReport());
            return out.toString();
        } catch (Exception e) {
            return "{}";
        }
    }

    // ── D-pad path ──────────────────────────────────────────────────────────

    /**
     * Guide opened. With autoGuide set and no measurement running, starts one on the
     * view's root; then begins a guide session.
     */
    public static void guideOpened(View decorView) {
        if (autoGuide && !active && decorView != null) {
            // The root view makes the focus listener cover the whole window.
            startOn(decorView.getRootView(), "guide-auto");
        }
        if (!active) return;
        gSessions++;
        gOpenAt = SystemClock.uptimeMillis();
        gFirst = true;
        gData = true;
    }

    /** Guide closed; logs the report when autoGuide is set. */
    public static void guideClosed() {
        if (!autoGuide || !active) return;
        Log.i("TwistedLivePerf", report());
    }

    /**
     * Records a guide key press; the next guidePainted resolves it. Also keeps a
     * frame-callback chain running until 1s after the last key.
     */
    public static void guideKey(long tnowFromHandler) {
        if (!active) return;
        gKeys++;
        if (gPending != 0) gSuperseded++;
        // Compared with uptimeMillis at the painted frame, so the caller must pass an uptimeMillis
        // timestamp.
        gPending = tnowFromHandler;
        gLastKey = SystemClock.uptimeMillis();
        // One chain at a time; later keys only extend gLastKey.
        if (gChain) return;
        gChain = true;
        gLastFrameNs = 0;
        final int myEpoch = epoch;
        Choreographer.getInstance().postFrameCallback(new Choreographer.FrameCallback() {
            @Override public void doFrame(long nowNs) {
                // Clearing gChain on a stale epoch lets the next guide key start a fresh chain.
                if (!active || epoch != myEpoch) { gChain = false; return; }
                // The first frame sets only the baseline; gaps are counted from the second frame.
                if (gLastFrameNs != 0) {
                    gFrames++;
                    // 33.4ms is just over two 16.7ms frames. A 50ms gap counts as one janky frame.
                    if (nowNs - gLastFrameNs > 33_400_000L) gJank++;
                }
                gLastFrameNs = nowNs;
                if (SystemClock.uptimeMillis() - gLastKey < 1000)
                    Choreographer.getInstance().postFrameCallback(this);
                else gChain = false;
            }
        });
    }

    /** The pending key changed nothing; drop it and count it as a no-change key. */
    public static void guideIdle() {
        if (active && gPending != 0) { gPending = 0; gIdle++; }
    }

    /**
     * The guide painted; records key-to-frame, open-to-first-frame and open-to-focused-data
     * timings at the next frame.
     */
    public static void guidePainted(boolean focusedHasPlayer) {
        if (!active) return;
        final int myEpoch = epoch;
        // Captured now because the fields are reset below, before the frame runs.
        final long tpress = gPending, topen = gOpenAt;
        final boolean first = gFirst, firstData = gData && focusedHasPlayer;
        gPending = 0;
        if (first) gFirst = false;
        if (firstData) gData = false;
        // Nothing to record, so no frame callback is posted.
        if (tpress == 0 && !first && !firstData) return;
        Choreographer.getInstance().postFrameCallback(frameTimeNanos -> {
            if (!active || epoch != myEpoch) return;
            long done = SystemClock.uptimeMillis();
            if (tpress != 0 && gUsed < gSamples.length) gSamples[gUsed++] = Math.max(0, done - tpress);
            // topen 0 means the guide was not opened during this measurement.
            if (first && topen != 0 && gOpenUsed < gOpen.length) gOpen[gOpenUsed++] = done - topen;
            if (firstData && topen != 0 && gDataUsed < gDataMs.length) gDataMs[gDataUsed++] = done - topen;
        });
    }

    static JSONObject stats(long[] samples, int used) throws Exception {
        long[] dense = Arrays.copyOf(samples, used);
        Arrays.sort(dense);
        JSONObject o = new JSONObject();
        o.put("samples", used);
        o.put("p50ms", percent(dense, 0.50));
        o.put("p95ms", percent(dense, 0.95));
        o.put("maxMs", used == 0 ? 0 : dense[used - 1]);
        return o;
    }

    static JSONObject guideReport() throws Exception {
        JSONObject o = new JSONObject();
        o.put("keys", gKeys);
        o.put("keyToPaintedFrame", stats(gSamples, gUsed));
        // The sample count depends on these two: superseded and no-change keys are not sampled.
        o.put("superseded", gSuperseded);
        o.put("noChange", gIdle);
        // fed by the frame chain started in guideKey
        o.put("framesWhileDriven", gFrames);
        o.put("jankyFramesOver33ms", gJank);
        o.put("sessions", gSessions);
        o.put("openToFirstFrame", stats(gOpen, gOpenUsed));
        o.put("openToFocusedData", stats(gDataMs, gDataUsed));
        Runtime rt = Runtime.getRuntime();
        o.put("javaHeapUsedKB", (rt.totalMemory() - rt.freeMemory()) / 1024);
        o.put("nativeHeapKB", Debug.getNativeHeapAllocatedSize() / 1024);
        return o;
    }

    /** Nearest-rank percentile of an already-sorted array. */
    static long percent(long[] sorted, double p) {
        // An empty array gives 0.
        if (sorted.length == 0) return 0;
        // Example with 10 samples: p=0.95 gives rank ceil(9.5)=10, so sorted[9]; p=0.5 gives rank
        // 5, so sorted[4].
        int rank = (int) Math.ceil(p * sorted.length);
        return sorted[Math.max(0, rank - 1)];
    }
}
