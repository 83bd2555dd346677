/*
 * Loads poster bitmaps for callers from an in-memory LRU cache, from hashed files in the app cache
 * directory, from `asset:/` paths or over HTTP, at a requested width and height. `request` answers
 * memory hits at once; misses are handed to `PosterImageQueue`, and four daemon threads created by
 * the first `get` wait on that queue's monitor, take jobs and call `run`. `run` reads or downloads
 * the file, decodes it with at most two decodes in flight, caches the result and posts `onImage`
 * or `onFailed` to the main thread for every target the queue returns. Disk state is set up once
 * by `prepareDisk` and kept within count and byte limits by `prune`, while counters and timing
 * samples are exposed through `json`.
 */
package com.tv.hdobox;

import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.LruCache;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Bounded poster image pipeline backed by a memory cache, a disk cache and background workers.
 */
public final class PosterImages {
    /**
     * Callbacks are invoked on the main looper via `main.post`; `retryAt` is the queue's `retryAt`
     * value in uptime milliseconds, or 0 on success.
     */
    public interface Target {
        void onFailed(String url, long retryAt);
        void onImage(String url, Bitmap image);
    }

    static final int WORKERS = 4;
    /**
     * Caps a single download or asset read at 4 MiB; exceeding it aborts that load.
     */
    static final int MAX_BYTES = 4 * 1024 * 1024;
    /**
     * Disk budget enforced by `prune`, together with the 600-file limit below.
     */
    static final long MAX_DISK = 64L * 1024 * 1024;
    static final int MAX_FILES = 600;
    static final String UA = "HDOBox/2.4", ACCEPT = "image/jpeg,image/png,image/webp,image/*;q=0.8";
    static PosterImages instance;

    public static synchronized PosterImages get(Context c) {
        // Callbacks are registered on the application context when one is available, otherwise on
        // the given context.
        if (instance == null) instance = new PosterImages(c.getApplicationContext() != null ? c.getApplicationContext() : c);
        return instance;
    }

    final PosterImageQueue queue = new PosterImageQueue(WORKERS);
    final File dir;
    final int memoryMax;
    final LruCache<String, Bitmap> memory;
    final AssetManager assets;
    final Handler main = new Handler(Looper.getMainLooper());
    final Semaphore decoders = new Semaphore(2);
    /**
     * `queueMs`, `networkMs` and `decodeMs` receive millisecond samples from `run` and the decode
     * methods; all four are reported by `json`.
     */
    public final PosterStats queueMs = new PosterStats(512), networkMs = new PosterStats(512), decodeMs = new PosterStats(512), bindToDrawMs = new PosterStats(512);

    public volatile int memoryHits, diskLoads, networkLoads, assetLoads, failed, decodeFailed, stale, trims, cooled;
    /**
     * `diskPrepared` is only read and written while holding `diskInit`, so concurrent workers run
     * the setup exactly once.
     */
    final AtomicInteger writes = new AtomicInteger(); boolean diskPrepared; final Object diskInit = new Object();

    PosterImages(Context c) {
        dir = new File(c.getCacheDir(), "twisted_posters_v1");
        AssetManager manager = null;
        try { manager = c.getAssets(); } catch (Throwable ignored) {}
        assets = manager;
        dir.mkdirs();
        // An eighth of the heap, capped at 32 MiB: with a 192 MiB heap this is 24 MiB, and with
        // 512 MiB it is 32 MiB.
        memoryMax = (int) Math.min(32L * 1024 * 1024, Runtime.getRuntime().maxMemory() / 8L);
        memory = new LruCache<String, Bitmap>(memoryMax) {
            // Sizes entries in bytes so the LRU limit matches `memoryMax`, which is a byte count.
            @Override protected int sizeOf(String key, Bitmap value) { return value.getAllocationByteCount(); }
        };
        try {
            c.registerComponentCallbacks(new ComponentCallbacks2() {
                public void onConfigurationChanged(Configuration newConfig) {}
                public void onLowMemory() { trim(ComponentCallbacks2.TRIM_MEMORY_COMPLETE); }
                public void onTrimMemory(int level) { PosterImages.this.trim(level); }
            });
        } catch (Throwable ignored) {}
        // The workers are daemons and block in `work` until jobs arrive.
        for (int i = 0; i < WORKERS; i++) {
            Thread t = new Thread(this::work, "TwistedPosters-" + i);
            t.setDaemon(true);
            t.start();
        }
    }

    void trim(int level) {
        // Critical and higher levels, including background and complete, shrink the cache to a
        // quarter (8 MiB of a 32 MiB cache); running-low halves it; lower levels such as
        // running-moderate return without counting a trim.
        if (level >= ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL || level == ComponentCallbacks2.TRIM_MEMORY_COMPLETE) memory.trimToSize(memoryMax / 4);
        else if (level >= ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW) memory.trimToSize(memoryMax / 2);
        else return;
        trims++;
    }

    public Bitmap cached(String url, int width, int height) { return memory.get(PosterImageQueue.key(url, width, height)); }

    public Bitmap request(Target target, String url, int width, int height, int priority) {
        Bitmap image = cached(url, width, height);
        // A memory hit releases the target from the queue, since it already holds its image, and
        // needs no worker.
        if (image != null) { queue.release(target); memoryHits++; return image; }
        queue.want(target, url, width, height, priority, SystemClock.uptimeMillis());
        // Wakes idle workers blocked in `queue.wait` so they see the new want.
        synchronized (queue) { queue.notifyAll(); }
        return null;
    }

    public void release(Target target) { queue.release(target); }
    public boolean backingOff(String url) { return queue.backingOff(url, SystemClock.uptimeMillis()); }

    void prepareDisk() {
        synchronized (diskInit) {
            if (diskPrepared) return;
            try {
                dir.mkdirs();
                File[] files = dir.listFiles();
                // Leftover `.part` files are unfinished downloads from an earlier run; `download`
                // always writes to a `.part` first.
                if (files != null) for (File file : files) if (file.getName().endsWith(".part")) file.delete();
                prune();
            } catch (Exception ignored) { }
            diskPrepared = true;
        }
    }

    void work() {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
        prepareDisk();
        while (true) {
            PosterImageQueue.Job job;
            synchronized (queue) {
                while ((job = queue.next(SystemClock.uptimeMillis())) == null) {
                    long now = SystemClock.uptimeMillis(), next = queue.nextWake(now);
                    // A positive `nextWake` means a job becomes runnable later, so the wait is
                    // bounded, at least 10 ms; otherwise the wait is indefinite until `notifyAll`.
                    // Interruption ends this worker thread.
                    try { queue.wait(next > 0 ? Math.max(10, next - now) : 0); } catch (InterruptedException e) { return; }
                }
            }
            run(job);
            // Wakes the other workers to call `next()` again against the state that `finish` left.
            synchronized (queue) { queue.notifyAll(); }
        }
    }

    void run(PosterImageQueue.Job job) {
        long started = SystemClock.uptimeMillis();
        queueMs.add(started - job.queuedAt);
        // Looks up memory again because another job may have cached the same key after this one
        // was queued.
        Bitmap image = memory.get(job.key); long retryAfter = 0; int status = 0;
        try {
            if (image == null && job.url.startsWith("asset:/")) {
                image = decodeAsset(job.url.substring("asset:/".length()), job.width, job.height);
                if (image != null) assetLoads++;
                else decodeFailed++;
            } else if (image == null) {
                File file = file(job.url);
                // A missing file reports length 0, so both "not cached" and "empty" take the
                // download path.
                if (file.length() <= 0) {
                    long net = SystemClock.uptimeMillis();
                    int[] info = download(job.url, file);
                    status = info[0]; retryAfter = info[1];
                    if (status == 429) cooled++;
                    if (file.length() > 0) {
                        networkMs.add(SystemClock.uptimeMillis() - net);
                        image = decode(file, job.width, job.height);
                        if (image != null) networkLoads++;
                        else { file.delete(); decodeFailed++; }
                    }
                } else {
                    image = decode(file, job.width, job.height);
                    if (image != null) { diskLoads++; file.setLastModified(System.currentTimeMillis()); }
                    else { file.delete(); decodeFailed++; }
                }
            }
        } catch (Throwable e) {
            // On out-of-memory the cache is halved before this job is reported as failed.
            if (e instanceof OutOfMemoryError) trim(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
            image = null;
        }
        boolean ok = image != null;
        if (ok) memory.put(job.key, image); else failed++;
        // `finish` returns the targets waiting on this job; only they are notified, on the main
        // thread.
        @SuppressWarnings("unchecked") List<Target> targets = (List<Target>) (List<?>) queue.finish(job, ok, status, retryAfter, SystemClock.uptimeMillis());
        long until = ok ? 0 : queue.retryAt(job.url);
        Bitmap delivered = image;
        if (!targets.isEmpty()) main.post(() -> {
            for (Target t : targets) { if (ok) t.onImage(job.url, delivered); else t.onFailed(job.url, until); }
        });
    }

    /**
     * URLs whose host part is empty all map to the single name `invalid`.
     */
    File file(String url) { return new File(dir, PosterImageQueue.host(url).length() > 0 ? name(url) : "invalid"); }

    static String name(String s) {
        long a = 1125899906842597L, b = 0xcbf29ce484222325L;
        // Two independent 64-bit rolling hashes, one multiplying by 31 and one xor-then-multiply,
        // are joined with the string length to keep file names collision-resistant.
        for (int i = 0; i < s.length(); i++) { char c = s.charAt(i); a = a * 31 + c; b = (b ^ c) * 1099511628211L; }
        return Long.toHexString(a) + Long.toHexString(b) + "-" + s.length() + ".img";
    }

    int[] download(String address, File output) throws IOException {
        prepareDisk();
        String lower = address.toLowerCase(Locale.ROOT);
        // Non-HTTP schemes write nothing, so `run` sees an empty file and reports a failure with
        // status 0.
        if (!lower.startsWith("https://") && !lower.startsWith("http://")) return new int[]{0,0};
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        File parent = output.getParentFile();
        if (!parent.isDirectory() && !parent.mkdirs()) throw new IOException("poster cache unavailable");
        // Downloads land in a `.part` file and are renamed only when complete, so a reader never
        // decodes a partial image.
        File temporary = File.createTempFile(output.getName() + ".", ".part", parent);
        try {
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setInstanceFollowRedirects(true);
            connection.setRequestProperty("User-Agent", UA);
            connection.setRequestProperty("Accept", ACCEPT);
            int status = connection.getResponseCode();
            // Returns the status and the delay parsed from Retry-After, for example 120 seconds
            // giving 120000 ms.
            if (status == 429) return new int[]{status, (int) retryAfter(connection.getHeaderField("Retry-After"))};
            if (status < 200 || status >= 300) return new int[]{status, 0};
            String type = connection.getContentType();
            // A missing Content-Type is accepted; only an explicit non-image type is rejected.
            if (type != null && !type.toLowerCase(Locale.ROOT).startsWith("image/")) return new int[]{status, 0};
            long total = 0;
            try (InputStream input = connection.getInputStream(); OutputStream out = new FileOutputStream(temporary)) {
                byte[] buffer = new byte[16384]; int count;
                while ((count = input.read(buffer)) > 0) {
                    total += count;
                    if (total > MAX_BYTES) throw new IOException("too large");
                    out.write(buffer, 0, count);
                }
            }
            if (total <= 0) return new int[]{status,0};
            if (!temporary.renameTo(output)) {
                // If the rename fails because a concurrent download already committed a non-empty
                // file, that file is kept as the result.
                if (output.isFile() && output.length() > 0) return new int[]{status,0};
                throw new IOException("poster cache commit failed");
            }
            // Every 16th successful commit triggers a prune.
            if (writes.incrementAndGet() % 16 == 0) prune();
            return new int[]{status,0};
        } finally {
            // After a successful rename the temporary path no longer exists, so this delete only
            // clears aborted or rejected downloads.
            temporary.delete();
            connection.disconnect();
        }
    }

    static long retryAfter(String value) {
        // Only the delta-seconds form is parsed; an HTTP-date, a non-positive value or garbage
        // yields 0.
        if (value == null) return 0;
        try { long seconds = Long.parseLong(value.trim()); return seconds > 0 ? seconds * 1000L : 0; }
        catch (NumberFormatException e) { return 0; }
    }

    Bitmap decodeAsset(String name, int width, int height) throws IOException {
        // Rejects empty names and any path containing `..`, so lookups stay within the asset tree.
        if (assets == null || name.isEmpty() || name.contains("..")) return null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream input = assets.open(name)) {
            byte[] buffer = new byte[16384]; int count;
            while ((count = input.read(buffer)) > 0) {
                if (out.size() + count > MAX_BYTES) return null;
                out.write(buffer, 0, count);
            }
        }
        byte[] data = out.toByteArray();
        // Whether by `tryAcquire` or the blocking `acquire`, it waits for one of the two decode
        // permits; interruption makes the load fail with null.
        if (!decoders.tryAcquire()) { try { decoders.acquire(); } catch (InterruptedException e) { return null; } }
        long decodeStart = SystemClock.uptimeMillis();
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options(); bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null;
            int sample = 1;
            while (bounds.outWidth / (sample * 2) >= Math.max(1, width) && bounds.outHeight / (sample * 2) >= Math.max(1, height)) sample *= 2;
            // Unlike `decode`, asset results are not rescaled after sampling.
            BitmapFactory.Options options = new BitmapFactory.Options(); options.inSampleSize = sample; options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            Bitmap image = BitmapFactory.decodeByteArray(data, 0, data.length, options);
            if (image != null) {
                decodeMs.add(SystemClock.uptimeMillis() - decodeStart);
                return image;
            }
            return null;
        } finally { decoders.release(); }
    }

    Bitmap decode(File file, int width, int height) {
        if (!decoders.tryAcquire()) { try { decoders.acquire(); } catch (InterruptedException ignored) { return null; } }
        long decodeStart = SystemClock.uptimeMillis();
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options(); bounds.inJustDecodeBounds = true; BitmapFactory.decodeFile(file.getPath(), bounds);
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null;
            int sample = 1; while (bounds.outWidth / (sample * 2) >= Math.max(1, width) && bounds.outHeight / (sample * 2) >= Math.max(1, height)) sample *= 2;
            BitmapFactory.Options options = new BitmapFactory.Options(); options.inSampleSize = sample; options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            Bitmap image = BitmapFactory.decodeFile(file.getPath(), options); if (image == null) return null;
            // Chooses the larger ratio so the result still covers both requested sides: 500x750
            // for 300x450 gives max(0.6, 0.6) = 0.6, scaled to 300x450.
            float scale = Math.max((float) width / image.getWidth(), (float) height / image.getHeight());
            // Only shrinks when more than 10% too large; near-size and smaller images are kept as
            // decoded, never enlarged.
            if (scale < .9f) { Bitmap scaled = Bitmap.createScaledBitmap(image, Math.max(1, Math.round(image.getWidth() * scale)), Math.max(1, Math.round(image.getHeight() * scale)), true); if (scaled != image) image.recycle(); image = scaled; }
            decodeMs.add(SystemClock.uptimeMillis() - decodeStart);
            return image;
        } finally { decoders.release(); }
    }

    void prune() {
        File[] files = dir.listFiles(); if (files == null) return; long total = 0; for (File f : files) total += f.length();
        if (files.length <= MAX_FILES && total <= MAX_DISK) return;
        // Oldest modification time goes first; disk hits in `run` refresh this time, so the least
        // recently used files are removed first.
        Arrays.sort(files, (a, b) -> Long.compare(a.lastModified(), b.lastModified()));
        int count = files.length;
        // `.part` files are skipped but still counted in the totals, and a failed delete leaves
        // the totals unchanged.
        for (File f : files) { if (count <= MAX_FILES && total <= MAX_DISK) break; if (f.getName().endsWith(".part")) continue; long length = f.length(); if (f.delete()) { count--; total -= length; } }
    }

    public String json() {
        // Built by string concatenation; `memoryKB` is the current LRU size in bytes divided by
        // 1024.
        return "{\"memoryHits\":" + memoryHits + ",\"assets\":" + assetLoads + ",\"disk\":" + diskLoads + ",\"network\":" + networkLoads + ",\"failed\":" + failed +
                ",\"decodeFailed\":" + decodeFailed + ",\"staleIgnored\":" + stale + ",\"trims\":" + trims + ",\"hostCooldowns\":" + cooled + ",\"dropped\":" + queue.dropped + ",\"queued\":" + queue.queued() + ",\"running\":" + queue.running() + ",\"memoryKB\":" + memory.size() / 1024 +
                ",\"queueMs\":" + queueMs.json() + ",\"networkMs\":" + networkMs.json() + ",\"decodeMs\":" + decodeMs.json() +
                ",\"deliverToDrawMs\":" + bindToDrawMs.json() + "}";
    }
}
