package com.tv.hdobox.video;

import android.content.Context;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MimeTypes;
import androidx.media3.exoplayer.ExoPlaybackException;
import androidx.media3.exoplayer.RendererCapabilities;
import androidx.media3.exoplayer.mediacodec.MediaCodecInfo;
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Guards that keep 4K-class video on hardware decoders, and report what they refused to the
 * log and, when a React context is available, to JS.
 */
public final class VideoGuard {
  static final String TAG = "HDO-Video";
  static final String EVENT = "HdoVideoGuard";

  // 4K-class thresholds
  static final int MIN_WIDTH = 3500;
  /**
   * Either dimension alone is enough. 3840x1600 qualifies by width.
   */
  static final int MIN_HEIGHT = 2000;

  static final int MAX_REPORTS = 16;

  interface Sink {
    void line(String line);
  }

  interface Clock {
    long wallMs();
  }

  interface Emitter {
    void report(String jsonPayload);
  }

  static Sink sink =
      new Sink() {
        @Override
        public void line(String line) {
          Log.i(TAG, line);
        }
      };
  static Clock clock =
      new Clock() {
        @Override
        public long wallMs() {
          return System.currentTimeMillis();
        }
      };

  private VideoGuard() {}

  /** True only for a video format at or above the 4K-class thresholds. */
  static boolean fourKClass(@Nullable Format format) {
    return format != null
        && format.sampleMimeType != null
        && MimeTypes.isVideo(format.sampleMimeType)
        && (format.width >= MIN_WIDTH || format.height >= MIN_HEIGHT);
  }

  /** A hardware-accelerated, not software-only decoder whose name also reads as hardware. */
  static boolean hardware(@Nullable MediaCodecInfo info) {
    // All three checks must agree. A decoder flagged hardware whose name reads as software is
    // rejected.
    return info != null
        && info.hardwareAccelerated
        && !info.softwareOnly
        && "hardware".equals(VideoDecoderLog.kind(info.name));
  }

  /** The SDK's own per-stream verdict; an exception means unknown, and unknown is not safe. */
  static boolean supports(MediaCodecInfo info, Format format) {
    try {
      return info.isFormatSupported(format);
    } catch (Throwable sdkFailure) {
      return false;
    }
  }

  /** The selection-time guard: a 4K-class format without a capable hardware decoder is unsupported. */
  static int capability(
      int support,
      MediaCodecSelector selector,
      Format format,
      @Nullable Reports reports) {
    // A format that is not 4K-class, or whose type is already unsupported, passes through
    // untouched.
    if (!fourKClass(format) || RendererCapabilities.getFormatSupport(support) == C.FORMAT_UNSUPPORTED_TYPE) {
      return support;
    }
    List<MediaCodecInfo> infos;
    try {
      // Decoders are listed with no secure and no tunneling requirement.
      infos = MediaCodecUtil.getDecoderInfosSoftMatch(selector, format, false, false);
    } catch (Throwable regression) { // decoder-info retrieval failed: fail closed
      infos = Collections.emptyList();
    }
    int hardware = 0;
    int software = 0;
    for (MediaCodecInfo info : infos) {
      if (hardware(info) && supports(info, format)) {
        hardware++;
      } else {
        software++;
      }
    }
    if (hardware > 0) {
      return support;
    }
    if (reports != null) {
      reports.report("unsupported", "format", format, 0, software);
    }
    // The original support value is replaced as a whole, so its other capability flags are not
    // carried over.
    return RendererCapabilities.create(C.FORMAT_UNSUPPORTED_SUBTYPE);
  }

  /** The create-time guard: drop software, keep what the SDK accepts. */
  static List<MediaCodecInfo> decoders(
      @Nullable List<MediaCodecInfo> infos,
      @Nullable Format format,
      @Nullable Reports reports) {
    // The same list instance is returned when there is no filtering to do.
    if (infos == null || !fourKClass(format)) {
      return infos;
    }
    ArrayList<MediaCodecInfo> kept = new ArrayList<>();
    for (MediaCodecInfo info : infos) {
      if (hardware(info) && supports(info, format)) {
        kept.add(info);
      }
    }
    // This is called on every pass. Reports deduplicates and bounds what is actually logged or
    // emitted.
    if (reports != null) {
      reports.report(
          kept.isEmpty() ? "unsupported" : "hardware", "decoder", format, kept.size(),
          infos.size() - kept.size());
    }
    // The result may be empty, leaving no decoder to create.
    return kept;
  }

  /**
   * The refusal for a 4K-class format, logged; null for any other format. Never throws.
   */
  public static Throwable softwareRefused(Format format) {
    try {
      // Null means no refusal. Only 4K-class formats are refused.
      if (!fourKClass(format)) return null;
      sink.line(
          "4K guard: software AV1 refused "
              + VideoDecoderLog.codecShort(format.sampleMimeType)
              + " "
              + format.width
              + "x"
              + format.height);
      return new IllegalStateException("4K-class video is not decoded in software");
    } catch (Throwable guardFailure) {
      return null; // a guard that cannot answer must not change what plays
    }
  }

  /**
   * True = keep the engine (no VLC takeover): only a renderer failure on a 4K-class format with
   * a decoder error code qualifies. Never throws.
   */
  public static boolean keepEngine(Throwable cause) {
    try {
      if (!(cause instanceof ExoPlaybackException)) return false;
      ExoPlaybackException playback = (ExoPlaybackException) cause;
      if (playback.type != ExoPlaybackException.TYPE_RENDERER) return false; // not a renderer failure
      if (!fourKClass(playback.rendererFormat)) return false;
      boolean decoderFailure =
          playback.errorCode >= ExoPlaybackException.ERROR_CODE_DECODER_INIT_FAILED
              && playback.errorCode
                  <= ExoPlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED; // 4001..4005
      if (!decoderFailure) return false;
      sink.line(
          "4K guard: no VLC takeover for a 4K-class decoder error "
              + playback.errorCode
              + " "
              + VideoDecoderLog.codecShort(playback.rendererFormat.sampleMimeType)
              + " "
              + playback.rendererFormat.width
              + "x"
              + playback.rendererFormat.height);
      return true;
    } catch (Throwable guardFailure) {
      return false; // a guard that cannot answer must not change what plays
    }
  }

  @Nullable
  static Emitter reactEmitter(Context context) {
    if (!(context instanceof ReactContext)) {
      return null;
    }
    ReactContext react = (ReactContext) context;
    return new Emitter() {
      @Override
      public void report(String jsonPayload) {
        react.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
            .emit(EVENT, jsonPayload);
      }
    };
  }

  static String json(
      String guard,
      String scope,
      Format format,
      int hardwareDecoders,
      int softwareDecoders,
      long wallMs) {
    // Values are not escaped. This holds as long as guard and scope are the fixed literals used in
    // this file and the codec goes through codecShort.
    return "{\"v\":1,\"g\":\""
        + guard
        + "\",\"p\":\""
        + scope
        + "\",\"c\":\""
        + VideoDecoderLog.codecShort(format.sampleMimeType)
        + "\",\"w\":"
        + Math.max(0, format.width)
        + ",\"h\":"
        + Math.max(0, format.height)
        + ",\"hw\":"
        + hardwareDecoders
        + ",\"sw\":"
        + softwareDecoders
        + ",\"a\":"
        + wallMs
        + "}";
  }

  /** Once per (guard, scope, format) per instance, bounded. */
  static final class Reports {
    private final Emitter emitter;
    private final ArrayList<String> sent = new ArrayList<>();

    Reports(@Nullable Emitter emitter) {
      this.emitter = emitter;
    }

    synchronized void report(
        String guard, String scope, Format format, int hardwareDecoders, int softwareDecoders) {
      try {
        // The key uses the raw MIME type, so two types both logged as "other" still count as
        // separate reports.
        String key =
            guard
                + '|'
                + scope
                + '|'
                + format.sampleMimeType
                + '|'
                + format.width
                + 'x'
                + format.height;
        if (sent.size() >= MAX_REPORTS || sent.contains(key)) {
          return;
        }
        sent.add(key);
        sink.line(
            "4K guard: "
                + guard
                + " ("
                + scope
                + ") "
                + VideoDecoderLog.codecShort(format.sampleMimeType)
                + " "
                + Math.max(0, format.width)
                + "x"
                + Math.max(0, format.height)
                + ", hardware decoders "
                + hardwareDecoders
                + ", other decoders "
                + softwareDecoders);
        if (emitter != null) {
          emitter.report(
              json(guard, scope, format, hardwareDecoders, softwareDecoders, clock.wallMs()));
        }
      } catch (Throwable reporting) {
        // a reporting fault must not change what plays or whether it plays
      }
    }
  }
}
