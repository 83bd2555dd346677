/*
 * Forwards each LibVLC player event to the session's handler as a PlaybackEventTask, and drops
 * events once the session is closed.
 */
package com.tv.hdobox.video;

import org.videolan.libvlc.MediaPlayer;

class PlaybackEventListener
implements MediaPlayer.EventListener {
    final PlaybackRecovery.Session session;

    PlaybackEventListener(PlaybackRecovery.Session session) {
        this.session = session;
    }

    @Override
    public void onEvent(MediaPlayer.Event event) {
        if (session.closed) {
            return;
        }
        // Handling is deferred to the handler's thread rather than run inside this callback.
        session.handler.post(new PlaybackEventTask(this, event));
    }
}
