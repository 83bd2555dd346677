package com.tv.hdobox;

import android.net.TrafficStats;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.util.Log;

import com.facebook.react.modules.network.OkHttpClientProvider;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Call;
import okhttp3.Connection;
import okhttp3.EventListener;
import okhttp3.OkHttpClient;
import okhttp3.Response;

/**
 * Network-request trace for the LIVE timeline. Replaces React Native's shared
 * OkHttpClient with a copy carrying an okhttp3.EventListener, logs per-call
 * lifecycle events for the current session, and samples the process-wide
 * received byte count once per second while a session is active.
 */
final class LiveNetTrace {
    static final String TAG = "LiveTimeline";

    /** Time of the last unmount (~sid). */
    private static volatile long closingSince;
    private static volatile Handler handler;
    private static volatile long sampleUntil;
    private static volatile OkHttpClient traced;
    private static boolean installed;
    private static final AtomicInteger seq = new AtomicInteger();

    private static volatile String session = "";
    private static boolean quiet;

    /**
     * -1 means no baseline yet. The first RX run after a reset only records the count and logs
     * nothing.
     */
    private static long lastRx = -1;
    /** Throttle state for native seek lines, guarded by itself. */
    private static final long[] SEEK = new long[3];

    static void log(String sid, String ev, String body) {
        Log.i(TAG, LiveDiag.line(sid, ev, body));
    }

    /** Logs a native seek for the mounted session, throttled by LiveDiag.seekAllowed. */
    static void nativeSeek(String why, long ms) {
        if (!installed) return;
        String sid = session;
        // Skips when nothing is mounted ("") and while unmounting ("~sid").
        if (sid.isEmpty() || sid.startsWith("~")) return;
        synchronized (SEEK) {
            if (!LiveDiag.seekAllowed(SystemClock.elapsedRealtime(), SEEK)) return;
        }
        log(sid, "native-seek", LiveDiag.seekLine(why, ms));
    }

    /**
     * Swap RN's client for a traced copy. Requires a single non-final static
     * OkHttpClient field holding the client getOkHttpClient() returns, and the
     * traced client observed through getOkHttpClient itself; otherwise the
     * shared instance is restored and nothing is traced.
     */
    static synchronized boolean install() {
        if (installed) return true;
        try {
            OkHttpClient shared = OkHttpClientProvider.getOkHttpClient();
            Field f = sharedField(OkHttpClientProvider.class, OkHttpClient.class);
            if (f == null) {
                log("-", "net-trace", "src=net on=0 err=NoSharedField");
                return false;
            }
            f.setAccessible(true);
            // Replacing the field only changes what React Native uses if the field holds the very
            // instance the provider returns.
            if (f.get(null) != shared) {
                log("-", "net-trace", "src=net on=0 err=NotShared");
                return false;
            }
            OkHttpClient fork = shared.newBuilder()
                    .eventListenerFactory(new EventListener.Factory() {
                        @Override public EventListener create(Call call) {
                            return new Listener(call);
                        }
                    })
                    .build();
            // The field is static, so the receiver is null.
            f.set(null, fork);
            /*
             * Verify through the provider rather than trusting the static assignment.
             */
            if (OkHttpClientProvider.getOkHttpClient() != fork) {
                // Puts the original back so React Native keeps the client it had.
                f.set(null, shared);
                log("-", "net-trace", "src=net on=0 err=NotShared");
                return false;
            }
            traced = fork;
            installed = true;
            // The rx sampler thread starts only after the swap is verified. Until then, session()
            // never samples.
            HandlerThread t = new HandlerThread("LiveTimelineRx");
            t.start();
            handler = new Handler(t.getLooper());
            log("-", "net-trace", "src=net on=1 via=shared-client");
            return true;
        } catch (Throwable err) {
            log("-", "net-trace", "src=net on=0 err=" + LiveDiag.safe(err.getClass().getSimpleName()));
            // Reports true if the exception came after the swap was committed.
            return installed;
        }
    }

    /**
     * The single static field of {@code clientClass} declared by {@code providerClass};
     * null if there is none, more than one, or it is final.
     */
    static Field sharedField(Class<?> providerClass, Class<?> clientClass) {
        Field found = null;
        for (Field f : providerClass.getDeclaredFields()) {
            int mod = f.getModifiers();
            if (!Modifier.isStatic(mod) || f.getType() != clientClass) continue;
            // A second match would be ambiguous and a final field cannot be reassigned, so both
            // give null.
            if (found != null || Modifier.isFinal(mod)) return null;
            found = f;
        }
        return found;
    }

    /** Sets the current session: "sid" on mount, "~sid" on unmount.
     * A mount also logs whether the traced client is still the shared one. */
    static void session(String sid) {
        // A null sid is treated as "", meaning nothing mounted.
        boolean closing = sid != null && sid.startsWith("~");
        long now = SystemClock.elapsedRealtime();
        if (closing) closingSince = now;
        // "~sid" is stored with its prefix; nativeSeek checks for it.
        session = sid == null ? "" : sid;
        if (!closing && !session.isEmpty()) {
            OkHttpClient t = traced;
            boolean shared = false;
            if (t != null) {
                try {
                    shared = OkHttpClientProvider.getOkHttpClient() == t;
                } catch (Throwable ignored) {}
            }
            log(session, "net-check", "src=net shared=" + (shared ? "1" : "0"));
        }
        Handler h = handler;
        // An empty session starts no sampling. A chain that is already running continues until
        // sampleUntil.
        if (h == null || session.isEmpty()) return;
        // Mount samples without end; unmount keeps sampling 30s more. For example, an unmount at
        // 100000ms reschedules only while now < 130000.
        sampleUntil = closing ? now + 30_000 : Long.MAX_VALUE;
        // Remove, then post, so only one RX chain runs at a time.
        h.removeCallbacks(RX);
        h.post(RX);
    }

    static final Runnable RX = new Runnable() {
        @Override public void run() {
            long now = SystemClock.elapsedRealtime();
            long rxBytes = TrafficStats.getUidRxBytes(android.os.Process.myUid());
            // A negative count means per-uid stats are unavailable. The chain ends without
            // rescheduling.
            if (rxBytes < 0) {
                log("-", "rx", "src=rx unsupported=1");
                return;
            }
            String[] stamp = LiveDiag.stamp(session, closingSince, now);
            if (lastRx >= 0) {
                /*
                 * src=rx is the process-wide uid delta; repeated zero deltas are logged once.
                 */
                long delta = rxBytes - lastRx;
                // Example: deltas 0, 0, 0, 512 log "b=0" once, then "b=512".
                if (delta > 0 || !quiet) log(stamp == null ? "-" : stamp[0], "rx",
                        "src=rx b=" + delta + (stamp != null && "1".equals(stamp[1]) ? " late=1" : ""));
                quiet = delta <= 0;
            }
            lastRx = rxBytes;
            Handler h = handler;
            if (now < sampleUntil && h != null) h.postDelayed(this, 1000);
            else {
                // The baseline is cleared so the next chain does not report a delta spanning the
                // idle gap.
                lastRx = -1;
                quiet = false;
            }
        }
    };

    /** Logs lifecycle events of one call, stamped with the session current at creation. */
    static final class Listener extends EventListener {
        final String id, sid, late, kind;
        final long t0;

        /**
         * Created once per call. The session stamp is fixed here, so every event of the call keeps
         * it even if the session changes.
         */
        Listener(Call call) {
            t0 = SystemClock.elapsedRealtime();
            String k = "other";
            try {
                // On failure the kind stays "other", which ev() never logs.
                k = LiveDiag.kind(call.request().url().encodedPath());
            } catch (Throwable ignored) {}
            String[] stamp = LiveDiag.stamp(session, closingSince, t0);
            kind = k;
            // Process-wide counter giving ids "c1", "c2", …
            id = "c" + seq.incrementAndGet();
            sid = stamp == null ? "" : stamp[0];
            late = stamp == null ? "0" : stamp[1];
        }

        private void ev(String ev, String extra) {
            // No session at call creation: nothing is logged for this call.
            if (sid.isEmpty()) return;
            if ("other".equals(kind)) return;
            log(sid, ev, "src=net c=" + id + " kind=" + kind
                    + ("1".equals(late) ? " late=1" : "") + " ms=" + (SystemClock.elapsedRealtime() - t0)
                    + (extra.isEmpty() ? "" : " " + extra));
        }

        @Override public void callStart(Call call) {
            ev("req-start", "");
        }

        @Override public void responseHeadersEnd(Call call, Response r) {
            ev("req-headers", "code=" + r.code());
        }

        @Override public void responseBodyEnd(Call call, long bytesRead) {
            ev("req-body-end", "bytes=" + bytesRead);
        }

        @Override public void connectionReleased(Call call, Connection conn) {
            ev("conn-release", "");
        }

        @Override public void callEnd(Call call) {
            ev("req-end", "");
        }

        @Override public void callFailed(Call call, IOException e) {
            ev(call.isCanceled() ? "req-cancel" : "req-fail", "");
        }

        @Override public void canceled(Call call) {
            ev("req-cancel-signal", "");
        }
    }
}
