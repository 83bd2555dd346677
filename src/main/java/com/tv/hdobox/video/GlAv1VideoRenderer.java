/*
 * Extends the libgav1 AV1 software renderer with two changes: video-output messages are redirected
 * to a GL output set through setGlOutput, and input formats that VideoGuard.softwareRefused
 * objects to fail the renderer before it is configured for them.
 */
package com.tv.hdobox.video;

import android.os.Handler;

import androidx.media3.common.Format;
import androidx.media3.decoder.av1.Libgav1VideoRenderer;
import androidx.media3.exoplayer.ExoPlaybackException;
import androidx.media3.exoplayer.FormatHolder;
import androidx.media3.exoplayer.video.VideoDecoderOutputBufferRenderer;
import androidx.media3.exoplayer.video.VideoRendererEventListener;

public final class GlAv1VideoRenderer extends Libgav1VideoRenderer {
	/** Output that replaces the payload of video-output messages once set. */
	private volatile VideoDecoderOutputBufferRenderer glOutput;

	public GlAv1VideoRenderer(
			long allowedJoiningTimeMs,
			Handler eventHandler,
			VideoRendererEventListener eventListener,
			int maxDroppedFramesToNotify) {
		super(allowedJoiningTimeMs, eventHandler, eventListener, maxDroppedFramesToNotify);
	}

	public void setGlOutput(VideoDecoderOutputBufferRenderer output) {
		glOutput = output;
	}

	/**
	 * Once a GL output is set, every MSG_SET_VIDEO_OUTPUT, including the player's own surface or a
	 * null that clears it, is replaced with that output, so decoding keeps drawing to the GL view;
	 * before that, and for other message types, the payload passes through unchanged.
	 */
	@Override
	public void handleMessage(int messageType, Object message)
			throws ExoPlaybackException {
		VideoDecoderOutputBufferRenderer output = glOutput;
		if (messageType == MSG_SET_VIDEO_OUTPUT && output != null) {
			message = output;
		}
		super.handleMessage(messageType, message);
	}

	@Override
	protected void onInputFormatChanged(FormatHolder formatHolder) throws ExoPlaybackException {
		Format format = formatHolder.format;
		Throwable refusal = VideoGuard.softwareRefused(format);
		// Checked before super, so a refused format fails the renderer with
		// ERROR_CODE_DECODING_FORMAT_EXCEEDS_CAPABILITIES instead of being configured.
		if (refusal != null) throw createRendererException(refusal, format, ExoPlaybackException.ERROR_CODE_DECODING_FORMAT_EXCEEDS_CAPABILITIES);
		super.onInputFormatChanged(formatHolder);
	}
}
