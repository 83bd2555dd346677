/*
 * Collects process-wide statistics about a video load control's buffering decisions and renders
 * them as a JSON string for a React Native callback. All state is static and guarded by one lock.
 * newControl starts a new generation and clears per-control values, and the owner-checked
 * overloads forward only events from the most recently registered owner to the unchecked
 * recorders. Those recorders feed sample and stop, which keep running extremes and the latest
 * stop. snapshot reads the current window and then opens the next one, and report wraps snapshot
 * with a "{}" fallback.
 */
package com.tv.hdobox.video;

import android.app.ActivityManager;
import android.content.Context;
import android.os.SystemClock;

import com.facebook.react.bridge.Callback;

import java.lang.ref.WeakReference;

public final class LoadStats {
    /**
     * Guards every static field below; the owner-checked overloads call the unchecked ones while
     * already holding it, which works because Java monitors are reentrant.
     */
    private static final Object LOCK = new Object();
    /**
     * Incremented by each newControl call and never reset, so two reports with different values
     * came from different controls.
     */
    private static int generation;
    private static String observedMethod = "none";
    /**
     * Held weakly so the stats never keep the owner alive; once it is collected, get() returns
     * null and every owner-checked event is ignored.
     */
    private static WeakReference<Object> activeOwner = new WeakReference<>(null);
    /**
     * -1 means no control yet, and snapshot then reports controlAgeMs as -1 instead of an age.
     */
    private static long controlCreatedAt = -1L;
    private static long lastDecisionAt = -1L;
    private static long windowStart = SystemClock.uptimeMillis();
    /**
     * Stays -1 until a cap arrives, because sample only overwrites it with positive values.
     */
    private static int capBytes = -1;
    private static int lastAllocated = -1;
    private static int maxAllocated = -1;
    private static long lastBufferedMs = -1L;
    private static long minBufferedMs = -1L;
    private static long maxBufferedMs = -1L;

    // The counters are scoped to the "window" that starts at windowStart. A
    // snapshot request reads the current window and then opens the next one
    // under the same lock, so samples recorded afterwards belong to the
    // following window.
    private static int stopByFreeZero;
    private static int stopByReserve;
    private static int stopByHeap;
    private static int stopDefault;
    private static int keepLoading;
    private static int calls;

    /**
     * The lastStop fields survive window rollover and are cleared only by newControl.
     */
    private static String lastStopReason = null;
    private static long lastStopBufferedMs = -1L;
    private static long lastStopAt = 0L;
    private static int lastStopAllocated = -1;

    private LoadStats() {
    }

    /**
     * Callers must hold LOCK; only the counters and the window start are reset here, while
     * snapshot re-seeds the extremes itself.
     */
    private static void resetWindowLocked(long now) {
        windowStart = now;
        stopByFreeZero = 0;
        stopByReserve = 0;
        stopByHeap = 0;
        stopDefault = 0;
        keepLoading = 0;
        calls = 0;
    }

    /**
     * Clears the owner, so until the two-argument overload registers one, every owner-checked call
     * is dropped while the unchecked overloads still record.
     */
    public static void newControl(int configuredCap) {
        synchronized (LOCK) {
            long now = SystemClock.uptimeMillis();
            generation++;
            observedMethod = "none";
            activeOwner.clear();
            controlCreatedAt = now;
            lastDecisionAt = -1L;
            capBytes = configuredCap;
            maxAllocated = -1;
            lastAllocated = -1;
            maxBufferedMs = -1L;
            minBufferedMs = -1L;
            lastBufferedMs = -1L;
            lastStopReason = null;
            lastStopBufferedMs = -1L;
            lastStopAllocated = -1;
            lastStopAt = 0L;
            resetWindowLocked(now);
        }
    }

    /**
     * The one-argument call must run first because it clears activeOwner; setting the owner
     * afterwards makes it stick.
     */
    public static void newControl(Object owner, int configuredCap) {
        synchronized (LOCK) {
            newControl(configuredCap);
            activeOwner = new WeakReference<>(owner);
        }
    }

    /**
     * Null owners and any owner other than the registered one are ignored, so a control replaced
     * by a newer one cannot skew the stats.
     */
    public static void heapStop(Object owner, int allocated, int configuredCap, long bufferedUs) {
        synchronized (LOCK) {
            if (owner != null && activeOwner.get() == owner) {
                heapStop(allocated, configuredCap, bufferedUs);
            }
        }
    }

    public static void reserveStop(Object owner, long bufferedUs) {
        synchronized (LOCK) {
            if (owner != null && activeOwner.get() == owner) reserveStop(bufferedUs);
        }
    }

    public static void freeZeroStop(Object owner, long bufferedUs) {
        synchronized (LOCK) {
            if (owner != null && activeOwner.get() == owner) freeZeroStop(bufferedUs);
        }
    }

    public static void decision(Object owner, boolean shouldContinue, int allocated,
                                int configuredCap, long bufferedUs) {
        synchronized (LOCK) {
            if (owner != null && activeOwner.get() == owner) {
                decision(shouldContinue, allocated, configuredCap, bufferedUs);
            }
        }
    }

    /**
     * Passing -1 as the cap keeps the previous capBytes, and observedMethod is set after
     * decision() because decision() writes "legacy" first.
     */
    public static void parametersDecision(Object owner, boolean shouldContinue, int allocated,
                                          long bufferedUs) {
        synchronized (LOCK) {
            if (owner != null && activeOwner.get() == owner) {
                decision(shouldContinue, allocated, -1, bufferedUs);
                // In this mode the configured cap is not reported as the
                // effective one.
                observedMethod = "parameters";
            }
        }
    }

    private static void sample(int allocated, int configuredCap, long bufferedUs) {
        // Integer division truncates, so 1999 microseconds count as 1 ms.
        long bufferedMs = bufferedUs / 1000L;
        calls++;
        lastDecisionAt = SystemClock.uptimeMillis();
        // Non-positive caps, such as the -1 passed by the stop recorders, leave the last known cap
        // in place.
        if (configuredCap > 0) {
            capBytes = configuredCap;
        }
        // A negative allocation, which the reserve and free-memory stops pass, leaves both
        // allocation values untouched.
        if (allocated >= 0) {
            lastAllocated = allocated;
            if (allocated > maxAllocated) {
                maxAllocated = allocated;
            }
        }
        lastBufferedMs = bufferedMs;
        // A negative minimum means unset, so the first sample always becomes the minimum, even 0
        // ms.
        if (minBufferedMs < 0L || bufferedMs < minBufferedMs) {
            minBufferedMs = bufferedMs;
        }
        if (bufferedMs > maxBufferedMs) {
            maxBufferedMs = bufferedMs;
        }
    }

    /**
     * Callers hold LOCK; only the latest stop is kept, and each call overwrites the previous one.
     */
    private static void stop(String reason, int allocated, long bufferedUs) {
        lastStopReason = reason;
        lastStopBufferedMs = bufferedUs / 1000L;
        lastStopAllocated = allocated;
        lastStopAt = SystemClock.uptimeMillis();
    }

    /**
     * Records a stop caused by the heap allocation cap.
     */
    public static void heapStop(int allocated, int configuredCap, long bufferedUs) {
        synchronized (LOCK) {
            sample(allocated, configuredCap, bufferedUs);
            stopByHeap++;
            stop("heapCap", allocated, bufferedUs);
        }
    }

    /**
     * Records a stop caused by the reserve.
     */
    public static void reserveStop(long bufferedUs) {
        synchronized (LOCK) {
            // -1 for both allocation and cap tells sample to leave those values alone.
            sample(-1, -1, bufferedUs);
            stopByReserve++;
            stop("reserve", -1, bufferedUs);
        }
    }

    /**
     * Records a stop caused by free memory reaching zero.
     */
    public static void freeZeroStop(long bufferedUs) {
        synchronized (LOCK) {
            sample(-1, -1, bufferedUs);
            stopByFreeZero++;
            stop("freeMemoryZero", -1, bufferedUs);
        }
    }

    /**
     * Records a load decision; shouldContinue is the value that was returned.
     */
    public static void decision(boolean shouldContinue, int allocated, int configuredCap, long bufferedUs) {
        synchronized (LOCK) {
            // Written on every call, so a direct decision after parametersDecision switches the
            // reported mode back to "legacy".
            observedMethod = "legacy";
            sample(allocated, configuredCap, bufferedUs);
            if (shouldContinue) {
                keepLoading++;
            } else {
                // Counts every refusal even when the lastStop fields are throttled; e.g. stops at
                // 5000 and 5800 ms record once, one at 6200 ms overwrites, and a different reason
                // in between lifts the throttle.
                stopDefault++;
                // Do not flood lastStop* with a "went idle" event every second.
                if (!"defaultLoadControl".equals(lastStopReason)
                        || SystemClock.uptimeMillis() - lastStopAt > 1000L) {
                    stop("defaultLoadControl", allocated, bufferedUs);
                }
            }
        }
    }

    /**
     * Snapshot the window and roll over to the next one.
     *
     * Clearing happens inside the same LOCK used by all mutations, so samples
     * recorded after the snapshot are simply the first stats of the next window.
     */
    public static String snapshot(Object appContext) {
        // Both stay -1 when appContext is not a Context or the service lookup throws.
        int memoryClassMb = -1;
        int largeMemoryClassMb = -1;
        try {
            Object service = null;
            if (appContext instanceof Context) {
                service = ((Context) appContext).getSystemService(Context.ACTIVITY_SERVICE);
            }
            if (service instanceof ActivityManager) {
                memoryClassMb = ((ActivityManager) service).getMemoryClass();
                largeMemoryClassMb = ((ActivityManager) service).getLargeMemoryClass();
            }
        } catch (Throwable ignored) {
        }

        // maxMemory is in bytes; the division truncates to whole MiB and runs outside the lock.
        long maxHeapMb = Runtime.getRuntime().maxMemory() / (1024L * 1024L);
        StringBuilder builder = new StringBuilder(448);

        synchronized (LOCK) {
            long now = SystemClock.uptimeMillis();
            builder.append('{')
                    .append("\"generation\":").append(generation)
                    .append(",\"controlAgeMs\":").append(controlCreatedAt < 0L ? -1L : now - controlCreatedAt)
                    .append(",\"sampleAgeMs\":").append(lastDecisionAt < 0L ? -1L : now - lastDecisionAt)
                    .append(",\"windowMs\":").append(now - windowStart)
                    .append(",\"memoryClassMB\":").append(memoryClassMb)
                    .append(",\"largeMemoryClassMB\":").append(largeMemoryClassMb)
                    .append(",\"maxHeapMB\":").append(maxHeapMb)
                    .append(",\"observedMethod\":\"").append(observedMethod).append('"')
                    .append(",\"configuredWrapperCapBytes\":").append(capBytes)
                    .append(",\"wrapperCapEnforced\":")
                    .append("parameters".equals(observedMethod) ? "false" : "null")
                    .append(",\"capBytes\":")
                    .append("parameters".equals(observedMethod) ? -1 : capBytes)
                    .append(",\"allocatedBytes\":").append(lastAllocated)
                    .append(",\"maxAllocatedBytes\":").append(maxAllocated)
                    .append(",\"loadPeriodBufferedMs\":").append(lastBufferedMs)
                    .append(",\"minLoadPeriodBufferedMs\":").append(minBufferedMs)
                    .append(",\"maxLoadPeriodBufferedMs\":").append(maxBufferedMs)
                    .append(",\"decisions\":").append(calls)
                    .append(",\"continue\":").append(keepLoading)
                    .append(",\"stopDefaultLoadControl\":").append(stopDefault)
                    .append(",\"stopHeapCap\":").append(stopByHeap)
                    .append(",\"stopReserve\":").append(stopByReserve)
                    .append(",\"stopFreeMemoryZero\":").append(stopByFreeZero)
                    .append(",\"lastStop\":");
            if (lastStopReason == null) {
                builder.append("null");
            } else {
                // Reason strings come only from internal literals, so they are appended without
                // JSON escaping.
                builder.append("{\"reason\":\"").append(lastStopReason).append('"')
                        .append(",\"loadPeriodBufferedMs\":").append(lastStopBufferedMs)
                        .append(",\"allocatedBytes\":").append(lastStopAllocated)
                        .append(",\"agoMs\":").append(now - lastStopAt)
                        .append('}');
            }
            builder.append('}');
            // Rollover zeroes the counters and seeds the extremes from the last values; e.g. with
            // 3000 ms last buffered, the next window starts with min and max at 3000 instead of
            // -1.
            resetWindowLocked(now);
            maxAllocated = lastAllocated;
            minBufferedMs = lastBufferedMs;
            maxBufferedMs = lastBufferedMs;
        }

        return builder.toString();
    }

    /** Passes a snapshot to the callback, or "{}" if taking it fails. */
    public static void report(Object appContext, Callback callback) {
        // Any failure in snapshot leaves this default, so the callback is still invoked once.
        String json = "{}";
        try {
            json = snapshot(appContext);
        } catch (Throwable ignored) {
        }
        callback.invoke(json);
    }
}
