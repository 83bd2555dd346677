/*
 * Handles D-pad keys before Android's spatial focus for two areas that React names by native view
 * id: the search first row and the seek bar. UP on a view inside any first-row id moves focus to
 * the input view. Left, right and select on a view inside the seek id become "hdoSeekKey" events
 * sent through the context stored by setSeekContext. The capturedUp and ownedSelect flags keep a
 * consumed DOWN paired with its UP. The class also reports memory figures as JSON, flags
 * low-memory devices, runs focus requests for React on the UI thread, and recognises failures
 * thrown from media3 subtitle parsers.
 */
package com.tv.hdobox;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import com.facebook.react.bridge.Callback;

import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Playback UI bridge: routes D-pad keys for the search row and seek bar,
 * and reports memory state.
 */
public final class PlaybackUi {
    /**
     * setSearch replaces the whole array and never changes it in place, so a reader's local copy
     * stays consistent.
     */
    private static volatile int[] firstRow = new int[0];
    private static volatile int inputTag;
    private static volatile int seekTag;
    private static volatile WeakReference<Object> seekContext = new WeakReference<>(null);
    /**
     * True after an UP press moved focus to the search input; the repeats and the UP of that press
     * are then consumed.
     */
    private static boolean capturedUp;
    /**
     * True while a select DOWN on the seek bar has been delivered, so that its UP is consumed and
     * never reaches native focus.
     */
    private static boolean ownedSelect;

    /**
     * Walks from root up through each View parent and matches the root itself too. Ids of zero or
     * below never match, and a null root gives false.
     */
    private static boolean belongs(View root, int targetId) {
        if (targetId <= 0) return false;
        for (View view = root; view != null; view = view.getParent() instanceof View
            ? (View) view.getParent() : null) {
            if (view.getId() == targetId) return true;
        }
        return false;
    }

    private static boolean isSelect(int keyCode) {
        return keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER
            || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER;
    }

    /** Called before Android spatial focus. Returns true when the key was consumed. */
    public static boolean dispatch(Activity activity, KeyEvent event) {
        int keyCode = event.getKeyCode();
        View current = activity.getCurrentFocus();

        if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            // Down and up must stay paired.
            if (event.getAction() == KeyEvent.ACTION_UP && capturedUp) {
                capturedUp = false;
                return true;
            }
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                // Repeats of a captured press are consumed without another focus request.
                if (capturedUp) return true;
                int[] targets = PlaybackUi.firstRow;
                for (int t : targets) {
                    // A row id whose focus request fails does not stop the loop. If no id
                    // succeeds, the key goes on to the seek checks below.
                    if (belongs(current, t) && focus(activity, inputTag)) {
                        capturedUp = true;
                        return true;
                    }
                }
            }
        }
        if (isSelect(keyCode)) {
            if (event.getAction() == KeyEvent.ACTION_UP && ownedSelect) {
                ownedSelect = false;
                return true;
            }
            // A fresh select DOWN clears ownership left by an earlier press whose UP never
            // arrived.
            if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                ownedSelect = false;
            }
        }
        // Every key not handled above is handled here only while focus sits inside the seek bar.
        if (!belongs(current, seekTag)) return false;
        String type = keyCode == KeyEvent.KEYCODE_DPAD_LEFT ? "left"
            : keyCode == KeyEvent.KEYCODE_DPAD_RIGHT ? "right"
            : isSelect(keyCode) ? "select" : null;
        if (type == null) return false;
        // Consume the non-DOWN edges of seek keys so they do not move native focus. A select UP
        // whose DOWN was not delivered (an owned one returned above) goes on with its DOWN.
        if (event.getAction() != KeyEvent.ACTION_DOWN) return !"select".equals(type);
        if ("select".equals(type)) {
            // Holding select therefore sends a single "select" event.
            if (event.getRepeatCount() > 0) return true;
            ownedSelect = emitSeek(type);
            return ownedSelect;
        }
        // Each left or right DOWN, repeats included, sends an event. The key is consumed only if
        // delivery succeeded, so an undelivered key still moves native focus.
        return emitSeek(type);
    }

    private static boolean emit(Activity activity, String event, String payload) {
        try {
            Context appCtx = activity.getApplicationContext();
            Object host = appCtx.getClass().getMethod("getReactNativeHost").invoke(appCtx);
            Object manager = host.getClass().getMethod("getReactInstanceManager").invoke(host);
            Object rn = manager.getClass().getMethod("getCurrentReactContext").invoke(manager);
            if (rn == null) return false;
            Class<?> cls = Class.forName(
                "com.facebook.react.modules.core.DeviceEventManagerModule$RCTDeviceEventEmitter");
            Object emitter = rn.getClass().getMethod("getJSModule", Class.class).invoke(rn, cls);
            cls.getMethod("emit", String.class, Object.class).invoke(emitter, event, payload);
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Uses only the context stored by setSeekContext; an empty reference returns false without
     * logging.
     */
    private static boolean emitSeek(String type) {
        try {
            Object rn = seekContext.get();
            if (rn == null) return false;
            Class<?> cls = Class.forName(
                "com.facebook.react.modules.core.DeviceEventManagerModule$RCTDeviceEventEmitter");
            Object emitter = rn.getClass().getMethod("getJSModule", Class.class).invoke(rn, cls);
            cls.getMethod("emit", String.class, Object.class).invoke(emitter, "hdoSeekKey", type);
            return true;
        } catch (Exception e) {
            Log.w("HDO-Seek", "Seek event delivery failed", e);
            return false;
        }
    }

    /** Requests focus on the view with the given id, if it is shown and focusable. */
    private static boolean focus(Activity activity, int tag) {
        // Refuses a null or finishing activity and ids of zero or below, so a null result from
        // findViewById is only checked below.
        if (activity == null || tag <= 0 || activity.isFinishing()) return false;
        View view = activity.findViewById(tag);
        return view != null && view.isShown() && view.isFocusable() && view.requestFocus();
    }

    /**
     * The callback receives the result on the UI thread; a null activity answers false at once on
     * the calling thread.
     */
    public static void focusView(final Activity activity, final int tag, final Callback callback) {
        if (activity == null) {
            callback.invoke(Boolean.FALSE);
            return;
        }
        activity.runOnUiThread(new Runnable() {
            public void run() { callback.invoke(focus(activity, tag)); }
        });
    }

    public static boolean lowMemory(Context context) {
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(info);
            // 1536L << 20 is 1,610,612,736 bytes (1.5 GiB). A totalMem of 0 is ignored, so only
            // the system's low-RAM flag decides then.
            return am.isLowRamDevice() || (info.totalMem > 0 && info.totalMem <= 1536L << 20);
        } catch (Exception ignored) {
            return false;
        }
    }

    public static void memory(Context context, Callback callback) {
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo system = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(system);
            Runtime runtime = Runtime.getRuntime();
            // Shifting by 20 turns bytes into whole MiB, rounded down (3,221,225,472 >> 20 =
            // 3072). getPss reports KiB, so it is shifted by 10.
            JSONObject out = new JSONObject()
                .put("javaMB", (runtime.totalMemory() - runtime.freeMemory()) >> 20)
                .put("nativeHeapMB", Debug.getNativeHeapAllocatedSize() >> 20)
                .put("pssMB", Debug.getPss() >> 10)
                .put("availableMB", system.availMem >> 20)
                .put("thresholdMB", system.threshold >> 20)
                .put("totalMB", system.totalMem >> 20)
                .put("systemLowMemory", system.lowMemory);
            callback.invoke(out.toString());
        } catch (Exception ignored) {
            // A failure while gathering or building the JSON still answers, with an empty object.
            callback.invoke("{}");
        }
    }

    /**
     * ids is a JSON array of view ids; entries that are not numbers become 0, which belongs never
     * matches. A tag of 0 turns the search jump off and ends any capture, and malformed JSON
     * clears both the row and the input id.
     */
    public static void setSearch(int tag, String ids) {
        try {
            JSONArray array = new JSONArray(ids);
            int[] out = new int[array.length()];
            for (int i = 0; i < out.length; i++) out[i] = array.optInt(i);
            firstRow = out;
            inputTag = tag;
            if (tag == 0) capturedUp = false;
        } catch (Exception ignored) {
            firstRow = new int[0];
            inputTag = 0;
        }
    }

    public static void setSeek(int tag) {
        seekTag = tag;
        // A non-zero tag keeps whatever context setSeekContext stored before.
        if (tag == 0) seekContext.clear();
    }

    public static void setSeekContext(int tag, Object context) {
        // A tag of zero or below stores no context, so emitSeek then returns false.
        seekContext = new WeakReference<>(tag > 0 ? context : null);
        seekTag = tag;
    }

    /**
     * Narrow media3 subtitle parser failures only. Scans up to eight levels of
     * the cause chain for a media3 text parser frame.
     */
    public static boolean subtitleFailure(Throwable error) {
        int depth = 0;
        // depth counts the throwables inspected: error itself plus up to seven causes. A match
        // needs a class in androidx.media3.extractor.text or a subpackage whose name ends in
        // "Parser".
        for (Throwable current = error; current != null && depth < 8;
             current = current.getCause(), depth++) {
            for (StackTraceElement frame : current.getStackTrace()) {
                String name = frame.getClassName();
                if (name.contains("androidx.media3.extractor.text.") && name.endsWith("Parser")) {
                    return true;
                }
            }
        }
        return false;
    }
}
