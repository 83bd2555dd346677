package com.tv.hdobox.video;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import androidx.media3.exoplayer.ExoPlayer;

import com.tv.hdobox.LiveSeekTrace;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.TimeoutException;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.interfaces.IMedia;

/**
 * Timeout recovery and the libVLC fallback: when EXO cannot start a source, a {@link Session}
 * plays it in libVLC over the player view. PlayerChoice switches engines through these members.
 */
public final class PlaybackRecovery {
    /** Player view -> its running VLC session. Weak keys, so a discarded view is not kept. */
    static final Map<Object, Session> VLC = new WeakHashMap<>();
    /** Player view -> the url VLC got ready on. */
    static final Map<Object, String> READY = new WeakHashMap<>();
    /** Player view -> the url VLC was tried on; another timeout on that url stays on EXO. */
    static final Map<Object, String> TRIED = new WeakHashMap<>();
    /** A session that has not started playing by then fails. */
    static final long READY_MS = 15000;

    private PlaybackRecovery() {}

    static Object call(Object target, String name) throws Exception {
        Method method = target.getClass().getMethod(name);
        method.setAccessible(true);
        return method.invoke(target);
    }

    static String uri(Object view) throws Exception {
        return String.valueOf(call(VlcFourK.field(view, "source"), "getUri"));
    }

    /** Calls the view's event emitter function that the getter returns. Never throws. */
    static void emit(ViewGroup view, String getter, Object... values) {
        try {
            Object function = call(VlcFourK.field(view, "eventEmitter"), getter);
            for (Method method : function.getClass().getMethods())
                if (method.getName().equals("invoke") && method.getParameterTypes().length == values.length) {
                    method.setAccessible(true);
                    method.invoke(function, values);
                    return;
                }
        } catch (Throwable ignored) {
        }
    }

    public static boolean active(Object view) {
        return VLC.containsKey(view);
    }

    /** While VLC plays the view: "vlc" once ready, else "loading"; otherwise EXO's state. */
    static String inspect(View view, String url) {
        Session session = VLC.get(view);
        if (session == null) return SpeedRecovery.inspect(view, url);
        if (!session.url.equals(url)) return "stale";
        return url.equals(READY.get(view)) ? "vlc" : "loading";
    }

    /**
     * EXO did not start the url in time: VLC takes over once per url, unless "exo" was chosen or
     * the 4K guard keeps EXO.
     */
    static String recoverTimeout(Object view, String url) throws Exception {
        if (!uri(view).equals(url)) return "stale";
        if (VLC.containsKey(view)) return "vlc";
        ExoPlayer exo = (ExoPlayer) VlcFourK.field(view, "player");
        if (!PlayerChoice.allowFallback(view) || url.equals(TRIED.get(view))
                || VideoGuard.keepEngine(exo.getPlayerError()) || VlcFourK.refuse(view)) return "exo";
        TRIED.put(view, url);
        Session session = new Session((ViewGroup) view, url, exo.getPlayerError() != null
                ? exo.getPlayerError() : new TimeoutException("EXO did not start this source in time"));
        session.pendingSeek = exo.getCurrentPosition();
        VLC.put(view, session);
        session.start();
        return "vlc";
    }

    static void pause(Object view, boolean paused) {
        Session session = VLC.get(view);
        if (session == null) return;
        session.paused = paused;
        // Before the player exists, the Playing event applies the pause.
        if (session.player == null) return;
        if (paused) session.player.pause();
        else session.player.play();
    }

    static void stop(Object view) {
        Session session = VLC.remove(view);
        if (session != null) session.close();
    }

    /** The libVLC fallback session for one player view, drawn into a TextureView over it. */
    static final class Session implements VlcVideoWatch.Host, VlcFourK.Host {
        final ViewGroup view;
        final String url;
        /** Reported to JS when VLC fails as well. */
        final Throwable cause;
        final Handler handler = new Handler(Looper.getMainLooper());
        volatile boolean closed;
        boolean ready;
        boolean paused;
        /** Position to seek to once playing. */
        long pendingSeek;
        /** The retry after a failure: libVLC decodes in software. */
        boolean software;
        LibVLC libVLC;
        MediaPlayer player;
        TextureView video;
        VlcVideoWatch watch;
        LocalMediaRelay relay;

        Session(ViewGroup view, String url, Throwable cause) {
            this.view = view;
            this.url = url;
            this.cause = cause;
        }

        /** Stops EXO and starts VLC once pending releases are done. */
        void start() throws Exception {
            VlcCleanup.cancelExo(view);
            ((ExoPlayer) VlcFourK.field(view, "player")).stop();
            VlcCleanup.startAfterRelease(handler, this);
            handler.postDelayed(new ReadyTimeoutTask(this), READY_MS);
        }

        @Override public void hostStart() {
            if (closed) return;
            try {
                libVLC = new LibVLC(view.getContext().getApplicationContext(), new ArrayList<String>());
                player = new MediaPlayer(libVLC);
                video = new TextureView(view.getContext());
                view.addView(video, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                player.getVLCVout().setVideoView(video);
                player.getVLCVout().attachViews();
                player.setEventListener(new PlaybackEventListener(this));
                watch = VlcVideoWatch.attach(player, video, handler, this);
                handler.post(new ProgressReportTask(this));
                // http(s) goes through the relay, which adds the source's headers to every request.
                String source = url;
                if (url.startsWith("http://") || url.startsWith("https://")) {
                    @SuppressWarnings("unchecked")
                    Map<String, String> headers = (Map<String, String>) call(VlcFourK.field(view, "source"), "getHeaders");
                    relay = new LocalMediaRelay(url, headers);
                    source = relay.url();
                }
                VlcFourK.exo(this, VlcFourK.field(view, "player"));
                VlcFourK.begin(new Media(libVLC, Uri.parse(source)), this, software);
            } catch (Throwable error) {
                fail();
            }
        }

        @Override public void hostPlay(Media media, boolean hardwareOnly) {
            player.setMedia(media);
            media.release();
            player.play();
        }

        @Override public boolean hostClosed() {
            return closed;
        }

        @Override public boolean hostReady() {
            return ready;
        }

        @Override public void hostResize() {
            player.getVLCVout().setWindowSize(video.getWidth(), video.getHeight());
        }

        @Override public void hostFail() {
            fail();
        }

        void handle(MediaPlayer.Event event) {
            if (closed) return;
            if (event.type == MediaPlayer.Event.Playing) {
                if (paused) player.pause();
                if (ready) return;
                ready = true;
                READY.put(view, url);
                if (pendingSeek > 0) {
                    player.setTime(pendingSeek);
                    if (watch != null) watch.seeked();
                    LiveSeekTrace.vlc(pendingSeek);
                }
                pendingSeek = 0;
                SpeedRecovery.remember(view, url, software);
            } else if (event.type == MediaPlayer.Event.Vout) {
                // A 4K-class picture without the hardware-only decoders restarts hardware only.
                IMedia.VideoTrack track = player.getCurrentVideoTrack();
                if (track != null && VlcFourK.seen(this, track.width, track.height)) restart(false, true);
            } else if (event.type == MediaPlayer.Event.EncounteredError) {
                fail();
            }
        }

        /** One retry in software unless the source must stay hardware only; then the error goes to JS. */
        void fail() {
            if (closed) return;
            if (!software && !VlcFourK.hardwareOnly(this)) {
                restart(true, false);
                return;
            }
            VlcFourK.failed(this, view);
            SpeedRecovery.forget(view, url);
            stop(view);
            emit(view, "getOnVideoError", String.valueOf(cause.getMessage()), cause, "vlc");
        }

        /** Replaces this session with a new one at the same position; the 4K verdict carries over. */
        private void restart(boolean software, boolean fourK) {
            Session next = new Session(view, url, cause);
            next.software = software;
            next.paused = paused;
            next.pendingSeek = ready ? player.getTime() : pendingSeek;
            VlcFourK.inherit(this, next, fourK);
            stop(view);
            VLC.put(view, next);
            try {
                next.start();
            } catch (Exception error) {
                stop(view);
            }
        }

        /** Detaches at once; libVLC is released on the cleanup worker. */
        void close() {
            if (closed) return;
            closed = true;
            handler.removeCallbacksAndMessages(null);
            if (watch != null) watch.close();
            if (video != null) view.removeView(video);
            final MediaPlayer player = this.player;
            final LibVLC libVLC = this.libVLC;
            final LocalMediaRelay relay = this.relay;
            VlcCleanup.submit(new Runnable() {
                @Override public void run() {
                    if (player != null) {
                        player.setEventListener(null);
                        player.stop();
                        player.getVLCVout().detachViews();
                        player.release();
                    }
                    if (libVLC != null) libVLC.release();
                    if (relay != null) relay.close();
                }
            });
        }
    }
}
