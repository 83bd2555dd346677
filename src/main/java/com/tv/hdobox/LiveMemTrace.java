package com.tv.hdobox;

import android.app.ActivityManager;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Debug;
import android.os.Handler;
import android.os.HandlerThread;

/**
 * Process and Java-heap memory snapshots on the timeline log: one on mount,
 * one every 30s while mounted, and one whenever the OS signals memory pressure.
 * One record per line, written through LiveNetTrace.log.
 */
final class LiveMemTrace {
    /**
     * An empty session means nothing is mounted; TICK stops rescheduling itself once it reads "".
     */
    private static volatile String session = "";
    private static volatile Handler handler;
    private static Context app;

    /**
     * Self-rescheduling 30s sampler on the handler thread. session() removes it before every mount
     * or unmount, and a mount schedules it from the handler thread, so at most one chain is pending.
     */
    private static final Runnable TICK = new Runnable() {
        @Override public void run() {
            String sid = session;
            if (sid.isEmpty()) return;
            sample("tick", -1, sid);
            Handler h = handler;
            if (h != null) h.postDelayed(this, 30_000);
        }
    };

    /** Idempotent; does nothing once a handler thread is running. */
    static synchronized void install(Context c) {
        Handler existing = handler;
        // A non-null handler marks the trace as installed. A null context leaves it uninstalled,
        // so a later call can still install it.
        if (existing != null || c == null) return;
        try {
            app = c.getApplicationContext() != null ? c.getApplicationContext() : c;
            HandlerThread t = new HandlerThread("LiveTimelineMem");
            t.start();
            handler = new Handler(t.getLooper());
            app.registerComponentCallbacks(new ComponentCallbacks2() {
                @Override public void onTrimMemory(int level) {
                    post("trim", level);
                }
                @Override public void onConfigurationChanged(Configuration n) {}
                @Override public void onLowMemory() {
                    // onLowMemory is recorded as a "trim" with level TRIM_MEMORY_COMPLETE, so it
                    // shares the record format of onTrimMemory.
                    post("trim", ComponentCallbacks2.TRIM_MEMORY_COMPLETE);
                }
            });
        } catch (Throwable ignored) {
            // With handler null, session() and post() do nothing.
            handler = null;
        }
    }

    static void session(Context c, String sid) {
        Handler h = handler;
        if (h == null || sid == null || sid.isEmpty()) return;
        h.removeCallbacks(TICK);
        // Unmount: the session is cleared first, so a TICK that is already running stops. The
        // final sample carries the sid without its "~".
        if (sid.startsWith("~")) {
            session = "";
            post("unmount", -1, sid.substring(1));
        } else {
            session = sid;
            post("mount", -1);
            // Rescheduled on the handler thread, after any tick running now has posted its next.
            h.post(() -> { h.removeCallbacks(TICK); h.postDelayed(TICK, 30_000); });
        }
    }

    /**
     * Uses the session current at post time, not when the sample runs.
     */
    private static void post(String why, int level) {
        post(why, level, session);
    }

    private static void post(String why, int level, String sid) {
        Handler h = handler;
        if (h != null) h.post(new Runnable() {
            @Override public void run() {
                sample(why, level, sid);
            }
        });
    }

    static void sample(String why, int level, String sid) {
        try {
            Debug.MemoryInfo dmi = new Debug.MemoryInfo();
            Debug.getMemoryInfo(dmi);
            ActivityManager.MemoryInfo ami = new ActivityManager.MemoryInfo();
            ActivityManager am = app == null ? null
                    : (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
            if (am != null) am.getMemoryInfo(ami);
            Runtime rt = Runtime.getRuntime();
            // A missing sid is logged as "-". Sizes are divided down to KB. level is -1 for
            // anything but a trim.
            LiveNetTrace.log(sid == null || sid.isEmpty() ? "-" : sid, "mem",
                    LiveDiag.memLine(why, dmi.getTotalPss(), dmi.dalvikPss, dmi.nativePss,
                            (rt.totalMemory() - rt.freeMemory()) / 1024, rt.maxMemory() / 1024,
                            Debug.getNativeHeapAllocatedSize() / 1024,
                            ami.availMem / 1024, ami.totalMem / 1024, ami.lowMemory,
                            ami.threshold / 1024, level));
        } catch (Throwable ignored) {
            // memory instrumentation must never affect the app
        }
    }
}
