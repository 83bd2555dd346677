/*
 * Logs video renderer events and can stream per-second frame counters to JS by acting as the
 * dynamic-proxy handler placed in front of a VideoRendererEventListener. wrap builds the proxy.
 * Each proxied call first passes through note, which updates per-session state and writes capped
 * lines through emit, and then goes on to the wrapped listener unchanged. onVideoEnabled starts a
 * frame stream that tick reposts every period on the Ticker, and onVideoDisabled sends a final
 * frame and stops it. note, tick and the feed methods synchronize on the instance, so listener
 * calls and posted ticks share this state under one lock.
 */
package com.tv.hdobox.video;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.media3.common.Format;
import androidx.media3.common.VideoSize;
import androidx.media3.exoplayer.DecoderCounters;
import androidx.media3.exoplayer.Renderer;
import androidx.media3.exoplayer.video.VideoRendererEventListener;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

final class VideoDecoderLog implements InvocationHandler {
  static final String TAG = "HDO-Video";
  static final long FRAME_PERIOD_MS = 1000;
  static final String FRAMES_EVENT = "HdoVideoFrames";
  /**
   * emit stops writing after this many lines for one instance, and its counter is never reset, so
   * enabling video again in the same session does not restore lines.
   */
  static final int MAX_LINES_PER_SESSION = 120;
  static final long DROPPED_LOG_INTERVAL_MS = 10000;
  /**
   * 6 * 60 * 60 = 21600 frames, which at one frame per 1000 ms period caps one stream at six
   * hours.
   */
  static final int MAX_FRAMES_PER_STREAM = 6 * 60 * 60;

  interface Sink {
    void line(String line);
  }

  interface Clock {
    long nowMs();
  }

  interface Feed {
    void frames(String jsonPayload);
  }

  interface FeedFactory {
    Feed of(Context reactContext);
  }

  interface Ticker {
    void post(Runnable runnable, long delayMs);

    void cancel(Runnable runnable);
  }

  /**
   * These are static and replaceable: assigning a new Sink, Clock or FeedFactory changes the
   * output, time base or feed source for every later call on every instance.
   */
  static Sink sink = line -> Log.i(TAG, line);
  /**
   * elapsedRealtime counts milliseconds since boot, so the differences logged between stamps do
   * not move with wall-clock changes; wall time in frames comes separately from currentTimeMillis.
   */
  static Clock clock = SystemClock::elapsedRealtime;
  static FeedFactory feeds = VideoDecoderLog::reactFeed;

  /**
   * Both counters start at 0 and are read with incrementAndGet, so the first session and the first
   * stream are numbered 1, leaving stream 0 free to mean no stream is running.
   */
  private static final AtomicInteger SESSIONS = new AtomicInteger();
  private static final AtomicInteger STREAMS = new AtomicInteger();

  final int session;
  /**
   * The real listener, which receives every proxied call after logging.
   */
  private final Object delegate;

  private int lines;
  /**
   * A value of -1 marks a moment that has not happened yet, and the latency parts of the lines are
   * omitted until it has.
   */
  private long enabledAt = -1;
  private int decoderInits;
  private long decoderAt = -1;
  @Nullable private String decoder;
  private boolean firstFrameLogged;
  private long droppedLoggedAt = -1;
  /**
   * droppedUnlogged collects drops between dropped-frame lines, while droppedTotal runs for the
   * life of the instance and is never reset.
   */
  private int droppedUnlogged;
  private int droppedTotal;
  private int firstFramesAfter;
  @Nullable private String lastSize;
  @Nullable private String lastInput;
  /**
   * Captured at onVideoEnabled. tick reads it each period, and once it is null the stream ends.
   */
  @Nullable private DecoderCounters counters;

  // Frame feed state.
  private final @Nullable Feed feed;
  private final @Nullable Ticker ticker;
  private int stream;
  private int seq;
  private int feedFailures;
  private long firstFrameAt = -1;
  @Nullable private String inputCodec;
  private int inputWidth;
  private int inputHeight;

  /**
   * One shared Runnable instance lets cancel remove exactly the tick that was posted, since
   * Handler.removeCallbacks matches by identity.
   */
  private final Runnable tick = this::tick;

  private VideoDecoderLog(Object delegate, @Nullable Feed feed, @Nullable Ticker ticker) {
    this.delegate = delegate;
    this.session = SESSIONS.incrementAndGet();
    this.feed = feed;
    // The ticker is dropped when there is no feed, so startFeed and stopFeed see either both or
    // neither.
    this.ticker = feed == null ? null : ticker;
  }

  static VideoRendererEventListener wrap(VideoRendererEventListener delegate) {
    return wrap(delegate, null, null);
  }

  /**
   * Wraps the listener in a logging proxy. With a React context and a handler it also streams
   * frame counters to JS once per period. Returns the listener itself if the proxy cannot be
   * built.
   */
  static VideoRendererEventListener wrap(
      VideoRendererEventListener delegate, @Nullable Context context, @Nullable Handler handler) {
    if (delegate == null) {
      return null;
    }
    @Nullable Feed feed = null;
    @Nullable Ticker ticker = null;
    // The feed needs both a context and a handler. reactFeed returns null for a non-React context,
    // which leaves no feed and therefore no ticker.
    if (context != null && handler != null) {
      try {
        feed = feeds.of(context);
        ticker = handlerTicker(handler);
      } catch (Throwable feedFailure) {
        // Telemetry wiring must never break playback
        feed = null;
        ticker = null;
      }
    }
    // If the proxy cannot be built, the bare delegate is returned: events still arrive, only the
    // logging is lost.
    try {
      Object proxy =
          Proxy.newProxyInstance(
              VideoRendererEventListener.class.getClassLoader(),
              new Class<?>[] {VideoRendererEventListener.class},
              new VideoDecoderLog(delegate, feed, ticker));
      return (VideoRendererEventListener) proxy;
    } catch (Throwable wrapFailure) {
      // Telemetry must never break playback
      return delegate;
    }
  }

  static Ticker handlerTicker(Handler handler) {
    return new Ticker() {
      @Override
      public void post(Runnable runnable, long delayMs) {
        handler.postDelayed(runnable, delayMs);
      }

      @Override
      public void cancel(Runnable runnable) {
        handler.removeCallbacks(runnable);
      }
    };
  }

  static Feed reactFeed(Context context) {
    if (!(context instanceof ReactContext)) {
      return null;
    }
    ReactContext reactContext = (ReactContext) context;
    // Each payload is emitted as an HdoVideoFrames device event, and the emitter module is looked
    // up again on every send.
    return json ->
        reactContext
            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
            .emit(FRAMES_EVENT, json);
  }

  /**
   * Logs the simple class names of the built renderers from {@code first} on, with the
   * extension mode and whether decoder fallback is on. Never throws.
   */
  static void renderers(
      VideoRendererEventListener listener,
      List<Renderer> built,
      int first,
      int extensionMode,
      boolean decoderFallback) {
    try {
      // A listener that came from wrap labels the line with its session and counts toward that
      // session's line cap; any other listener writes straight to the sink with no cap.
      VideoDecoderLog log = of(listener);
      StringBuilder names = new StringBuilder();
      // A negative first is clamped to 0, and a first past the end gives an empty "[]".
      for (int i = Math.max(0, first); i < built.size(); i++) {
        Renderer renderer = built.get(i);
        if (names.length() > 0) {
          names.append(", ");
        }
        names.append(renderer == null ? "null" : plain(renderer.getClass().getSimpleName(), 48));
      }
      String label = log == null ? "video" : "session " + log.session;
      String line =
          label
              + ": video renderers ["
              + names
              + "] extension mode "
              + extensionMode
              + ", decoder fallback "
              + (decoderFallback ? "on" : "off");
      if (log != null) {
        log.emit(line);
      } else {
        sink.line(line);
      }
    } catch (Throwable logFailure) {
      // Telemetry must never break playback
    }
  }

  /** Null unless the listener came out of {@link #wrap}. */
  @Nullable
  static VideoDecoderLog of(Object listener) {
    if (listener == null || !Proxy.isProxyClass(listener.getClass())) {
      return null;
    }
    java.lang.reflect.InvocationHandler handler = Proxy.getInvocationHandler(listener);
    return handler instanceof VideoDecoderLog ? (VideoDecoderLog) handler : null;
  }

  @Override
  public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
    // Object methods are answered on the proxy itself, with equals by identity, and never reach
    // note or the delegate.
    if (method.getDeclaringClass() == Object.class) {
      switch (method.getName()) {
        case "equals":
          return args != null && args.length == 1 && proxy == args[0];
        case "hashCode":
          return System.identityHashCode(proxy);
        case "toString":
          return "VideoDecoderLog(session " + session + ")";
        default:
          break;
      }
    }
    try {
      note(method.getName(), args);
    } catch (Throwable logFailure) {
      // Telemetry must never break playback
    }
    // The InvocationTargetException is unwrapped so the caller sees the delegate's own exception
    // rather than the reflection wrapper.
    try {
      return method.invoke(delegate, args);
    } catch (InvocationTargetException thrown) {
      Throwable cause = thrown.getCause();
      throw cause != null ? cause : thrown;
    }
  }

  private synchronized void note(String name, @Nullable Object[] args) {
    // One timestamp is shared by every measurement made for this event.
    long now = clock.nowMs();
    switch (name) {
      case "onVideoEnabled":
        enabledAt = now;
        firstFrameLogged = false;
        firstFramesAfter = 0;
        if (args != null && args.length > 0 && args[0] instanceof DecoderCounters) {
          counters = (DecoderCounters) args[0];
        }
        emit("session " + session + ": video enabled");
        startFeed();
        break;
      case "onVideoDecoderInitialized":
        decoderInits++;
        decoderAt = now;
        // A new decoder re-arms the first-frame line, so each decoder gets its own first-frame
        // latency.
        firstFrameLogged = false;
        decoder =
            args != null && args.length > 0 && args[0] instanceof String
                ? plain((String) args[0], 64)
                : "?";
        // When the third argument is a Long, it is logged as the init duration.
        String init = args != null && args.length > 2 && args[2] instanceof Long
            ? ", init " + args[2] + " ms" : "";
        // Example: enabled at 1000, decoder "c2.android.av1.decoder" with 35 at 1200 gives
        // "session 1: decoder c2.android.av1.decoder (software), init 35 ms, 200 ms after enable".
        emit(
            "session "
                + session
                + ": decoder "
                + decoder
                + " ("
                + kind(decoder)
                + ")"
                + init
                + (enabledAt >= 0 ? ", " + (now - enabledAt) + " ms after enable" : "")
                + (decoderInits > 1 ? ", decoder " + decoderInits + " in this session" : ""));
        break;
      case "onVideoInputFormatChanged":
        if (args != null && args.length > 0 && args[0] instanceof Format) {
          Format format = (Format) args[0];
          // The codec and size for frames are refreshed on every call, even when the log line
          // below is deduplicated. A negative width or height, such as Format.NO_VALUE, becomes 0.
          inputCodec = codecShort(format.sampleMimeType);
          inputWidth = Math.max(0, format.width);
          inputHeight = Math.max(0, format.height);
          String input = describe(format);
          // Only the previous input is compared, so formats A, B, A produce three lines.
          if (!input.equals(lastInput)) {
            lastInput = input;
            emit("session " + session + ": input " + input);
          }
        }
        break;
      case "onVideoSizeChanged":
        if (args != null && args.length > 0 && args[0] instanceof VideoSize) {
          VideoSize size = (VideoSize) args[0];
          String text =
              size.width
                  + "x"
                  + size.height
                  + (size.pixelWidthHeightRatio != 1 && size.pixelWidthHeightRatio > 0
                      ? String.format(Locale.ROOT, " par %.3f", size.pixelWidthHeightRatio)
                      : "");
          if (!text.equals(lastSize)) {
            lastSize = text;
            emit("session " + session + ": output size " + text);
          }
        }
        break;
      case "onRenderedFirstFrame":
        // Only the first rendered frame of a stream is stamped; startFeed clears the stamp, and
        // the stamp feeds the "f" field.
        if (firstFrameAt < 0) {
          firstFrameAt = now;
        }
        if (!firstFrameLogged) {
          firstFrameLogged = true;
          emit(
              "session "
                  + session
                  + ": first frame"
                  + (decoderAt >= 0 ? " " + (now - decoderAt) + " ms after decoder init" : "")
                  + (enabledAt >= 0 ? ", " + (now - enabledAt) + " ms after enable" : "")
                  + (decoder != null ? " (" + kind(decoder) + ")" : ""));
        } else {
          // Repeat first-frame callbacks under the same decoder are counted and reported at
          // disable.
          firstFramesAfter++;
        }
        break;
      case "onDroppedFrames":
        if (args != null && args.length > 0 && args[0] instanceof Integer) {
          int frames = (Integer) args[0];
          droppedTotal += frames;
          droppedUnlogged += frames;
          // Example with drops at 0, 4000, 9000 and 10000 ms: the first drop is logged at once,
          // and the line at 10000 reports the drops from 4000, 9000 and 10000 together.
          if (droppedLoggedAt < 0 || now - droppedLoggedAt >= DROPPED_LOG_INTERVAL_MS) {
            droppedLoggedAt = now;
            String rendered = rendered();
            emit(
                "session "
                    + session
                    + ": dropped "
                    + droppedUnlogged
                    + " frames (total "
                    + droppedTotal
                    + rendered
                    + ")");
            droppedUnlogged = 0;
          }
        }
        break;
      case "onVideoCodecError":
        emit(
            "session "
                + session
                + ": codec error "
                + (args == null || args.length == 0 || args[0] == null
                    ? "?"
                    : plain(args[0].getClass().getSimpleName(), 64))
                + (decoder != null ? " (" + kind(decoder) + ")" : ""));
        break;
      case "onVideoDecoderReleased":
        emit("session " + session + ": decoder released");
        break;
      case "onVideoDisabled":
        // Counters passed to disable take precedence over the ones captured at enable.
        DecoderCounters tally =
            args != null && args.length > 0 && args[0] instanceof DecoderCounters
                ? (DecoderCounters) args[0]
                : counters;
        StringBuilder line = new StringBuilder("session " + session + ": video disabled");
        if (tally != null) {
          tally.ensureUpdated();
          line
              .append(": rendered ")
              .append(tally.renderedOutputBufferCount)
              .append(", dropped ")
              .append(tally.droppedBufferCount)
              .append(" (longest run ")
              .append(tally.maxConsecutiveDroppedBufferCount)
              .append("), skipped ")
              .append(tally.skippedOutputBufferCount)
              .append(", dropped to keyframe ")
              .append(tally.droppedToKeyframeCount)
              .append(", decoder inits ")
              .append(tally.decoderInitCount);
        }
        if (firstFramesAfter > 0) {
          line.append(", first frames after seeks ").append(firstFramesAfter);
        }
        emit(line.toString());
        // stopFeed runs before counters is cleared so the end frame uses the final tally. Clearing
        // counters afterwards makes any tick still pending end the stream.
        stopFeed(tally);
        counters = null;
        enabledAt = -1;
        break;
      default:
        break;
    }
  }

  // Sends one frame per period until the counters are gone, the frame cap is reached or the feed fails.
  synchronized void tick() {
    // This guards against a tick that runs after the stream has stopped or when there is no feed.
    if (stream == 0 || feed == null) {
      return;
    }
    DecoderCounters current = counters;
    if (current == null) {
      // Counters gone: end the stream
      stream = 0;
      return;
    }
    if (seq >= MAX_FRAMES_PER_STREAM) {
      stream = 0;
      return;
    }
    // The next tick is posted only while sends keep succeeding or stay under the failure limit.
    if (send(frame(current, false))) {
      ticker.post(tick, FRAME_PERIOD_MS);
    } else {
      stream = 0;
    }
  }

  private synchronized void startFeed() {
    if (feed == null || ticker == null) {
      return;
    }
    // Enabling again cancels the old tick so two repost chains never run at once.
    if (stream != 0) {
      ticker.cancel(tick);
    }
    // Stream numbers are global across instances, so JS can tell streams apart even between
    // sessions.
    stream = STREAMS.incrementAndGet();
    seq = 0;
    feedFailures = 0;
    firstFrameAt = -1;
    // The first frame goes out one period after enable.
    ticker.post(tick, FRAME_PERIOD_MS);
  }

  private synchronized void stopFeed(@Nullable DecoderCounters tally) {
    if (stream == 0 || feed == null || ticker == null) {
      return;
    }
    ticker.cancel(tick);
    if (tally != null) {
      // The result of sending the end frame is ignored, because the stream ends either way.
      send(frame(tally, true));
    }
    stream = 0;
  }

  private String frame(DecoderCounters current, boolean end) {
    // ensureUpdated is required: the live counters are only merged once it is called
    current.ensureUpdated();
    long now = clock.nowMs();
    // The letter is h for hardware, s for software, x for any other kind such as extension
    // software, and u when no decoder has been seen.
    String code =
        decoder == null
            ? "u"
            : kind(decoder).equals("hardware")
                ? "h"
                : kind(decoder).equals("software") ? "s" : "x";
    // q counts from 0 through the post-increment, t is elapsed time and a is wall time, f is ms
    // since the first frame or -1, c, w and h appear only after an input format, and e appears
    // only on the end frame. Every string value comes from a fixed set, so no escaping is done.
    return "{\"v\":1,\"s\":"
        + session
        + ",\"n\":"
        + stream
        + ",\"q\":"
        + (seq++)
        + ",\"t\":"
        + now
        + ",\"r\":"
        + current.renderedOutputBufferCount
        + ",\"a\":"
        + System.currentTimeMillis()
        + ",\"d\":"
        + current.droppedBufferCount
        + ",\"f\":"
        + (firstFrameAt < 0 ? -1 : now - firstFrameAt)
        + ",\"i\":"
        + decoderInits
        + ",\"k\":\""
        + code
        + "\""
        + (inputCodec == null
            ? ""
            : ",\"c\":\"" + inputCodec + "\",\"w\":" + inputWidth + ",\"h\":" + inputHeight)
        + (end ? ",\"e\":1" : "")
        + "}";
  }

  // Three consecutive failures stop the stream.
  private boolean send(@Nullable String payload) {
    // Success resets the count. The first and second consecutive failures return true (1 < 3, 2 <
    // 3), and the third returns false.
    try {
      feed.frames(payload);
      feedFailures = 0;
      return true;
    } catch (Throwable feedFailure) {
      return ++feedFailures < 3;
    }
  }

  private String rendered() {
    // With no counters, the dropped line omits the rendered part.
    DecoderCounters current = counters;
    if (current == null) {
      return "";
    }
    current.ensureUpdated();
    return ", rendered " + current.renderedOutputBufferCount;
  }

  private synchronized void emit(String line) {
    // The 120th line carries the limit note, and the 121st and later lines are discarded.
    if (lines >= MAX_LINES_PER_SESSION) {
      return;
    }
    lines++;
    sink.line(
        lines == MAX_LINES_PER_SESSION ? line + " (log limit reached for this session)" : line);
  }

  static String kind(@Nullable String decoderName) {
    if (decoderName == null) {
      return "unknown";
    }
    // Order matters: the software prefixes are checked before the generic omx. and c2. rule.
    // "OMX.google.h264.decoder" is software, while "OMX.qcom.video.decoder.avc" falls through to
    // hardware.
    String name = decoderName.toLowerCase(Locale.ROOT);
    if (name.startsWith("arc.")) {
      return "hardware";
    }
    if (name.startsWith("omx.google.")
        || name.startsWith("omx.ffmpeg.")
        || (name.startsWith("omx.sec.") && name.contains(".sw."))
        || name.equals("omx.qcom.video.decoder.hevcswvdec")
        || name.startsWith("c2.android.")
        || name.startsWith("c2.google.")) {
      return "software";
    }
    if (name.startsWith("omx.") || name.startsWith("c2.")) {
      return "hardware";
    }
    // Any name without an arc., omx. or c2. prefix lands here.
    return "extension software";
  }

  static String codecShort(@Nullable String mime) {
    if (mime == null) {
      return "other";
    }
    // Matching is exact and case-sensitive, and any other type, or null, maps to "other".
    switch (mime) {
      case "video/avc":
        return "avc";
      case "video/hevc":
        return "hevc";
      case "video/av01":
        return "av1";
      case "video/x-vnd.on2.vp9":
        return "vp9";
      case "video/dolby-vision":
        return "dv";
      default:
        return "other";
    }
  }

  static String describe(Format format) {
    // Example: "video/hevc" with codecs "hvc1.2.4.L153.B0" at 3840x2160 and 23.976 fps gives "hevc
    // (hvc1.2.4.L153.B0) 3840x2160 23.976fps".
    String codec =
        plain(
            format.sampleMimeType == null
                ? "?"
                : format.sampleMimeType.startsWith("video/")
                    ? format.sampleMimeType.substring(6)
                    : format.sampleMimeType,
            24);
    String dims = (format.width > 0 ? String.valueOf(format.width) : "?")
        + "x"
        + (format.height > 0 ? String.valueOf(format.height) : "?");
    String fps = format.frameRate > 0 ? String.format(Locale.ROOT, " %.3ffps", format.frameRate) : "";
    return codec
        + (format.codecs != null && format.codecs.matches("[A-Za-z0-9.\\-]{1,24}")
            ? " (" + format.codecs + ")"
            : "")
        + " " + dims + fps;
  }

  /** Untrusted metadata never reaches the log verbatim: only a short identifier-safe subset. */
  static String plain(@Nullable String value, int max) {
    if (value == null) {
      return "?";
    }
    // Each disallowed character becomes '?', so "OMX qcom" becomes "OMX?qcom". Output stops at max
    // characters, and an empty input returns "?".
    StringBuilder out = new StringBuilder(Math.min(value.length(), max));
    for (int i = 0; i < value.length() && out.length() < max; i++) {
      char c = value.charAt(i);
      boolean keep =
          (c >= 'a' && c <= 'z')
              || (c >= 'A' && c <= 'Z')
              || (c >= '0' && c <= '9')
              || c == '.'
              || c == '_'
              || c == '-';
      out.append(keep ? c : '?');
    }
    return out.length() == 0 ? "?" : out.toString();
  }
}
