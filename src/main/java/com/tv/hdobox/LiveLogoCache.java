/*
 * Keeps channel logos in a memory cache capped at 8 MiB of bitmap bytes. get answers from the
 * cache or starts one background download per url on a two-thread pool, and returns null
 * meanwhile. The loaded bitmap is stored, then ready is posted to the main thread. A failed url is
 * remembered and not fetched again. close stops the loaders and empties the cache.
 */
package com.tv.hdobox;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Channel logos: a memory cache filled by two background loaders; ready runs on the main thread. */
final class LiveLogoCache {
    /**
     * sizeOf counts bitmap bytes, so the 8 MiB cap holds, for example, about 104 logos of 200x100
     * ARGB_8888 at 80,000 bytes each.
     */
    final LruCache<String, Bitmap> memory = new LruCache<String, Bitmap>(8 * 1024 * 1024) {
        @Override protected int sizeOf(String url, Bitmap logo) { return logo.getByteCount(); }
    };
    /**
     * Both sets are guarded by synchronized (this), since the caller's thread and the loader
     * threads change them.
     */
    final Set<String> loading = new HashSet<>(), failed = new HashSet<>();
    final Handler main = new Handler(Looper.getMainLooper());
    final ExecutorService loaders = Executors.newFixedThreadPool(2, task -> {
        Thread thread = new Thread(task, "live-logos");
        thread.setDaemon(true);
        return thread;
    });
    volatile boolean closed;

    LiveLogoCache(Context context) {}

    /** The cached logo, or null while it loads (ready runs once it arrives) or when it cannot be had. */
    Bitmap get(String url, Runnable ready) {
        if (closed || url == null || url.isEmpty()) return null;
        Bitmap logo = memory.get(url);
        if (logo != null) return logo;
        synchronized (this) {
            // add returns false while a load for this url is running, which keeps it to one load
            // at a time.
            if (failed.contains(url) || !loading.add(url)) return null;
        }
        loaders.execute(() -> {
            Bitmap loaded = load(url);
            synchronized (this) {
                loading.remove(url);
                if (loaded == null) failed.add(url);
            }
            // closed is checked again after the slow load, so a bitmap that arrives after close is
            // not cached.
            if (loaded == null || closed) return;
            memory.put(url, loaded);
            main.post(() -> { if (!closed) ready.run(); });
        });
        return null;
    }

    static Bitmap load(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(8000);
            connection.setRequestProperty("User-Agent", PosterImages.UA);
            // Any status other than 200 returns null, which puts the url into failed.
            if (connection.getResponseCode() != 200) return null;
            try (InputStream in = connection.getInputStream()) { return BitmapFactory.decodeStream(in); }
        } catch (Exception e) {
            return null;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    void close() {
        closed = true;
        loaders.shutdownNow();
        memory.evictAll();
    }
}
