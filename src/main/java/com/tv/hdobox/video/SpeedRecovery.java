/*
 * Two jobs share this class: remembering a per-URL playback engine choice in SharedPreferences,
 * and diagnosing whether a player view has stalled in its decoder. Preferences are keyed by the
 * SHA-256 hex of the URL and stored as "auto|millis" or "software|millis". They expire after 30
 * days and are capped at 200 entries. inspect reads the player view's private fields and decoder
 * counters by reflection. It keeps a per-view first-seen time so that "decoder-stalled" is
 * reported only after 6 seconds of input queued without any rendered frame.
 */
package com.tv.hdobox.video;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

public final class SpeedRecovery {
  /**
   * 30 days in milliseconds, which is 2,592,000,000. The leading 30L keeps the product in long,
   * because it exceeds Integer.MAX_VALUE.
   */
  private static final long TTL = 30L * 24L * 60L * 60L * 1000L;
  /**
   * Weak keys let an entry disappear once its view is garbage collected, so views never need
   * explicit cleanup to be freed.
   */
  private static final Map<Object, Evidence> evidence = new WeakHashMap<>();

  /** First moment a view was seen queuing input without rendering output, per URL. */
  private static final class Evidence {
    String url;
    long since;
    Evidence(String url, long since) {
      this.url = url;
      this.since = since;
    }
  }

  /**
   * getDeclaredField only sees fields declared on that exact class, so the loop climbs
   * superclasses to reach inherited private fields. If none match, it throws NoSuchFieldException.
   */
  private static Object field(Object object, String name) throws Exception {
    Class<?> type = object.getClass();
    while (type != null) {
      try {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(object);
      } catch (NoSuchFieldException ignored) {
        type = type.getSuperclass();
      }
    }
    throw new NoSuchFieldException(name);
  }

  /**
   * getMethod finds only public no-argument methods, including inherited ones. A missing name
   * throws, and callers treat that as a failure.
   */
  private static Object call(Object object, String name) throws Exception {
    Method method = object.getClass().getMethod(name);
    method.setAccessible(true);
    return method.invoke(object);
  }

  private static SharedPreferences prefs(Object view) {
    return ((View) view).getContext()
        .getApplicationContext()
        .getSharedPreferences("hdo_vlc_success_v62", Context.MODE_PRIVATE);
  }

  private static String key(String url) throws Exception {
    byte[] digest = MessageDigest.getInstance("SHA-256").digest(url.getBytes("UTF-8"));
    StringBuilder out = new StringBuilder();
    // Masking with 0xff keeps negative bytes from sign-extending, so every byte prints as exactly
    // two hex digits, giving 64 characters in all.
    for (byte b : digest) out.append(String.format(Locale.US, "%02x", b & 0xff));
    return out.toString();
  }

  /**
   * Returns "auto" or "software" only when the stored stamp's age falls within [0, TTL). Otherwise
   * it returns "". An entry that is expired, future-dated or carries an unknown engine is deleted.
   * A non-numeric stamp throws instead and is left in place.
   */
  public static String preferred(Object view, String url) {
    try {
      String k = key(url);
      String saved = prefs(view).getString(k, "");
      String[] parts = saved.split("\\|");
      // An age exactly equal to TTL fails the strict comparison and is dropped. An empty value
      // splits to one part and is skipped.
      if (parts.length == 2
          && System.currentTimeMillis() - Long.parseLong(parts[1]) >= 0
          && System.currentTimeMillis() - Long.parseLong(parts[1]) < TTL
          && ("auto".equals(parts[0]) || "software".equals(parts[0]))) return parts[0];
      if (!saved.isEmpty()) prefs(view).edit().remove(k).apply();
    } catch (Exception ignored) {
    }
    return "";
  }

  /**
   * Entries are sorted oldest-first by stamp before eviction. Example: with 205 stored entries,
   * removeCount is 6, leaving 199 before the new entry brings the total to 200.
   */
  public static void remember(Object view, String url, boolean software) {
    try {
      SharedPreferences p = prefs(view);
      SharedPreferences.Editor e = p.edit();
      Map<String, ?> all = p.getAll();
      List<Map.Entry<String, ?>> entries = new ArrayList<>(all.entrySet());
      Collections.sort(
          entries,
          new Comparator<Map.Entry<String, ?>>() {
            @Override
            public int compare(Map.Entry<String, ?> a, Map.Entry<String, ?> b) {
              return Long.compare(stamp(a.getValue()), stamp(b.getValue()));
            }
          });
      // Drop the oldest entries so the store stays below 200 links.
      int removeCount = Math.max(0, all.size() - 199);
      for (int i = 0; i < removeCount; i++) e.remove(entries.get(i).getKey());
      // Eviction and the new value go through one editor and a single apply. A URL already stored
      // is overwritten with a fresh stamp.
      e.putString(key(url), (software ? "software" : "auto") + "|" + System.currentTimeMillis()).apply();
      Log.i("HDO-Recovery", "Remembered successful VLC engine for this link");
    } catch (Exception ignored) {
      Log.w("HDO-Recovery", "Engine preference could not be saved");
    }
  }

  /**
   * Values without a parseable second part sort as 0, so malformed entries are evicted first.
   */
  private static long stamp(Object raw) {
    try {
      return Long.parseLong(String.valueOf(raw).split("\\|")[1]);
    } catch (Exception ignored) {
      return 0L;
    }
  }

  public static void forget(Object view, String url) {
    try {
      prefs(view).edit().remove(key(url)).apply();
    } catch (Exception ignored) {
    }
  }

  /**
   * The checks run in a fixed order. The URL must match, and pause resets evidence. A stored
   * preference returns "preferred" before any decoder check. Any reflection or cast failure
   * reports "loading".
   */
  public static String inspect(Object view, String expected) {
    try {
      Object source = field(view, "source");
      String url = String.valueOf(call(source, "getUri"));
      if (!url.equals(expected)) return "stale";
      if ((Boolean) field(view, "isPaused")) {
        evidence.remove(view);
        return "paused";
      }
      Object player = field(view, "player");
      if (player == null) return "loading";
      String preferred = preferred(view, url);
      if (!preferred.isEmpty()) return "preferred";
      Object format = call(player, "getVideoFormat");
      if (format == null) {
        evidence.remove(view);
        return "loading";
      }
      Object counters = call(player, "getVideoDecoderCounters");
      if (counters == null) return "loading";
      // The counters are refreshed before their fields are read, so the counts reflect the
      // decoder's current totals.
      call(counters, "ensureUpdated");
      long queued = ((Number) field(counters, "queuedInputBufferCount")).longValue();
      long rendered = ((Number) field(counters, "renderedOutputBufferCount")).longValue();
      int state = ((Number) call(player, "getPlaybackState")).intValue();
      long buffered = ((Number) call(player, "getBufferedPosition")).longValue();
      long position = ((Number) call(player, "getCurrentPosition")).longValue();
      long buffer = buffered - position;
      if (rendered > 0) {
        evidence.remove(view);
        return "ready";
      }
      // Input is being fed and buffered while nothing renders: a possible decoder stall.
      if (queued < 8 || (state != 2 && state != 3) || buffer < 2500) {
        evidence.remove(view);
        return "loading";
      }
      // nanoTime is monotonic, so wall-clock changes cannot shorten or lengthen the 6-second
      // window.
      long now = System.nanoTime() / 1000000L;
      Evidence previous = evidence.get(view);
      // The first sighting, or a new URL on the same view, starts the timer. Example: recorded at
      // 10000 ms, a call at 15999 returns "loading" and one at 16000 returns "decoder-stalled".
      // The evidence is kept, so later calls keep reporting the stall.
      if (previous == null || !url.equals(previous.url)) evidence.put(view, new Evidence(url, now));
      else if (now - previous.since >= 6000L) return "decoder-stalled";
      return "loading";
    } catch (Exception ignored) {
      return "loading";
    }
  }

  /**
   * Resets stall tracking for a view so the next inspect starts a fresh 6-second window.
   */
  public static void clear(Object view) {
    evidence.remove(view);
  }
}
