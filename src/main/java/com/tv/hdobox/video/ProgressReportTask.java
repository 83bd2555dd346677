package com.tv.hdobox.video;

import android.view.ViewGroup;

class ProgressReportTask
implements Runnable {
    final PlaybackRecovery.Session session;

    ProgressReportTask(PlaybackRecovery.Session session) {
        this.session = session;
    }

    @Override
    public void run() {
        PlaybackRecovery.Session session = this.session;
        if (session.closed) {
            return;
        }
        if (session.ready) {
            long l = session.player.getTime();
            long length = session.player.getLength();
            ViewGroup view = session.view;
            // Negative player times are clamped to zero. Elapsed time is passed twice and again as
            // a Double.
            PlaybackRecovery.emit(view, "getOnVideoProgress", Math.max(0L, l), Math.max(0L, l), Math.max(0L, length), Double.valueOf(Math.max(0L, l)));
        }
        VlcVideoWatch watch = session.watch;
        if (watch != null) {
            watch.pulse();
            // Recheck closed after pulse() so a session closed meanwhile is not rescheduled.
            if (session.closed) {
                return;
            }
        }
        session.handler.postDelayed(this, 500L);
    }
}
