/*
 * Pairs a container with a GL surface view created for the player's GlAv1VideoRenderer, then swaps
 * the player's video output between that GL view and the original view depending on whether the
 * renderer is enabled. attach builds a State, registers it in two weak maps keyed by container and
 * by player, and posts it to the container, where it re-checks the renderer every 200 ms; update
 * forces the same check from outside. State holds only weak references, so neither the maps nor
 * the polling keep the views or the player alive.
 */
package com.tv.hdobox.video;

import android.util.Log;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.Renderer;
import androidx.media3.exoplayer.video.VideoDecoderGLSurfaceView;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

/**
 * Attaches an OpenGL output view for {@link GlAv1VideoRenderer} to a player's container and
 * switches between it and the original video view while the software renderer is enabled.
 */
public final class Av1GlOutput {
	/**
	 * Weak keys let entries drop once the container or player is collected; both maps point at the
	 * same State.
	 */
	private static final WeakHashMap<ViewGroup, State> VIEWS = new WeakHashMap<>();
	private static final WeakHashMap<ExoPlayer, State> PLAYERS = new WeakHashMap<>();

	public static void attach(ViewGroup container, View original, ExoPlayer player) {
		// Re-attaching a container tears down its previous state first: polling stops (active
		// false), its GL view is removed and the original view is made visible again, with the
		// player's video handed back to it if the GL view had it.
		State old = VIEWS.remove(container);
		if (old != null) {
			old.active = false;
			ExoPlayer oldPlayer = old.player.get();
			if (oldPlayer != null) PLAYERS.remove(oldPlayer);
			VideoDecoderGLSurfaceView glView = old.gl.get();
			if (glView != null) {
				container.removeView(glView);
			}
			View originalView = old.original.get();
			if (originalView != null) originalView.setVisibility(View.VISIBLE);
			if (old.softwareVisible && oldPlayer != null) {
				if (originalView instanceof SurfaceView) oldPlayer.setVideoSurfaceView((SurfaceView) originalView);
				else if (originalView instanceof TextureView) oldPlayer.setVideoTextureView((TextureView) originalView);
			}
		}
		// A null player only detaches: the old state is torn down and nothing new is attached.
		if (player == null) return;

		// Only the first GlAv1VideoRenderer found gets a GL view; if the player has none, the
		// container is left with no state.
		for (int index = 0; index < player.getRendererCount(); index++) {
			Renderer renderer = player.getRenderer(index);
			if (!(renderer instanceof GlAv1VideoRenderer)) continue;

			VideoDecoderGLSurfaceView glView = new VideoDecoderGLSurfaceView(container.getContext());
			glView.setVisibility(View.GONE);
			// Index 0 places the GL view behind the container's other children; it stays GONE
			// until the renderer is enabled.
			container.addView(glView, 0, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));

			GlAv1VideoRenderer glRenderer = (GlAv1VideoRenderer) renderer;
			// The renderer learns of the GL view first, so its handleMessage override turns this
			// and any later video-output message into the GL view.
			glRenderer.setGlOutput(glView);
			player.createMessage(renderer)
					.setType(Renderer.MSG_SET_VIDEO_OUTPUT)
					.setPayload(glView)
					.send();

			State state = new State(container, original, player, glView, glRenderer);
			VIEWS.put(container, state);
			PLAYERS.put(player, state);
			// Starts the polling loop in run on the container's UI thread.
			container.post(state);
			Log.i("HDO-Video", "AV1 OpenGL output attached; 10-bit conversion enabled");
			return;
		}
	}

	public static void update(ExoPlayer player) {
		State state = PLAYERS.get(player);
		if (state != null) state.showSelectedOutput();
	}

	private static final class State implements Runnable {
		final WeakReference<ViewGroup> container;
		final WeakReference<View> original;
		final WeakReference<ExoPlayer> player;
		final WeakReference<VideoDecoderGLSurfaceView> gl;
		final WeakReference<GlAv1VideoRenderer> renderer;
		boolean active = true;
		boolean softwareVisible;

		State(ViewGroup container, View original, ExoPlayer player, VideoDecoderGLSurfaceView gl,
				GlAv1VideoRenderer renderer) {
			this.container = new WeakReference<>(container);
			this.original = new WeakReference<>(original);
			this.player = new WeakReference<>(player);
			this.gl = new WeakReference<>(gl);
			this.renderer = new WeakReference<>(renderer);
		}

		void showSelectedOutput() {
			GlAv1VideoRenderer renderer = this.renderer.get();
			VideoDecoderGLSurfaceView glView = gl.get();
			View original = this.original.get();
			// Does nothing once attach has replaced this state or any referenced object has been
			// collected.
			if (!active || renderer == null || glView == null || original == null) {
				return;
			}

			boolean softwareReady = renderer.getState() != Renderer.STATE_DISABLED;
			// Acts only on a change, so the 200 ms poll does not re-set the surface every time;
			// softwareVisible starts false, matching the hidden GL view.
			if (softwareReady == softwareVisible) return;
			softwareVisible = softwareReady;

			ExoPlayer player = this.player.get();
			if (player == null) return;
			if (softwareReady) {
				glView.setVisibility(View.VISIBLE);
				player.setVideoSurfaceView(glView);
				// INVISIBLE rather than GONE keeps the original view's layout space while the GL
				// view draws.
				original.setVisibility(View.INVISIBLE);
			} else {
				original.setVisibility(View.VISIBLE);
				if (original instanceof SurfaceView) {
					player.setVideoSurfaceView((SurfaceView) original);
				} else if (original instanceof TextureView) {
					player.setVideoTextureView((TextureView) original);
				}
				glView.setVisibility(View.GONE);
			}
			Log.i("HDO-Video", softwareReady ? "AV1 OpenGL output selected"
					: "Hardware video output restored");
		}

		/** Polls the renderer state every 200 ms while the container and player are alive. */
		@Override
		public void run() {
			ViewGroup container = this.container.get();
			// Once this returns, polling has stopped for good; update can still switch outputs,
			// but nothing re-posts the loop.
			if (!active || container == null || player.get() == null) {
				return;
			}
			showSelectedOutput();
			container.postDelayed(this, 200L);
		}
	}
}
