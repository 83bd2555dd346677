/*
 * Carries one player event from PlaybackEventListener and, when the handler runs it, passes that
 * event to the session's handle method.
 */
package com.tv.hdobox.video;

import org.videolan.libvlc.MediaPlayer;

class PlaybackEventTask
implements Runnable {
    final PlaybackEventListener listener;
    private final MediaPlayer.Event event;

    PlaybackEventTask(PlaybackEventListener playbackEventListener, MediaPlayer.Event event) {
        this.listener = playbackEventListener;
        this.event = event;
    }

    @Override
    public void run() {
        this.listener.session.handle(this.event);
    }
}
