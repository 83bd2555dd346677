package com.tv.hdobox.video;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.util.Util;
import androidx.media3.decoder.av1.Libgav1VideoRenderer;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.Renderer;
import androidx.media3.exoplayer.audio.AudioOffloadSupport;
import androidx.media3.exoplayer.audio.AudioSink;
import androidx.media3.exoplayer.audio.ForwardingAudioSink;
import androidx.media3.exoplayer.mediacodec.MediaCodecInfo;
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil;
import androidx.media3.exoplayer.video.MediaCodecVideoRenderer;
import androidx.media3.exoplayer.video.VideoRendererEventListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Renderers factory that wraps video renderers with decoder logging and the {@link VideoGuard}
 * backstop, and, when the on-device decode preference is set, wraps the audio sink in
 * {@link DecodeOnDeviceSink}.
 */
public class HdoRenderersFactory extends DefaultRenderersFactory {

	static final String TAG = "HDO-Audio";

	/** Passed to the guarded video renderer as its dropped-frames notification threshold. */
	static final int MAX_DROPPED_FRAMES_TO_NOTIFY = 50;

	public HdoRenderersFactory(Context context) {
		super(context);
	}

	/**
	 * Wraps the event listener with {@link VideoDecoderLog}, lets super build the renderers,
	 * then replaces the first stock {@code MediaCodecVideoRenderer} it appended with a guarded one.
	 */
	@Override
	protected void buildVideoRenderers(
			Context context,
			@ExtensionRendererMode int extensionRendererMode,
			MediaCodecSelector mediaCodecSelector,
			boolean enableDecoderFallback,
			Handler eventHandler,
			VideoRendererEventListener eventListener,
			long allowedVideoJoiningTimeMs,
			ArrayList<Renderer> out) {
		VideoRendererEventListener listener = VideoDecoderLog.wrap(eventListener, context, eventHandler);
		// Taken before super, so guarding and logging look only at renderers appended in this
		// call. A null list gives 0 and returns right after super.
		int firstAppended = out == null ? 0 : out.size();
		super.buildVideoRenderers(context, extensionRendererMode, mediaCodecSelector,
				enableDecoderFallback, eventHandler, listener, allowedVideoJoiningTimeMs, out);
		if (out == null) return;
		guard(context, mediaCodecSelector, enableDecoderFallback, eventHandler, listener,
				allowedVideoJoiningTimeMs, out, firstAppended);
		// The AV1 extension renderer super appended becomes the GL one that Av1GlOutput shows.
		for (int index = firstAppended; index < out.size(); index++)
			if (out.get(index) != null && out.get(index).getClass() == Libgav1VideoRenderer.class)
				out.set(index, new GlAv1VideoRenderer(allowedVideoJoiningTimeMs, eventHandler, listener,
						MAX_DROPPED_FRAMES_TO_NOTIFY));
		VideoDecoderLog.renderers(listener, out, firstAppended, extensionRendererMode, enableDecoderFallback);
	}

	/** Swaps the first stock video renderer from {@code from} on for a guarded twin. */
	void guard(
			Context context,
			MediaCodecSelector mediaCodecSelector,
			boolean enableDecoderFallback,
			Handler eventHandler,
			VideoRendererEventListener eventListener,
			long allowedVideoJoiningTimeMs,
			ArrayList<Renderer> out,
			int from) {
		// A negative start index is clamped to 0.
		for (int index = Math.max(0, from); index < out.size(); index++) {
			Renderer renderer = out.get(index);
			// Exact class match, so subclasses, including already-guarded renderers, are skipped.
			if (renderer == null || renderer.getClass() != MediaCodecVideoRenderer.class) continue;
			// Only one renderer is replaced. If construction fails, the stock renderer stays and
			// no later renderer is tried.
			try {
				out.set(index, new GuardedVideoRenderer(context, getCodecAdapterFactory(),
						mediaCodecSelector, allowedVideoJoiningTimeMs, enableDecoderFallback,
						eventHandler, eventListener, MAX_DROPPED_FRAMES_TO_NOTIFY,
						new VideoGuard.Reports(emitter(context))));
			} catch (Throwable t) {
				VideoGuard.sink.line("4K guard: not installed ("
						+ VideoDecoderLog.plain(t.getClass().getSimpleName(), 48) + ")");
			}
			return;
		}
	}

	/** Where guard reports go; overridable. */
	VideoGuard.Emitter emitter(Context context) {
		return VideoGuard.reactEmitter(context);
	}

	@Override
	protected AudioSink buildAudioSink(
			Context context,
			boolean enableFloatOutput,
			boolean enableAudioTrackPlaybackParams) {
		AudioSink defaultSink = super.buildAudioSink(
				context, enableFloatOutput, enableAudioTrackPlaybackParams);
		// Default: passthrough. Only the on-device decode preference wraps the sink,
		// which then checks each compressed track against the device's decoders.
		if (!AudioOutputPrefs.decodeOnDevice(context) || defaultSink == null) {
			Log.i(TAG, "audio output: passthrough (soundbar option off)");
			return defaultSink;
		}
		Log.i(TAG, "audio output: prefer decoding on device; each compressed"
				+ " track is checked against this device's decoders and PCM output");
		return new DecodeOnDeviceSink(defaultSink, HdoRenderersFactory::probe);
	}

	/** One decoder list from the real query; DecodeOnDeviceSink caches the result. */
	static DecodeFilter.Decoders probe(Format format) {
		List<MediaCodecInfo> decoders;
		try {
			// Only non-secure, non-tunneling decoders are queried.
			decoders = MediaCodecUtil.getDecoderInfosSoftMatch(
					MediaCodecSelector.DEFAULT, format, false, false);
		} catch (Throwable throwable) {
			return new DecodeFilter.Decoders(true, 0, false);
		}
		if (decoders == null) return new DecodeFilter.Decoders(true, 0, false);
		boolean any = false;
		for (MediaCodecInfo info : decoders) {
			if (info == null) continue;
			try {
				if (info.isFormatSupported(format)) { any = true; break; }
			} catch (Throwable ignored) {}
		}
		return new DecodeFilter.Decoders(false, decoders.size(), any);
	}

	/**
	 * Reports passthrough tracks that should be decoded on the device as unsupported, so the
	 * renderer decodes them to PCM instead.
	 */
	static final class DecodeOnDeviceSink extends ForwardingAudioSink {
		private final Probe probe;
		/** Decoder query results per track key. */
		private final Map<String, DecodeFilter.Decoders> decoders = new HashMap<>();
		/** Lines already logged, so each is logged once. */
		private final Set<String> logged = new HashSet<>();
		/**
		 * Caps distinct log lines per sink; once 32 are stored, new lines are dropped.
		 */
		private static final int MAX_LOGGED = 32;

		DecodeOnDeviceSink(AudioSink sink, Probe probe) {
			super(sink);
			this.probe = probe;
		}

		/**
		 * {@code true} when this track should be decoded on the device: an unencrypted
		 * passthrough track with a decoder that supports it and an output that accepts
		 * 16-bit PCM with the same channel count and sample rate.
		 */
		boolean decodeLocally(Format format) {
			if (format == null || !DecodeFilter.isPassthroughMime(format.sampleMimeType)) {
				return false;
			}
			String why;
			boolean decode = false;
			try {
				boolean encrypted = format.cryptoType != C.CRYPTO_TYPE_NONE;
				// Encrypted tracks skip the decoder query entirely.
				DecodeFilter.Decoders decoders = encrypted ? null : decoders(format);
				// The PCM check runs only after a usable decoder is found. It asks the wrapped
				// sink whether it takes 16-bit PCM with the track's channel count and sample rate.
				boolean pcm = decoders != null && !decoders.queryFailed
						&& decoders.anySupportsFormat
						&& super.supportsFormat(
								Util.getPcmFormat(C.ENCODING_PCM_16BIT, format.channelCount,
										format.sampleRate));
				why = DecodeFilter.decide(
						format.sampleMimeType, encrypted, decoders, pcm);
				decode = DecodeFilter.DECODE.equals(why);
			} catch (Throwable throwable) {
				why = DecodeFilter.QUERY_FAILED;
			}
			note(format, why);
			return decode;
		}

		/** Cached decoder query, keyed by mime type, codecs, channel count and sample rate. */
		private synchronized DecodeFilter.Decoders decoders(Format format) {
			// For example, the key "audio/eac3|ec-3|6|48000"; null codecs appear as "null".
			String key = format.sampleMimeType + "|" + format.codecs + "|"
					+ format.channelCount + "|" + format.sampleRate;
			DecodeFilter.Decoders found = decoders.get(key);
			if (found == null) {
				DecodeFilter.Decoders probed = probe.decoders(format);
				// A null probe result is stored as a failure. Failures are cached like successes,
				// so a key is not re-queried for the life of the sink.
				found = probed == null
						? new DecodeFilter.Decoders(true, 0, false) : probed;
				decoders.put(key, found);
			}
			return found;
		}

		/** Logs each distinct track decision once, up to {@link #MAX_LOGGED} lines. */
		private synchronized void note(Format format, String why) {
			String description = DecodeFilter.describe(format.sampleMimeType, format.codecs,
					format.channelCount, format.sampleRate);
			String line = DecodeFilter.DECODE.equals(why)
					? "track " + description + ": decoded on device"
					: "track " + description + ": passthrough kept (" + why + ")";
			if (logged.size() < MAX_LOGGED && logged.add(line)) {
				Log.i(TAG, line);
			}
		}

		@Override
		public boolean supportsFormat(Format format) {
			// All three support queries consult decodeLocally, so they agree on which tracks to
			// refuse.
			if (decodeLocally(format)) return false;
			return super.supportsFormat(format);
		}

		@Override
		public int getFormatSupport(Format format) {
			if (decodeLocally(format)) return SINK_FORMAT_UNSUPPORTED;
			return super.getFormatSupport(format);
		}

		@Override
		public AudioOffloadSupport getFormatOffloadSupport(Format format) {
			if (decodeLocally(format)) return AudioOffloadSupport.DEFAULT_UNSUPPORTED;
			return super.getFormatOffloadSupport(format);
		}
	}

	interface Probe { DecodeFilter.Decoders decoders(Format format); }
}
