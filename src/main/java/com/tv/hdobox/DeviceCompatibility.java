/*
 * Builds a JSON snapshot of the device's video decoders, with their limits, profiles and which of
 * a fixed list of sizes each can decode, plus the model, TV mode and memory, for a React Native
 * callback. get queues the work on one background thread, so scans never overlap. load is
 * synchronized and answers from memory first, then from SharedPreferences, before running a new
 * scan; both caches are keyed by the build fingerprint and the app's last update time. Only
 * complete scans are saved to preferences, but an incomplete one still stays in memory for the
 * same key. Errors produce a fallback JSON marked incomplete.
 */
package com.tv.hdobox;

import android.app.ActivityManager;
import android.app.UiModeManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Build;
import android.util.Range;

import com.facebook.react.bridge.Callback;

import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DeviceCompatibility {
    private static final ExecutorService WORK = Executors.newSingleThreadExecutor();
    /**
     * This in-memory cache is read and written only inside the synchronized load.
     */
    private static String savedKey = ""; private static String savedJson = "";
    /**
     * Each width and height pair is probed against every decoder and reported at its nominal size.
     */
    private static final int[][] SIZES = {{640,360},{1280,720},{1920,800},{1920,1080},{2560,1080},{2560,1440},{3832,1600},{3840,1600},{3840,2160},{4096,1716},{4096,2160},{7680,4320}};
    /**
     * Starts a background load with no callback, so a later get can be answered from the cache.
     */
    public static void warm(final Context context) { get(context, false, null); }
    /**
     * When refresh is true, both caches are bypassed and a new scan runs.
     */
    public static void get(final Context context, final boolean refresh, final Callback callback) {
        final Context app = context.getApplicationContext();
        // Errors from load leave the fallback JSON in place, and errors from the callback are
        // swallowed.
        WORK.execute(new Runnable() { public void run() { String json = "{\"schema\":1,\"complete\":false,\"codecs\":[],\"model\":\"Unknown\"}"; try { json = load(app, refresh); } catch (Exception error) {} if (callback != null) try { callback.invoke(json); } catch (Exception error) {} } });
    }
    private static synchronized String load(Context context, boolean refresh) throws Exception {
        // Cache key changes whenever the system build or the app install is updated.
        String build = Build.FINGERPRINT; String key = "2|" + build + "|" + context.getPackageManager().getPackageInfo(context.getPackageName(), 0).lastUpdateTime;
        // A memory hit needs a matching key and a non-empty JSON string.
        if (!refresh && key.equals(savedKey) && !savedJson.isEmpty()) return savedJson;
        SharedPreferences cache = context.getSharedPreferences("hdo_codec_caps_v94", Context.MODE_PRIVATE);
        // The saved snapshot is used only if it is schema 1, complete and has a codecs array; a
        // parse failure falls through to a new scan.
        if (!refresh && key.equals(cache.getString("build", ""))) { String cached = cache.getString("snapshot", ""); try { JSONObject value = new JSONObject(cached); if (value.optInt("schema") == 1 && value.optBoolean("complete") && value.optJSONArray("codecs") != null) { savedKey = key; savedJson = cached; return cached; } } catch (Exception error) {} }
        JSONObject snapshot = scan(); UiModeManager modes = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE); snapshot.put("isTV", modes != null && modes.getCurrentModeType() == android.content.res.Configuration.UI_MODE_TYPE_TELEVISION);
        // The total memory is given in MB, so 2147483648 bytes becomes 2048; if this step fails,
        // both fields are left out.
        try { ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE); ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo(); am.getMemoryInfo(memory); snapshot.put("memoryMB", memory.totalMem / 1048576L).put("lowMemory", PlaybackUi.lowMemory(context)); } catch (Exception ignored) {}
        // The memory cache is updated even for an incomplete scan, which is therefore reused until
        // refresh or a key change.
        String json = snapshot.toString(); savedKey = key; savedJson = json; if (snapshot.optBoolean("complete")) cache.edit().putString("build", key).putString("snapshot", json).apply(); return json;
    }
    /**
     * Any MIME type outside these five maps to "", and scan skips it.
     */
    private static String family(String mime) { if ("video/avc".equals(mime)) return "h264"; if ("video/hevc".equals(mime)) return "hevc"; if ("video/av01".equals(mime)) return "av1"; if ("video/x-vnd.on2.vp9".equals(mime)) return "vp9"; if ("video/dolby-vision".equals(mime)) return "dolbyvision"; return ""; }
    /**
     * On API 29 and later the platform flag is used. Earlier versions judge by codec name:
     * "c2.android.hevc.decoder" gives false, the listed vendor prefixes give true, and any other
     * name gives JSON null.
     */
    private static Object hardware(MediaCodecInfo codec) { if (Build.VERSION.SDK_INT >= 29) return codec.isHardwareAccelerated(); String name = codec.getName().toLowerCase(Locale.US); if (name.startsWith("omx.google.") || name.startsWith("c2.android.") || name.contains("ffmpeg") || name.contains("avcodec") || name.contains(".sw.") || name.contains("software")) return false; if (name.matches("^(omx|c2)\\.(mtk|qcom|qti|amlogic|aml|exynos|sec|nvidia|intel|rk|rockchip|hisi|allwinner|amazon|broadcom|brcm|sprd|unisoc)\\..*")) return true; return JSONObject.NULL; }
    private static JSONObject scan() throws Exception {
        JSONObject snapshot = new JSONObject(); snapshot.put("schema", 1).put("model", android.os.Build.MODEL).put("manufacturer", android.os.Build.MANUFACTURER).put("os", android.os.Build.VERSION.RELEASE).put("build", android.os.Build.DISPLAY).put("scannedAt", System.currentTimeMillis());
        JSONArray codecs = new JSONArray(); boolean complete = false; MediaCodecInfo[] infos;
        // complete starts true only if the codec list could be read.
        try { infos = new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos(); complete = true; } catch (Exception error) { infos = new MediaCodecInfo[0]; }
        // Encoders, unknown types and decoders that require secure or tunneled playback are
        // skipped, and missing video capabilities or any exception clears complete. Each probe
        // size is rounded up to the decoder's alignment, so 1080 with height alignment 16 becomes
        // (1080+15)/16*16 = 1088. maxFps stays 0 when a size is unsupported or the frame-rate
        // lookup throws.
        for (MediaCodecInfo info : infos) { if (info.isEncoder()) continue; for (String type : info.getSupportedTypes()) { String codec = family(type.toLowerCase(Locale.US)); if (codec.isEmpty()) continue; try { MediaCodecInfo.CodecCapabilities caps = info.getCapabilitiesForType(type); if (caps.isFeatureRequired(MediaCodecInfo.CodecCapabilities.FEATURE_SecurePlayback) || caps.isFeatureRequired(MediaCodecInfo.CodecCapabilities.FEATURE_TunneledPlayback)) continue; MediaCodecInfo.VideoCapabilities video = caps.getVideoCapabilities(); if (video == null) { complete = false; continue; } JSONObject item = new JSONObject(); item.put("codec", codec).put("name", info.getName()).put("hardware", hardware(info)); item.put("maxWidth", video.getSupportedWidths().getUpper()).put("maxHeight", video.getSupportedHeights().getUpper()).put("maxFps", video.getSupportedFrameRates().getUpper()).put("maxBitrate", video.getBitrateRange().getUpper()); JSONArray profiles = new JSONArray(); for (MediaCodecInfo.CodecProfileLevel level : caps.profileLevels) profiles.put(new JSONObject().put("profile", level.profile).put("level", level.level)); item.put("profiles", profiles); JSONArray sizes = new JSONArray(); int widthAlignment = video.getWidthAlignment(), heightAlignment = video.getHeightAlignment(); for (int[] size : SIZES) { int width = (size[0] + widthAlignment - 1) / widthAlignment * widthAlignment, height = (size[1] + heightAlignment - 1) / heightAlignment * heightAlignment; boolean supported = video.isSizeSupported(width, height); double bestFps = 0d; if (supported) try { Range<Double> value = video.getSupportedFrameRatesFor(width, height); bestFps = value.getUpper(); } catch (Exception ignored) {} sizes.put(new JSONObject().put("width", size[0]).put("height", size[1]).put("supported", supported).put("maxFps", bestFps)); } item.put("sizes", sizes); codecs.put(item); } catch (Exception error) { complete = false; } } }
        // A scan that found no codec infos at all is never complete.
        return snapshot.put("complete", complete && infos.length > 0).put("codecs", codecs);
    }
}
