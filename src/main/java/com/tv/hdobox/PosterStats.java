/*
 * Keeps a fixed-size ring of the most recent non-negative samples plus a lifetime count, and
 * reports nearest-rank percentiles of that window as JSON. add, sorted and clear synchronize on
 * the instance, and json reads through sorted.
 */
package com.tv.hdobox;

import java.util.Arrays;

public final class PosterStats {
    final long[] values;
    int next;
    int used;
    public long count;

    public PosterStats(int size) { values = new long[size]; }

    public synchronized void add(long value) {
        values[next] = Math.max(0L, value);
        // The size must be at least 1. Once the ring is full, the oldest slot is overwritten, but
        // count keeps growing.
        next = (next + 1) % values.length;
        if (used < values.length) used++;
        count++;
    }

    public synchronized long[] sorted() {
        long[] sample = Arrays.copyOf(values, used);
        Arrays.sort(sample);
        return sample;
    }

    public synchronized void clear() { next = 0; used = 0; count = 0; }

    public String json() {
        long[] sample = sorted();
        if (sample.length == 0) return "{\"n\":0}";
        return "{\"n\":" + sample.length + ",\"p50\":" + at(sample, .5) + ",\"p95\":" + at(sample, .95) + ",\"max\":" + sample[sample.length - 1] + "}";
    }

    /**
     * With 10 samples, p50 picks index 5 and p95 picks floor(9.5) = 9, the maximum.
     */
    static long at(long[] sample, double p) { return sample[Math.min(sample.length - 1, (int) Math.floor(p * sample.length))]; }
}
