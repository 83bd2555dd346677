/*
 * Wraps the stock MediaCodec video renderer so that its two decoder decisions, the support level
 * reported for a format and the list of decoders to try, are first computed by super and then
 * passed through VideoGuard along with this renderer's Reports object.
 */
package com.tv.hdobox.video;

import android.content.Context;
import android.os.Handler;

import androidx.media3.common.Format;
import androidx.media3.exoplayer.mediacodec.MediaCodecAdapter;
import androidx.media3.exoplayer.mediacodec.MediaCodecInfo;
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil;
import androidx.media3.exoplayer.video.MediaCodecVideoRenderer;
import androidx.media3.exoplayer.video.VideoRendererEventListener;

import java.util.List;

/** Video renderer whose format support and decoder lists pass through {@link VideoGuard}. */
final class GuardedVideoRenderer extends MediaCodecVideoRenderer {
	/**
	 * Handed to every VideoGuard call from this renderer, so both checks report through the same
	 * object.
	 */
	private final VideoGuard.Reports reports;

	GuardedVideoRenderer(Context context, MediaCodecAdapter.Factory adapterFactory,
			MediaCodecSelector selector,
			long allowedJoiningTimeMs,
			boolean enableDecoderFallback,
			Handler handler,
			VideoRendererEventListener eventListener,
			int maxDroppedFramesToNotify,
			VideoGuard.Reports reports) {
		super(context, adapterFactory, selector, allowedJoiningTimeMs, enableDecoderFallback,
				handler, eventListener, maxDroppedFramesToNotify);
		this.reports = reports;
	}

	@Override
	protected int supportsFormat(
			MediaCodecSelector mediaCodecSelector,
			Format format
	) throws MediaCodecUtil.DecoderQueryException {
		// super's full query runs first, and any DecoderQueryException it throws propagates;
		// VideoGuard receives that result with the selector and format, and its return value is
		// what the player sees.
		return VideoGuard.capability(super.supportsFormat(mediaCodecSelector, format),
				mediaCodecSelector, format, reports);
	}

	@Override
	protected List<MediaCodecInfo> getDecoderInfos(MediaCodecSelector selector, Format format,
			boolean requiresSecureDecoder) throws MediaCodecUtil.DecoderQueryException {
		// The list VideoGuard returns replaces super's, so it decides which decoders this renderer
		// can try for the format.
		return VideoGuard.decoders(
				super.getDecoderInfos(selector, format, requiresSecureDecoder), format, reports);
	}
}
