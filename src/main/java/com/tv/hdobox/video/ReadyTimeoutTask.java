/*
 * Fires on the handler and fails the session if it is neither ready nor closed by then.
 */
package com.tv.hdobox.video;

class ReadyTimeoutTask
implements Runnable {
    final PlaybackRecovery.Session session;

    ReadyTimeoutTask(PlaybackRecovery.Session session) {
        this.session = session;
    }

    @Override
    public void run() {
        if (session.ready || session.closed) {
            return;
        }
        // Keep waiting while paused instead of failing the session
        if (session.paused) {
            // Rechecks every second, so the timeout is put off for as long as the session stays
            // paused.
            session.handler.postDelayed(this, 1000L);
            return;
        }
        session.fail();
    }
}
