/*
 * Exposes LivePerf to JavaScript as the TwistedLivePerf module and sets up the timeline traces.
 * The constructor reads the diagnostics file once and copies its guide-perf flag into
 * LivePerf.autoGuide. When the timeline flag is on, it also installs the network and memory
 * traces, and getConstants hands the flags to JS. start, stop and report hop onto the UI thread,
 * where LivePerf keeps its unsynchronized static state, and netSession forwards mount and unmount
 * ids to both traces.
 */
package com.tv.hdobox;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * JS-facing half of {@link LivePerf}.
 *
 * usage:
 *   NativeModules.TwistedLivePerf.start('IPTV guide');
 *   ...drive the remote...
 *   NativeModules.TwistedLivePerf.report(json => ...);   // also logcat: TwistedLivePerf
 */
public final class LivePerfModule extends ReactContextBaseJavaModule {

    private final ReactApplicationContext context;
    private final LiveDiag diag;

    public LivePerfModule(ReactApplicationContext reactContext) {
        super(reactContext);
        context = reactContext;
        // Read only here, so the flags stay fixed for the life of this module instance.
        diag = readDiag(reactContext);
        LivePerf.autoGuide = diag.guidePerf;
        // timeline network and memory traces are installed only when enabled
        if (diag.timeline) {
            // Both installs return early once they have succeeded, so another module instance adds
            // no second traced client or handler thread.
            LiveNetTrace.install();
            LiveMemTrace.install(reactContext);
        }
    }

    @Override
    public String getName() {
        return "TwistedLivePerf";
    }

    @ReactMethod
    public void start(String label) {
        final Activity activity = getCurrentActivity();
        if (activity == null) return;
        activity.runOnUiThread(() -> LivePerf.start(activity, label));
    }

    @ReactMethod
    public void stop() {
        Activity activity = getCurrentActivity();
        if (activity == null) return;
        activity.runOnUiThread(LivePerf::stop);
    }

    @ReactMethod
    public void report(Callback cb) {
        Activity activity = getCurrentActivity();
        if (activity == null) {
            // Without an activity the callback is still answered, with an empty JSON object, so
            // the JS side still gets a reply.
            cb.invoke("{}");
            return;
        }
        activity.runOnUiThread(() -> {
            String json = LivePerf.report();
            Log.i("TwistedLivePerf", json);
            cb.invoke(json);
        });
    }

    @Override
    public void invalidate() {
        // On the UI thread, where LivePerf is measured.
        new Handler(Looper.getMainLooper()).post(LivePerf::stop);
        super.invalidate();
    }

    /**
     * Reads live-diagnostics.json from the app's external files directory. Absent,
     * larger than 4096 bytes or unreadable means off.
     */
    static LiveDiag readDiag(Context context) {
        try {
            File dir = context.getExternalFilesDir(null);
            if (dir == null) return LiveDiag.OFF;
            File f = new File(dir, "live-diagnostics.json");
            // The size cap also keeps the int cast below from truncating and bounds the buffer.
            if (!f.isFile() || f.length() > LiveDiag.MAX_FILE) return LiveDiag.OFF;
            byte[] buf = new byte[(int) f.length()];
            try (FileInputStream in = new FileInputStream(f)) {
                int off = 0;
                // read may return fewer bytes than asked, so this loops until the buffer is full
                // or the stream ends; if the file shrank in the meantime, only the first off bytes
                // are parsed.
                while (off < buf.length) {
                    int read = in.read(buf, off, buf.length - off);
                    if (read < 0) break;
                    off += read;
                }
                return LiveDiag.parse(new String(buf, 0, off, "UTF-8"));
            }
        } catch (Throwable t) {
            return LiveDiag.OFF;
        }
    }

    /** JS reads NativeModules.TwistedLivePerf.liveTimeline/.liveXcFormat. */
    @Override
    public Map<String, Object> getConstants() {
        HashMap<String, Object> out = new HashMap<>();
        out.put("liveTimeline", diag.timeline);
        out.put("liveXcFormat", diag.xcFormat);
        return out;
    }

    /** Called with sid on overlay mount and ~sid on unmount; ignored unless the timeline is on. */
    @ReactMethod
    public void netSession(String sid) {
        // With the timeline off nothing was installed here; this guard also stops
        // LiveNetTrace.session from logging a net-check line.
        if (!diag.timeline) return;
        LiveNetTrace.session(sid);
        LiveMemTrace.session(context, sid);
    }
}
