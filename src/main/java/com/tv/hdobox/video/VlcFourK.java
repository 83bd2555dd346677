package com.tv.hdobox.video;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.Player;
import androidx.media3.common.Tracks;
import androidx.media3.exoplayer.mediacodec.MediaCodecInfo;
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.lang.reflect.Field;
import java.util.Locale;
import java.util.WeakHashMap;

import org.videolan.libvlc.Media;
import org.videolan.libvlc.interfaces.IMedia;

/**
 * Guards VLC playback of 4K-class video.
 *
 * Policy:
 *   - A 4K-class track (width 3500+ or height 2000+) the hardware cannot
 *     decode: VLC is not started; one report goes out to JS.
 *   - A 4K-class track the hardware can decode: hardware only, with
 *     :codec=mediacodec_ndk,mediacodec_jni,none - the trailing "none" keeps
 *     libVLC from falling back to a software decoder.
 * Everything below 4K is untouched.
 *
 * Sizes are read from VLC itself: the Media header is parsed asynchronously
 * before playback, capped at HEADER_CAP_MS, then setHWDecoderEnabled or the
 * hardware-only options are applied. Caching is raised for 4K sources.
 */
public final class VlcFourK {

  static final String TAG = "HDO-Video";
  // Name of the event that carries the report to JS.
  static final String EVENT = "HdoVideoGuard";

  /**
   * UNKNOWN makes begin() read the header. Once set to BELOW or FOURK, the verdict is kept for
   * later calls on the same key.
   */
  static final int UNKNOWN = -1; // header not (yet) read
  static final int BELOW = 0;
  static final int FOURK = 1;

  // A track is 4K-class from this width or from this height on.
  static final int MIN_WIDTH = 3500;
  /**
   * Either dimension is enough: 3840x1608 is 4K-class by width alone, 1920x1080 is not.
   */
  static final int MIN_HEIGHT = 2000;

  // Timeout handed to the asynchronous header parse.
  static final int HEADER_MS = 3000;
  // Worst-case unlock; the listener releases immediately when VLC has the
  // header.
  static final int HEADER_CAP_MS = 3500;

  static final String HARDWARE_ONLY = ":codec=mediacodec_ndk,mediacodec_jni,none";

  // Guard state per host or view.
  private static final WeakHashMap<Object, State> STATES = new WeakHashMap<Object, State>();

  private VlcFourK() {
  }

  /**
   * width, height and codec only mean something once kind is no longer UNKNOWN.
   */
  static final class State {
    int kind = UNKNOWN;
    int width;
    int height;
    String codec = "other";
    boolean reported; // set once the hardware-only failure has been reported
  }

  /**
   * Created on first use. WeakHashMap holds keys weakly, so a state goes away with its host or
   * view.
   */
  static State state(Object key) {
    State s = STATES.get(key);
    if (s == null) {
      s = new State();
      STATES.put(key, s);
    }
    return s;
  }

  /** Whether a size is 4K-class. */
  static boolean fourKClass(int width, int height) {
    return width >= MIN_WIDTH || height >= MIN_HEIGHT;
  }

  /** Codec family of a MIME type or codec name. */
  static String codec(String mime) {
    String m = mime == null ? "" : mime.toLowerCase(Locale.ROOT);
    // Families are tried in this order; a name matching several takes the first. The short Dolby
    // Vision codes match only whole. For example, "hev1.1.6.L150" gives hevc, "avc1.640028" gives
    // avc, and null gives other.
    if (m.contains("dolby") || m.equals("dvhe") || m.equals("dvh1") || m.equals("dvav")) return "dv";
    if (m.contains("hevc") || m.contains("h265") || m.contains("hvc1") || m.contains("hev1")) return "hevc";
    if (m.contains("av01") || m.contains("av1")) return "av1";
    if (m.contains("vp9") || m.contains("vp09") || m.contains("vp90")) return "vp9";
    if (m.contains("avc") || m.contains("h264")) return "avc";
    return "other";
  }

  private static Handler mainHandler;

  static Handler handler() {
    if (mainHandler == null) {
      mainHandler = new Handler(Looper.getMainLooper());
    }
    return mainHandler;
  }

  /** codec family -> MIME (null: unknown family). */
  static String mime(String family) {
    switch (family) {
      case "hevc": return "video/hevc";
      case "avc": return "video/avc";
      case "av1": return "video/av01";
      case "vp9": return "video/x-vnd.on2.vp9";
      case "dv": return "video/dolby-vision";
      default: return null;
    }
  }

  /** Whether a hardware decoder for the family supports the size:
   * accelerated, not software-only, by name too, and advertising the size at
   * any frame rate. Families without a MIME type count as supported. */
  static boolean hardwareFor(String family, int width, int height) {
    String mime = mime(family);
    if (mime == null) {
      return true; // unknown families keep the previous behaviour
    }
    try {
      // Only non-secure, non-tunneling decoders are listed. A decoder counts only if its flags and
      // its name all say hardware.
      for (MediaCodecInfo info : MediaCodecUtil.getDecoderInfos(mime, false, false)) {
        if (info == null || !info.hardwareAccelerated || info.softwareOnly || softwareName(info.name)) {
          continue;
        }
        if (info.isVideoSizeAndRateSupportedV21(width, height, -1)) {
          return true;
        }
      }
    } catch (Throwable ignored) {
    }
    // A failed decoder lookup counts as no hardware, so a 4K-class source is refused rather than
    // played in software.
    return false;
  }

  /** Decoder names that are software whatever their flags say. */
  static boolean softwareName(String name) {
    String n = name == null ? "" : name.toLowerCase(Locale.ROOT);
    return n.startsWith("omx.google.")
        || n.startsWith("omx.ffmpeg.")
        || n.startsWith("c2.android.")
        || n.startsWith("c2.google.")
        || n.startsWith("omx.sec.") && n.contains(".sw.")
        || n.contains("swvdec");
  }

  // ---------- EXO view (sizes from the player's track list) ----------

  /**
   * Returns {maxWidth, maxHeight, sawVideo, anySupported} of the player's
   * video tracks, where the size is that of the largest 4K-class track, or
   * null if the object is no Player. The codec family goes to codecOut[0].
   */
  static int[] exoVideo(Object player, String[] codecOut) {
    if (!(player instanceof Player)) {
      return null;
    }
    int maxWidth = 0;
    int maxHeight = 0;
    boolean sawVideo = false;
    boolean anySupported = false;
    for (Tracks.Group group : ((Player) player).getCurrentTracks().getGroups()) {
      if (group.getType() != C.TRACK_TYPE_VIDEO) {
        continue;
      }
      for (int i = 0; i < group.length; i++) {
        Format format = group.getTrackFormat(i);
        if (format == null) {
          continue;
        }
        if (group.isTrackSupported(i)) {
          anySupported = true;
        }
        // Tracks without a known width or height are skipped and do not count as video.
        if (format.width > 0 || format.height > 0) {
          sawVideo = true;
          if (fourKClass(format.width, format.height)
              && (long) format.width * format.height >= (long) maxWidth * maxHeight) {
            maxWidth = format.width;
            maxHeight = format.height;
            codecOut[0] = codec(format.sampleMimeType);
          } else if (codecOut[0] == null) {
            codecOut[0] = codec(format.sampleMimeType);
          }
        }
      }
    }
    return new int[]{maxWidth, maxHeight, sawVideo ? 1 : 0, anySupported ? 1 : 0};
  }

  /** Takes the verdict from the EXO player's tracks unless one is known
   * already. */
  public static void exo(Object host, Object player) {
    try {
      State s = state(host);
      // A known verdict is never replaced by EXO's tracks.
      if (s.kind != UNKNOWN) {
        return;
      }
      String[] codec = new String[1];
      int[] r = exoVideo(player, codec);
      if (r == null || r[2] == 0) {
        return; // no sized video track: VLC gets its own verdict
      }
      s.codec = codec[0] == null ? "other" : codec[0];
      // exoVideo() records only 4K-class sizes, so a nonzero size here means a 4K-class track was
      // found.
      if (r[0] > 0 || r[1] > 0) {
        s.kind = FOURK;
        s.width = r[0];
        s.height = r[1];
        sink.line("4K guard: VLC takes over 4K-class " + s.codec + " " + s.width + "x" + s.height + " from EXO");
      } else {
        s.kind = BELOW;
      }
    } catch (Throwable ignored) {
    }
  }

  /**
   * forceFourK marks the target FOURK even when the source is BELOW or UNKNOWN; the size is copied
   * as it stands, possibly 0x0. reported is not copied.
   */
  public static void inherit(Object from, Object to, boolean forceFourK) {
    State source = state(from);
    State target = state(to);
    target.kind = forceFourK ? FOURK : source.kind;
    target.width = source.width;
    target.height = source.height;
    target.codec = source.codec;
  }

  // ---------- VLC host ----------

  public interface Host {
    boolean hostClosed();
    void hostPlay(Media media, boolean hardwareOnly);
    void hostFail();
  }

  interface Sink {
    void line(String s);
  }

  interface Clock {
    long wallMs();
  }

  static Sink sink = new Sink() {
    @Override
    public void line(String s) {
      Log.i(TAG, s);
    }
  };

  static Clock clock = new Clock() {
    @Override
    public long wallMs() {
      return System.currentTimeMillis();
    }
  };

  /** Parse the header before playback; a known verdict plays at once. The
   * wait is capped at HEADER_CAP_MS. The flag turns the hardware decoder off
   * for media below 4K. */
  public static void begin(final Media media, final Host host, final boolean software) {
    // A known verdict skips the header read, so a restart for the same host plays at once.
    State s = state(host);
    if (s.kind != UNKNOWN) {
      play(media, host, s, software);
      return;
    }
    sink.line("4K guard: VLC reads the header first");
    // Shared by the cap, the listener and the error paths: finish() acts once, for whichever comes
    // first. An array is used because anonymous classes capture only final locals.
    final boolean[] done = new boolean[]{false};
    final long started = SystemClock.uptimeMillis();
    final Runnable cap = new Runnable() {
      @Override
      public void run() {
        // Capped means the header was not read. kind stays UNKNOWN and play() takes the below-4K
        // path.
        finish(media, host, s, software, done, "capped", started);
      }
    };
    try {
      media.setEventListener(new IMedia.EventListener() {
        @Override
        public void onEvent(IMedia.Event event) {
          if (event != null && event.type == IMedia.Event.ParsedChanged) {
            finish(media, host, s, software, done, "read", started);
          }
        }
      });
    } catch (Throwable throwable) {
      // Without a listener no result would arrive, so playback starts at once without the header.
      finish(media, host, s, software, done, "not read", started);
      return;
    }
    try {
      // Posted before the parse starts, so every path has an upper bound.
      handler().postDelayed(cap, HEADER_CAP_MS);
      // The result arrives through the listener.
      if (!media.parseAsync(IMedia.Parse.ParseNetwork, HEADER_MS)) {
        finish(media, host, s, software, done, "not read", started);
      }
    } catch (Throwable throwable) {
      finish(media, host, s, software, done, "not read", started);
    }
    // Already finished: the cap is not needed anymore.
    if (done[0]) {
      // Only the synchronous "not read" paths can have set done by now; a late cap would return on
      // done anyway.
      handler().removeCallbacks(cap);
    }
  }

  static void finish(Media media, Host host, State s, boolean software,
                     boolean[] done, String outcome, long started) {
    if (done[0]) {
      return;
    }
    done[0] = true;
    try {
      // Detached so later ParsedChanged events do not reach finish() again.
      media.setEventListener(null);
    } catch (Throwable ignored) {
    }
    if ("read".equals(outcome)) {
      readHeader(media, s);
    }
    sink.line("4K guard: VLC header " + outcome + ": "
        + (s.kind == FOURK ? "4K-class " : s.kind == BELOW ? "below 4K " : "size unknown")
        + (s.kind == UNKNOWN ? "" : s.codec + " " + s.width + "x" + s.height)
        + "; " + Math.max(0, SystemClock.uptimeMillis() - started) + " ms");
    // The host may have closed during the header read. The media is then released here and never
    // handed to it.
    if (host.hostClosed()) {
      try {
        media.release();
      } catch (Throwable throwable) {
        // Already torn down.
      }
      return;
    }
    play(media, host, s, software);
  }

  static void readHeader(Media media, State s) {
    try {
      int tracks = media.getTrackCount();
      for (int i = 0; i < tracks; i++) {
        IMedia.Track track = media.getTrack(i);
        if (track instanceof IMedia.VideoTrack) {
          IMedia.VideoTrack v = (IMedia.VideoTrack) track;
          if (v.width > 0 || v.height > 0) {
            // A track replaces the recorded size while no 4K-class size is held, or when it is
            // larger. For example, 1920x1080 and 3840x2160 end as 3840x2160 FOURK in either order.
            if (s.kind != FOURK || (long) v.width * v.height > (long) s.width * s.height) {
              s.width = v.width;
              s.height = v.height;
              s.codec = codec(v.codec);
            }
            if (fourKClass(v.width, v.height)) {
              s.kind = FOURK;
            } else if (s.kind == UNKNOWN) {
              s.kind = BELOW;
            }
          }
        }
      }
    } catch (Throwable ignored) {
    }
    // Drop the tracks cached while reading the header.
    try {
      java.lang.reflect.Field field = Media.class.getDeclaredField("mNativeTracks");
      field.setAccessible(true);
      field.set(media, null);
    } catch (Throwable ignored) {
    }
  }

  static void play(Media media, Host host, State s, boolean software) {
    if (s.kind == FOURK) {
      // Without a hardware decoder the media is released and the host fails, so VLC never starts
      // this source in software.
      if (!hardwareFor(s.codec, s.width, s.height)) {
        sink.line("4K guard: VLC has no hardware decoder for "
            + s.codec + " " + s.width + "x" + s.height + "; not played");
        try {
          media.release();
        } catch (Throwable ignored) {
        }
        host.hostFail();
        return;
      }
      // Both caching values are in milliseconds.
      media.addOption(":file-caching=1500");
      media.addOption(":network-caching=1500");
      media.addOption(HARDWARE_ONLY);
      sink.line("4K guard: VLC hardware only "
          + s.codec + " " + s.width + "x" + s.height);
      host.hostPlay(media, true);
      return;
    }
    // Below 4K or unknown, hardware decoding is off for the software retry and on otherwise; the
    // second argument does not force it.
    media.setHWDecoderEnabled(!software, false);
    host.hostPlay(media, false);
  }

  // ---------- recovery fallback ----------

  /** True once the current 4K source must stay hardware only, so a recovery
   * can never retry it in the software decoder. */
  public static boolean hardwareOnly(Object host) {
    // get() rather than state(), so a query creates no entry.
    State s = STATES.get(host);
    return s != null && s.kind == FOURK;
  }

  /** A hardware-only playback failed: one report. */
  public static void failed(Object host, Object view) {
    State s = STATES.get(host);
    // reported is never cleared here, so a host state reports at most once.
    if (s == null || s.kind != FOURK || s.reported) {
      return;
    }
    s.reported = true;
    sink.line("4K guard: VLC could not play "
        + s.codec + " " + s.width + "x" + s.height + " in hardware; no software retry");
    report(view, s.codec, s.width, s.height);
  }

  // ---------- frame size ----------

  /** VLC shows a 4K-class frame without the hardware-only decoders: the size
   * is recorded and true asks for a hardware-only restart. */
  public static boolean seen(Object host, int width, int height) {
    State s = state(host);
    // Only width and height are recorded; kind and codec stay as they were. An existing FOURK
    // verdict asks for no restart.
    if (s.kind != FOURK && fourKClass(width, height)) {
      s.width = width;
      s.height = height;
      sink.line("4K guard: VLC shows " + width + "x" + height
          + " without the hardware-only decoders; restarting it hardware-only");
      return true;
    }
    return false;
  }

  // ---------- refusal report (no VLC takeover) ----------

  /**
   * EXO has no decoder for any of its sized video tracks: VLC does not take
   * over, one report goes out.
   */
  public static boolean refuse(Object view) {
    try {
      String[] codec = new String[1];
      int[] r = exoVideo(field(view, "player"), codec);
      // A report goes out only when a 4K-class track exists and no video track at all, 4K or not,
      // is supported.
      if (r == null || (r[0] <= 0 && r[1] <= 0) || r[3] != 0) {
        return false; // below 4K, ambiguous, or has its own working decoder
      }
      String family = codec[0] == null ? "other" : codec[0];
      sink.line("4K guard: no VLC takeover for " + family + " " + r[0] + "x" + r[1]
          + " (no hardware decoder in EXO)");
      report(view, family, r[0], r[1]);
      return true;
    } catch (Throwable ignored) {
      return false;
    }
  }

  /**
   * A missing field gives null instead of throwing. For "player" that makes exoVideo() return
   * null, and refuse() returns false.
   */
  static Object field(Object target, String name) throws Exception {
    Class<?> c = target.getClass();
    while (c != null) {
      try {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
      } catch (NoSuchFieldException e) {
        c = c.getSuperclass();
      }
    }
    return null;
  }

  // ---------- report ----------

  /** The report payload; width and height are clamped to non-negative. */
  static String json(String codec, int width, int height, long at) {
    // For example, json("hevc", 3840, 2160, t) gives
    // {"v":1,"g":"unsupported","p":"vlc","c":"hevc","w":3840,"h":2160,"hw":0,"sw":0,"a":t}.
    return "{\"v\":1,\"g\":\"unsupported\",\"p\":\"vlc\",\"c\":\""
        + codec
        + "\",\"w\":" + Math.max(0, width)
        + ",\"h\":" + Math.max(0, height)
        + ",\"hw\":0,\"sw\":0,\"a\":" + at + "}";
  }

  static void report(Object view, String codec, int width, int height) {
    try {
      // Only a view whose context is a ReactContext can emit; for any other the report is silently
      // dropped.
      Context context = view instanceof View ? ((View) view).getContext() : null;
      if (!(context instanceof ReactContext)) {
        return;
      }
      ((ReactContext) context).getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
          .emit(EVENT, json(codec, width, height, clock.wallMs()));
    } catch (Throwable ignored) {
    }
  }
}
