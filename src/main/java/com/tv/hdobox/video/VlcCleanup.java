package com.tv.hdobox.video;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.tv.hdobox.LiveSeekTrace;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Holds VLC and EXO starts back until pending VLC releases have finished.
 *
 * <p>Releases run one after another on a single cleanup worker. Hosts with
 * their own cleanup work call {@link #submit} directly.</p>
 */
public final class VlcCleanup {

  static final String TAG = "HDO-Recovery";
  /** The upper limit for one start wait; the start must never wedge. */
  static final long WAIT_MS = 3000;

  /**
   * Count of submitted releases not yet finished. It rises before the task is queued, so idle() is
   * already false when submit() returns.
   */
  private static final AtomicInteger pending = new AtomicInteger();
  /**
   * One thread runs releases strictly in submission order. The daemon flag keeps it from holding
   * the VM open.
   */
  private static final ExecutorService worker = Executors.newSingleThreadExecutor(
      new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
          Thread t = new Thread(r, "TWISTED-VLC-cleanup");
          t.setDaemon(true);
          return t;
        }
      });

  private static final Object lock = new Object();
  // Every waiter is resolved exactly once, either by settled() when the last
  // release completes or by its own posted timeout.
  private static final ArrayList<Waiter> waiters = new ArrayList<Waiter>();
  // view -> token of its latest deferred EXO resume; only that one is run.
  private static final Map<Object, Object> exoResume = new WeakHashMap<Object, Object>();
  // EXO start runnables that already waited once; their run is not held again.
  private static final Map<Runnable, Boolean> exoReleased =
      new WeakHashMap<Runnable, Boolean>();

  /** True while fewer than two releases are pending. */
  public static boolean canStart() {
    // True with none or one release pending; a second overlapping release makes it false.
    return pending.get() < 2;
  }

  /** No release is pending. */
  public static boolean idle() {
    return pending.get() == 0;
  }

  /**
   * Runs a VLC cleanup on the cleanup worker; waiting starts are released once
   * no cleanup is pending. On every error the starts proceed too.
   */
  public static void submit(final Runnable cleanup) {
    // Counted before execute(), so the decrement in the worker can never come first and push the
    // count below zero.
    pending.incrementAndGet();
    final long start = SystemClock.uptimeMillis();
    worker.execute(new Runnable() {
      @Override
      public void run() {
        try {
          cleanup.run();
        } catch (Throwable e) {
          System.err.println("TWISTED VLC cleanup failed: " + e.getClass().getSimpleName());
        } finally {
          int left = pending.decrementAndGet();
          log("[VLC release] done in " + (SystemClock.uptimeMillis() - start)
              + " ms; " + left + " still releasing");
          // Only the release that brings the count to zero delivers. With two pending, the first
          // to finish leaves 1 and the waiters keep waiting.
          if (left == 0) {
            settled();
          }
        }
      }
    });
  }

  /** Run {@code then} once the pending releases have finished, or after
   * {@link #WAIT_MS} at the latest. */
  static void afterRelease(Handler handler, String what, Runnable then) {
    Waiter w = new Waiter(handler, what, then);
    synchronized (lock) {
      waiters.add(w);
    }
    // Whichever runs first, this timeout or a delivery from settled(), wins; the other returns on
    // done.
    handler.postDelayed(w.timeout, WAIT_MS);
    // The last release may have finished before the waiter was registered;
    // deliver right here instead.
    if (idle()) {
      settled();
    }
  }

  /** VLC start, deferred until the pending releases have finished. */
  public static void startAfterRelease(Handler handler, final VlcVideoWatch.Host host) {
    log("[VLC release] VLC start waits; " + pending.get() + " releasing");
    afterRelease(handler, "VLC start", new Runnable() {
      @Override
      public void run() {
        host.hostStart();
      }
    });
  }

  /** EXO start. Defers the view's pending start runnable until the releases
   * have finished. True: the start was held. A runnable released this way
   * runs through on its next call. */
  public static boolean holdExoStart(Object view, Runnable self) {
    synchronized (lock) {
      // The waiter below marks the runnable before running it, so its own re-entry passes through
      // here. The mark is removed, so a later call can be held afresh.
      if (exoReleased.remove(self) != null) return false;
    }
    if (idle()) return false;
    try {
      // When either field cannot be read, field() throws, the catch returns false and the start is
      // not held.
      Handler h = (Handler) field(view, "mainHandler");
      if (h == null) return false;
      // Only the view's currently queued start is held; any other runnable proceeds at once.
      if (field(view, "mainRunnable") != self) return false;
      log("[VLC release] EXO start waits; " + pending.get() + " releasing");
      afterRelease(h, "EXO start", new Runnable() {
        @Override
        public void run() {
          try {
            // The view may have queued another start meanwhile.
            if (field(view, "mainRunnable") != self) {
              log("[VLC release] EXO start was replaced meanwhile; not run");
              return;
            }
          } catch (Throwable ignored) {
            return;
          }
          synchronized (lock) {
            // Marked before running, so the holdExoStart() call made by self.run() returns false
            // instead of holding it again.
            exoReleased.put(self, Boolean.TRUE);
          }
          self.run();
        }
      });
      return true;
    } catch (Throwable ignored) {
      return false;
    }
  }

  /** Defers resuming the EXO player until the releases have finished; only
   * the latest resume per view runs. */
  public static void resumeExoAfterRelease(Object view, Object player,
      long position, boolean paused) {
    // A fresh token per call: an earlier resume still waiting for the same view finds a different
    // token and does not run.
    final Object token = new Object();
    synchronized (lock) {
      exoResume.put(view, token);
    }
    log("[VLC release] EXO resume waits; " + pending.get() + " releasing");
    afterRelease(new Handler(Looper.getMainLooper()), "EXO resume", new Runnable() {
      @Override
      public void run() {
        synchronized (lock) {
          if (exoResume.get(view) != token) {
            log("[VLC release] EXO resume was replaced meanwhile; not run");
            return;
          }
          // Removed once started, so cancelExo() no longer finds it.
          exoResume.remove(view);
        }
        try {
          // Skipped when VLC became active for the view or the view got another player since the
          // resume was requested.
          if (vlcActive(view) || field(view, "player") != player) {
            log("[VLC release] EXO resume skipped: the player changed meanwhile");
            return;
          }
          // The player is prepared and seeked before play-when-ready is set, so playback resumes
          // at the saved position.
          accessibleMethod(player, "prepare").invoke(player);
          accessibleMethod(player, "seekTo", long.class).invoke(player, position);
          LiveSeekTrace.resume(position);
          accessibleMethod(player, "setPlayWhenReady", boolean.class).invoke(player, !paused);
        } catch (Throwable t) {
          log("[VLC release] EXO resume failed: " + t.getClass().getSimpleName());
        }
      }
    });
  }

  /** Drop the deferred EXO resume: VLC is needed after all. */
  public static void cancelExo(Object view) {
    synchronized (lock) {
      if (exoResume.remove(view) != null) {
        log("[VLC release] pending EXO resume dropped: VLC starts instead");
      }
    }
  }

  private static void settled() {
    ArrayList<Waiter> batch;
    synchronized (lock) {
      // Copied and cleared under the lock, then posted outside it. If settled() runs on two
      // threads at once, each waiter still lands in only one batch.
      batch = new ArrayList<Waiter>(waiters);
      waiters.clear();
    }
    for (final Waiter w : batch) {
      // settled() runs on the cleanup worker or the caller's thread; each callback is posted so it
      // runs on the handler its waiter named.
      w.handler.post(new Runnable() {
        @Override
        public void run() {
          w.fire(false);
        }
      });
    }
  }

  private static final class Waiter {
    final Handler handler;
    final String what;
    final Runnable then;
    final long since = SystemClock.uptimeMillis();
    // Guarded by lock: a later release may deliver while the timeout is
    // already queued; whoever gets here first wins, the other does nothing.
    boolean done;
    final Runnable timeout = new Runnable() {
      @Override
      public void run() {
        fire(true);
      }
    };

    Waiter(Handler handler, String what, Runnable then) {
      this.handler = handler;
      this.what = what;
      this.then = then;
    }

    void fire(boolean timedOut) {
      synchronized (lock) {
        if (done) return;
        done = true;
        // Removed here as well, so a later settled() does not post it again after a timeout.
        waiters.remove(this);
      }
      // Cancels the pending timeout once the waiter is delivered.
      handler.removeCallbacks(timeout);
      long waited = SystemClock.uptimeMillis() - since;
      if (timedOut) {
        log("[VLC release] still releasing after " + waited + " ms (" + pending.get()
            + "); " + what + " starts anyway");
      } else {
        log("[VLC release] " + what + " waited " + waited + " ms");
      }
      try {
        then.run();
      } catch (Throwable t) {
        log("[VLC release] " + what + " failed: " + t.getClass().getSimpleName());
      }
    }
  }

  // ---------- reflection against the EXO view without compile-time coupling ----------

  private static java.lang.reflect.Method accessibleMethod(Object target, String name,
      Class<?>... types) throws Exception {
    // getMethod() sees public methods only, inherited ones included.
    java.lang.reflect.Method m = target.getClass().getMethod(name, types);
    m.setAccessible(true);
    return m;
  }

  private static boolean vlcActive(Object view) throws Exception {
    Class<?> recovery = Class.forName("com.tv.hdobox.video.PlaybackRecovery");
    // Static call with no receiver, looked up by name. A missing class or method throws; a result
    // other than Boolean.TRUE counts as not active.
    Object active = recovery.getMethod("active", Object.class).invoke(null, view);
    return Boolean.TRUE.equals(active);
  }

  /**
   * getDeclaredField() sees only one class's own fields, so the superclasses are walked. A name
   * found nowhere throws.
   */
  private static Object field(Object target, String name) throws Exception {
    Class<?> c = target.getClass();
    while (c != null) {
      try {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
      } catch (NoSuchFieldException ignored) {
        c = c.getSuperclass();
      }
    }
    throw new NoSuchFieldException(name);
  }

  static void log(String message) {
    try {
      // A logging failure never reaches the caller.
      Log.i(TAG, message);
    } catch (Throwable ignored) {
    }
  }
}
