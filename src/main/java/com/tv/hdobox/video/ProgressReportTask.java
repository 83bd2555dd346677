/*
 * A handler task that reposts itself every 500 ms until the session closes, reports playback
 * progress once the player is ready, and pulses the watch.
 */
package com.tv.hdobox.video;

class ProgressReportTask
implements Runnable {
    final PlaybackRecovery.Session session;

    ProgressReportTask(PlaybackRecovery.Session session) {
        this.session = session;
    }

    @Override
    public void run() {
        if (session.closed) {
            return;
        }
        if (session.ready) {
            long time = session.player.getTime();
            long length = session.player.getLength();
            // Negative time or length values are clamped to zero, so a time of -1 is reported as
            // 0.
            PlaybackRecovery.emit(session.view, "getOnVideoProgress", Math.max(0L, time), Math.max(0L, time), Math.max(0L, length), Double.valueOf(Math.max(0L, time)));
        }
        VlcVideoWatch watch = session.watch;
        if (watch != null) {
            watch.pulse();
            // pulse may close the session, so this is checked again before rescheduling.
            if (session.closed) {
                return;
            }
        }
        session.handler.postDelayed(this, 500L);
    }
}
