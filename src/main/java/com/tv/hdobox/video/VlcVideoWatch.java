package com.tv.hdobox.video;

import android.os.Handler;
import android.os.SystemClock;
import android.view.TextureView;

import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.interfaces.IMedia;
import org.videolan.libvlc.interfaces.IVLCVout;

// Keeps a VLC player presenting video to its TextureView and watches whether
// it stays that way. It reattaches the view after the surface is taken away, and when
// playback stops showing new pictures while the media clock still advances, it
// reattaches once and, only if that does not help, reports a VLC error to the host.
public final class VlcVideoWatch implements IVLCVout.Callback {

    // TIME_STILL_MS is how recently the playback time must have moved for a still
    // picture counter to count. FROZEN_MS and MIN_ADVANCE_MS are the thresholds for
    // finding a picture stall during playback.
    static final long TIME_STILL_MS = 1_500;
    static final long FROZEN_MS = 6_000;
    static final long MIN_ADVANCE_MS = 4_000;

    private final MediaPlayer player;
    private final TextureView view;
    private final Handler handler;
    private final Host host;

    // Set while the surface is gone; cleared when it is created again.
    private boolean surfaceLost;
    private long lostAt;
    private int reattaches;

    // True while the watch itself has taken the view away for a reattach, so that the
    // surface loss this prompts is ignored. A surface created meanwhile still counts.
    private boolean reattaching;

    // Displayed-picture tracking. Once the counter was seen advancing, a number that
    // sits still while `time` keeps advancing means video output stopped. The
    // watchdog acts only after the counter was seen moving.
    private int shown = -1;
    private long timeAtChange, changedAt;
    private long timeMovedAt;
    private long lastTime = -1;
    private boolean counterSeen;
    private boolean counterOffLogged;
    // 0 = nothing yet; 1 = reattached and waiting out the proof window; 2 = error reported.
    private int stage;
    // Set at start and by seeked(); the next check takes a fresh baseline.
    private boolean resync = true;
    private boolean closed;

    public interface Host {
        boolean hostClosed();
        boolean hostReady();
        void hostResize();
        // Report a VLC error after the reattach did not bring pictures back.
        void hostFail();
        void hostStart();
    }

    private VlcVideoWatch(MediaPlayer player, TextureView view, Handler handler, Host host) {
        this.player = player;
        this.view = view;
        this.handler = handler;
        this.host = host;
    }

    public static VlcVideoWatch attach(MediaPlayer player, TextureView view, Handler h, Host host) {
        try {
            VlcVideoWatch w = new VlcVideoWatch(player, view, h, host);
            // If registering the callback throws, the new watch is dropped and nothing is
            // registered.
            player.getVLCVout().addCallback(w);
            return w;
        } catch (Throwable t) {
            // Watching is optional; the caller gets null instead.
            VlcCleanup.log("[VLC video] watch unavailable: " + t.getClass().getSimpleName());
            return null;
        }
    }

    private boolean gone() {
        try {
            return closed || host.hostClosed();
        } catch (Throwable t) {
            // A host that throws here is treated as closed.
            return true;
        }
    }

    @Override
    public void onSurfacesCreated(IVLCVout vlcVout) {
        if (gone()) return;
        if (surfaceLost) {
            surfaceLost = false;
            VlcCleanup.log("[VLC video] surface back after "
                + (SystemClock.uptimeMillis() - lostAt) + " ms");
        }
    }

    @Override
    public void onSurfacesDestroyed(IVLCVout vlcVout) {
        if (gone() || reattaching) return;
        surfaceLost = true;
        lostAt = SystemClock.uptimeMillis();
        VlcCleanup.log("[VLC video] surface lost; reattaching");
        try {
            // Reattach from the handler, outside the callback.
            handler.post(new Runnable() {
                @Override public void run() { reattachAfterLoss(); }
            });
        } catch (Throwable ignored) {}
    }

    private void reattachAfterLoss() {
        if (gone()) return;
        try {
            // Skipped when the views are already attached again by the time this runs.
            if (!player.getVLCVout().areViewsAttached()) reattach("surface");
        } catch (Throwable ignored) {}
    }

    // Detaches, if needed, and attaches the view again. Returns whether it
    // succeeded. Never throws.
    private boolean reattach(String reason) {
        // The detach below triggers the surface callbacks; the flag makes them
        // ignore it.
        reattaching = true;
        try {
            IVLCVout vlc = player.getVLCVout();
            if (vlc.areViewsAttached()) vlc.detachViews();
            vlc.setVideoView(view);
            vlc.attachViews();
            host.hostResize();
            // Counts only reattaches that completed without throwing.
            reattaches++;
            VlcCleanup.log("[VLC video] video reattached (" + reason + "); "
                + reattaches + " this session");
            return true;
        } catch (Throwable t) {
            VlcCleanup.log("[VLC video] reattach failed ("
                + reason + "): " + t.getClass().getSimpleName());
            return false;
        } finally {
            // Cleared on success and failure alike, so surface callbacks arriving after this point
            // are handled again.
            reattaching = false;
        }
    }

    // A seek can briefly stop new pictures; take a fresh baseline.
    public void seeked() {
        resync = true;
    }

    // Periodic check; never throws.
    public void pulse() {
        try {
            check();
        } catch (Throwable ignored) {}
    }

    private void check() {
        if (gone()) return;
        // Retry a surface reattach that has not brought the views back.
        if (surfaceLost && !player.getVLCVout().areViewsAttached()) {
            // surfaceLost stays true until onSurfacesCreated(), so a failed reattach is retried on
            // every pulse.
            reattach("surface");
        }
        long now = SystemClock.uptimeMillis();

        // Without a surface, readiness or a video track, skip and take a fresh
        // baseline next time.
        if (surfaceLost || !host.hostReady() || player.getVideoTracksCount() <= 0) {
            resync = true;
            return;
        }
        long time = player.getTime();
        // lastTime starts at -1, so the first sample always sets timeMovedAt.
        if (time != lastTime) {
            lastTime = time;
            timeMovedAt = now;
        }
        IMedia.Stats st = stats();
        // No stats leaves the baseline as it was.
        if (st == null) return;
        int n = st.displayedPictures;

        if (resync || n != shown) {
            // First sample after a resync, or the counter moved: take a new baseline.
            if (!resync && shown >= 0 && n != shown) counterSeen = true;
            // A sample taken right after a seek does not count as recovery, so stage 1 survives a
            // seek.
            if (!resync && stage == 1) {
                // Pictures moved again on their own.
                VlcCleanup.log("[VLC video] pictures moving again after the reattach");
                stage = 0;
            }
            resync = false;
            shown = n;
            changedAt = now;
            timeAtChange = time;
            return;
        }

        // The counter is still. If not playing, the time has not moved recently, or
        // the time went back, restart the baseline.
        if (!player.isPlaying() || (now - timeMovedAt) >= TIME_STILL_MS
                || time < timeAtChange) {
            // Moving the baseline here means a pause, a stalled clock or a backward jump never
            // adds up toward FROZEN_MS.
            changedAt = now;
            timeAtChange = time;
            return;
        }
        long frozen = now - changedAt;
        long advanced = time - timeAtChange;
        // Example: a counter still for 6,000 ms while the time moved 4,000 ms acts; if the time
        // moved only 3,500 ms in that span, nothing happens yet.
        if (frozen < FROZEN_MS || advanced < MIN_ADVANCE_MS) return;

        // Never act on a stream whose counter has not been seen moving; log that once.
        if (!counterSeen) {
            if (!counterOffLogged) {
                counterOffLogged = true;
                VlcCleanup.log("[VLC video] picture counter not seen moving yet; watchdog not armed");
            }
            return;
        }

        if (stage == 0) {
            VlcCleanup.log("[VLC video] no new picture for " + frozen
                + " ms while time advanced " + advanced + " ms; reattaching");
            // The result is ignored; even a failed reattach moves to stage 1, and the error then
            // follows after one more still window.
            reattach("watchdog");
            // Give the reattach a full window before reporting an error.
            stage = 1;
            // A fresh baseline makes stage 1 wait a whole FROZEN_MS and MIN_ADVANCE_MS window
            // again before escalating.
            changedAt = now;
            timeAtChange = time;
        } else if (stage == 1) {
            // Stage 2 is never left, since only stage 1 goes back to 0 when pictures move, so
            // hostFail() is called at most once per watch.
            stage = 2;
            VlcCleanup.log("[VLC video] still no new picture " + frozen
                + " ms after the reattach; reporting a VLC error");
            host.hostFail();
        }
    }

    // Release the media returned by getMedia() on every path.
    private IMedia.Stats stats() {
        IMedia media = player.getMedia();
        if (media == null) return null;
        try {
            return media.getStats();
        } finally {
            // Released even when getStats() throws.
            media.release();
        }
    }

    // Stops the watch and unregisters the callback.
    public void close() {
        // Repeat calls do nothing; once closed, gone() makes callbacks and pulse() return at once.
        if (closed) return;
        closed = true;
        try {
            player.getVLCVout().removeCallback(this);
        } catch (Throwable ignored) {}
    }
}
