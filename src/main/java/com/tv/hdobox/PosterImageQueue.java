/*
 * Each Job is shared by every target that asks for the same URL and size, and each target waits on
 * at most one job at a time. Callers call want and release as targets change, poll next to start
 * jobs up to limit at once, and call finish with the outcome. finish returns the targets to notify
 * and records host cooldowns and URL backoff. nextWake tells when a held-back job may become
 * eligible. Every method that touches shared state is synchronized on the queue.
 */
package com.tv.hdobox;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Scheduler for poster image loads. Requests are shared by key, admitted by
 * priority then FIFO, and held back by per-host cooldowns and per-URL backoff.
 */
public final class PosterImageQueue {
    /**
     * Delay after the 1st, 2nd and 3rd-or-later consecutive failure of a URL.
     */
    public static final long[] BACKOFF = {5_000L, 30_000L, 120_000L};
    /**
     * Priorities are clamped to 0..3, with lower being more urgent; BANDS itself means a job has
     * no waiters.
     */
    public static final int BANDS = 4;

    public static final class Job {
        public final String key, url, host;
        public final int width, height;
        /**
         * Maps each target to its clamped priority; the job's priority is the lowest of these.
         */
        final LinkedHashMap<Object, Integer> waiters = new LinkedHashMap<>();
        public long queuedAt, startedAt;
        /**
         * Set once at creation, so a job that gains waiters later keeps its FIFO place.
         */
        long seq;
        public boolean running, done;

        Job(String key, String url, int width, int height) {
            this.key = key;
            this.url = url;
            this.width = width;
            this.height = height;
            this.host = host(url);
        }

        public int priority() {
            int best = BANDS;
            for (Integer p : waiters.values()) best = Math.min(best, p);
            return best;
        }

        public int waiting() { return waiters.size(); }
    }

    public final int limit;
    final Map<String, Job> jobs = new HashMap<>();
    final Map<Object, Job> byTarget = new HashMap<>();
    /**
     * Host to the time before which no job for that host may start; set only by a 429 response.
     */
    final Map<String, Long> cooldown = new HashMap<>();
    /**
     * URL to {attempt count, retry time}. Updating an existing key keeps its insertion place, so
     * eviction drops the URL that first failed earliest.
     */
    final Map<String, long[]> failures = new LinkedHashMap<>();
    long serial;
    int running;
    public int dropped, superseded;

    public PosterImageQueue(int limit) { this.limit = limit; }

    public static String key(String url, int width, int height) {
        return url + "|" + width + "x" + height;
    }

    public static String host(String url) {
        int scheme = url.indexOf("://");
        if (scheme < 0) return "";
        int start = scheme + 3, end = start;
        while (end < url.length() && "/?#".indexOf(url.charAt(end)) < 0) end++;
        return url.substring(start, end).toLowerCase(Locale.ROOT);
    }

    public synchronized Job want(Object target, String url, int width, int height, int priority, long now) {
        String jobKey = key(url, width, height);
        // A target that switches URL or size is released from its old job first; asking again with
        // the same key only updates its priority.
        Job old = byTarget.get(target);
        if (old != null && !old.key.equals(jobKey)) {
            release(target);
            superseded++;
        }
        Job job = jobs.get(jobKey);
        if (job == null) {
            job = new Job(jobKey, url, width, height);
            job.queuedAt = now;
            job.seq = ++serial;
            jobs.put(jobKey, job);
        }
        // Example: priority -2 is stored as 0, and 9 as 3.
        job.waiters.put(target, Math.max(0, Math.min(BANDS - 1, priority)));
        byTarget.put(target, job);
        return job;
    }

    public synchronized void release(Object target) {
        Job job = byTarget.remove(target);
        if (job == null) return;
        job.waiters.remove(target);
        // A running job stays in jobs even with no waiters, so finish still handles it.
        if (job.waiters.isEmpty() && !job.running) {
            jobs.remove(job.key);
            dropped++;
        }
    }

    public synchronized boolean backingOff(String url, long now) {
        long[] failure = failures.get(url);
        return failure != null && now < failure[1];
    }

    public synchronized long retryAt(String url) {
        long[] failure = failures.get(url);
        return failure == null ? 0 : failure[1];
    }

    /** Non-blocking admission decision. Priority wins; FIFO breaks ties. */
    public synchronized Job next(long now) {
        if (running >= limit) return null;
        Job best = null;
        for (Job j : jobs.values()) {
            if (j.running || j.done || j.waiters.isEmpty()) continue;
            Long coolingUntil = cooldown.get(j.host);
            if (coolingUntil != null && now < coolingUntil) continue;
            if (backingOff(j.url, now)) continue;
            // Example: jobs (priority 1, seq 7) and (priority 1, seq 3) lose to (priority 0, seq
            // 9); between the first two, seq 3 wins.
            if (best == null || j.priority() < best.priority()
                || (j.priority() == best.priority() && j.seq < best.seq)) best = j;
        }
        if (best == null) return null;
        best.running = true;
        best.startedAt = now;
        running++;
        return best;
    }

    /**
     * Returns the earliest time after now at which a waiting job's cooldown or backoff ends, or 0
     * when no such timer exists.
     */
    public synchronized long nextWake(long now) {
        long next = 0;
        for (Job j : jobs.values()) {
            if (j.running || j.waiters.isEmpty()) continue;
            long candidate = 0;
            Long coolingUntil = cooldown.get(j.host);
            if (coolingUntil != null && coolingUntil > now) candidate = coolingUntil;
            long[] failure = failures.get(j.url);
            if (failure != null && failure[1] > now) candidate = Math.max(candidate, failure[1]);
            if (candidate > 0 && (next == 0 || candidate < next)) next = candidate;
        }
        return next;
    }

    public synchronized List<Object> finish(Job job, boolean ok, int status, long retryAfter, long now) {
        job.running = false;
        job.done = true;
        running = Math.max(0, running - 1);
        jobs.remove(job.key);
        List<Object> targets = new ArrayList<>(job.waiters.keySet());
        // A target that has already moved to another job keeps that mapping.
        for (Object target : targets) if (byTarget.get(target) == job) byTarget.remove(target);
        if (status == 429) {
            // Example: retryAfter 200 holds the host for 1000 ms, and retryAfter 0 holds it for
            // 60,000 ms.
            long hold = retryAfter > 0 ? Math.max(1000, retryAfter) : 60_000;
            cooldown.put(job.host, now + hold);
        }
        if (ok) {
            failures.remove(job.url);
        } else {
            long[] old = failures.get(job.url);
            int attempt = old == null ? 0 : (int) old[0];
            // Example: with no record, attempt is 0 and the entry becomes {1, now + 5000}; the
            // third failure and later ones wait 120,000 ms.
            long[] next = {attempt + 1, now + BACKOFF[Math.min(attempt, BACKOFF.length - 1)]};
            failures.put(job.url, next);
            // Caps the failure history at 512 URLs by removing the first-inserted entry.
            if (failures.size() > 512) {
                Iterator<String> oldest = failures.keySet().iterator();
                oldest.next();
                oldest.remove();
            }
        }
        return targets;
    }

    public synchronized int queued() {
        int count = 0;
        // Counts waiting jobs that are not running, including those still held back by a cooldown
        // or backoff.
        for (Job j : jobs.values()) if (!j.running && !j.waiters.isEmpty()) count++;
        return count;
    }

    public synchronized int running() { return running; }
}
