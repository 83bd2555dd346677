// Stand-in for react-native-video's ReactExoplayerView as the app patched it: the player view that the
// app's video helpers find by tag and read by reflection (player, isPaused, mainHandler, mainRunnable,
// source.getUri()/getHeaders(), eventEmitter.getOnVideoProgress()/getOnVideoError()). Its queued start
// waits for pending VLC releases (VlcCleanup.holdExoStart) and builds the ExoPlayer with the app's
// HdoRenderersFactory (AV1 extension on, shown through Av1GlOutput) and a load control that reports
// to LoadStats (Parameters decisions). On changed tracks it sends VideoCompatibility's issue as a video
// error; player errors go as video errors unless PlaybackUi finds a subtitle parser failure; releasing
// the player (cleanUpResources, the view dropped) clears PlayerChoice and SpeedRecovery. It does not seek.
// Its events go to the React context's events as {tag, name, map}.
package com.brentvatne.exoplayer;

import android.app.ActivityManager;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.Tracks;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.uimanager.events.RCTEventEmitter;
import com.tv.hdobox.PlaybackUi;
import com.tv.hdobox.video.Av1GlOutput;
import com.tv.hdobox.video.HdoRenderersFactory;
import com.tv.hdobox.video.LoadStats;
import com.tv.hdobox.video.PlayerChoice;
import com.tv.hdobox.video.SpeedRecovery;
import com.tv.hdobox.video.VideoCompatibility;
import com.tv.hdobox.video.VlcCleanup;

import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.functions.Function4;

public class ReactExoplayerView extends FrameLayout implements Player.Listener {
    ExoPlayer player;
    boolean isPaused;
    final Handler mainHandler = new Handler(Looper.getMainLooper());
    Runnable mainRunnable;
    Source source;
    final VideoEventEmitter eventEmitter = new VideoEventEmitter();
    private final SurfaceView surfaceView;

    public ReactExoplayerView(Context context) {
        super(context);
        surfaceView = new SurfaceView(context);
        addView(surfaceView);
    }

    /** The src prop: queues the player's start on mainHandler. */
    public void setSrc(String uri, Map<String, String> headers) {
        source = new Source(Uri.parse(uri), headers);
        mainRunnable = new Runnable() {
            @Override public void run() {
                if (VlcCleanup.holdExoStart(ReactExoplayerView.this, this)) return;
                initializePlayer();
            }
        };
        mainHandler.post(mainRunnable);
    }

    private void initializePlayer() {
        if (player == null) {
            ActivityManager activityManager = (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);
            player = new ExoPlayer.Builder(getContext(), new HdoRenderersFactory(getContext())
                    .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON))
                .setLoadControl(new LoadControl(activityManager.getMemoryClass() * 1024 * 1024 / 2))
                .build();
            player.setVideoSurfaceView(surfaceView);
            Av1GlOutput.attach(this, surfaceView, player);
            player.addListener(this);
        }
        player.setMediaSource(new ProgressiveMediaSource.Factory(new DefaultHttpDataSource.Factory()
            .setDefaultRequestProperties(source.getHeaders())).createMediaSource(MediaItem.fromUri(source.getUri())));
        player.prepare();
        player.setPlayWhenReady(!isPaused);
    }

    @Override public void onTracksChanged(Tracks tracks) {
        Av1GlOutput.update(player);
        String issue = VideoCompatibility.issue(tracks);
        if (issue != null) eventEmitter.getOnVideoError().invoke(issue, null,
            String.valueOf(PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED));
    }

    @Override public void onPlayerError(PlaybackException error) {
        if (!PlaybackUi.subtitleFailure(error))
            eventEmitter.getOnVideoError().invoke(error.getMessage(), error, String.valueOf(error.errorCode));
    }

    /** The view is dropped: releases the player. */
    public void cleanUpResources() {
        if (player == null) return;
        player.release();
        player = null;
        PlayerChoice.clear(this);
        SpeedRecovery.clear(this);
    }

    /** Stops loading once the allocations reach the heap cap; every answer goes to LoadStats. */
    static final class LoadControl extends DefaultLoadControl {
        private final int cap;

        LoadControl(int cap) {
            this.cap = cap;
            LoadStats.newControl(this, cap);
        }

        @Override public boolean shouldContinueLoading(Parameters parameters) {
            int allocated = getAllocator().getTotalBytesAllocated();
            if (allocated >= cap) {
                LoadStats.heapStop(this, allocated, cap, parameters.bufferedDurationUs);
                return false;
            }
            boolean more = super.shouldContinueLoading(parameters);
            LoadStats.parametersDecision(this, more, allocated, parameters.bufferedDurationUs);
            return more;
        }
    }

    public static final class Source {
        private final Uri uri;
        private final Map<String, String> headers;

        Source(Uri uri, Map<String, String> headers) {
            this.uri = uri;
            this.headers = headers;
        }

        public Uri getUri() {
            return uri;
        }

        public Map<String, String> getHeaders() {
            return headers;
        }
    }

    public final class VideoEventEmitter {
        public Function4<Long, Long, Long, Double, Unit> getOnVideoProgress() {
            return (position, buffered, seekable, time) -> send("onVideoProgress", JavaOnlyMap.of(
                "currentTime", position / 1000.0, "playableDuration", buffered / 1000.0,
                "seekableDuration", seekable / 1000.0, "currentPlaybackTime", time));
        }

        public Function3<String, Exception, String, Unit> getOnVideoError() {
            return (message, exception, code) -> send("onVideoError", JavaOnlyMap.of(
                "errorString", message, "errorException", String.valueOf(exception), "errorCode", code));
        }

        private Unit send(String name, JavaOnlyMap event) {
            ((ReactContext) getContext()).getJSModule(RCTEventEmitter.class).receiveEvent(getId(), name, event);
            return Unit.INSTANCE;
        }
    }
}
