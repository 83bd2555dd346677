/*
 * Turns the five media transport keys into "hdoMediaTransport" events for React while playback is
 * active, and remembers for each key whether its first DOWN reached React, so that the matching
 * repeats and UP are consumed as well. setActive sets the active flag, and its two-argument form
 * also stores a weak reference to the React context used for delivery. dispatch reads the flag and
 * the ownership state. emit tries the stored context first and then the application's current
 * React context, which it finds by reflection.
 */
package com.tv.hdobox;

import android.content.Context;
import android.view.KeyEvent;

import java.lang.ref.WeakReference;

/** Transport keys are routed to React only while playback is active. */
public final class PlaybackKeys {
    /**
     * Only an initial DOWN checks this flag; setActive(false) also clears ownership, so the
     * repeats and UP of a key still held are then passed to the system.
     */
    private static volatile boolean active;
    /**
     * Held weakly so this class never keeps a React context alive; when it is empty, emit falls
     * back to the application's current context.
     */
    private static volatile WeakReference<Object> reactContext = new WeakReference<>(null);
    /**
     * One flag per key, true when that key's initial DOWN was delivered. These flags are read and
     * written only under the class lock, in owned, setOwned and clearOwnership.
     */
    private static boolean ownPlayPause;
    private static boolean ownPlay;
    private static boolean ownPause;
    private static boolean ownRewind;
    private static boolean ownForward;
    /**
     * Event time of the last seek start or hold event. Example: FAST_FORWARD down at 1000, repeats
     * at 1050 (no event) and 1100 (fastForwardHold, lastSeekAt becomes 1100).
     */
    private static long lastSeekAt;

    /** Setter for callers without a context. */
    public static void setActive(boolean value) {
        active = value;
        // Leaving playback drops all ownership, so keys pressed later go to the system.
        if (!value) {
            clearOwnership();
        }
    }

    /** Setter that also remembers the React context used for delivery. */
    public static void setActive(boolean value, Object context) {
        // The context is kept only when activating; deactivating drops the reference before the
        // flag is cleared.
        reactContext = new WeakReference<>(value ? context : null);
        setActive(value);
    }

    /**
     * Returns true when the key was translated and must be consumed.
     */
    public static boolean dispatch(Context context, KeyEvent event) {
        // Any other key returns false at once and never touches ownership state.
        int keyCode = event.getKeyCode();
        if (keyCode != KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
            && keyCode != KeyEvent.KEYCODE_MEDIA_PLAY
            && keyCode != KeyEvent.KEYCODE_MEDIA_PAUSE
            && keyCode != KeyEvent.KEYCODE_MEDIA_FAST_FORWARD
            && keyCode != KeyEvent.KEYCODE_MEDIA_REWIND) return false;

        int action = event.getAction();
        if (action == KeyEvent.ACTION_DOWN) {
            if (event.getRepeatCount() != 0) {
                // A repeat of a key whose DOWN went to the system also goes to the system.
                if (!owned(keyCode)) return false;
                // A held key emits repeated DOWN events. Consume them and throttle
                // the hold events sent for seeking.
                if (isSeek(keyCode) && event.getEventTime() - lastSeekAt >= 100) {
                    lastSeekAt = event.getEventTime();
                    String repeatKey = keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD
                        ? "fastForwardHold" : "rewindHold";
                    emit(context, repeatKey);
                }
                return true;
            }
            // Marking the key unowned makes its later repeats and UP pass through too.
            if (!active) {
                setOwned(keyCode, false);
                return false;
            }
            // A new seek press restarts the throttle, so the first hold event comes at least 100
            // ms after the start event.
            if (isSeek(keyCode)) lastSeekAt = event.getEventTime();
            // KEYCODE_MEDIA_PLAY_PAUSE is the only key left by the checks above, so it takes the
            // final "playPause" branch.
            String transport = keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD
                ? "fastForwardStart" : keyCode == KeyEvent.KEYCODE_MEDIA_REWIND
                ? "rewindStart" : keyCode == KeyEvent.KEYCODE_MEDIA_PLAY
                ? "play" : keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE
                ? "pause" : "playPause";
            boolean delivered = emit(context, transport);
            // Ownership follows delivery: if no React context took the event, the key and its
            // later UP are left to the system.
            setOwned(keyCode, delivered);
            return delivered;
        }
        if (action == KeyEvent.ACTION_UP) {
            // An UP is consumed only when its DOWN was, and only seek keys send an end event.
            boolean owned = owned(keyCode);
            if (owned && isSeek(keyCode)) {
                emit(context, keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD
                    ? "fastForwardEnd" : "rewindEnd");
            }
            setOwned(keyCode, false);
            return owned;
        }
        // Other actions, such as ACTION_MULTIPLE, are consumed only while the key is owned.
        return owned(keyCode);
    }

    private static boolean isSeek(int keyCode) {
        return keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD
            || keyCode == KeyEvent.KEYCODE_MEDIA_REWIND;
    }

    private static synchronized boolean owned(int keyCode) {
        if (keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) return ownForward;
        if (keyCode == KeyEvent.KEYCODE_MEDIA_REWIND) return ownRewind;
        if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY) return ownPlay;
        if (keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE) return ownPause;
        return ownPlayPause;
    }

    private static synchronized void setOwned(int keyCode, boolean value) {
        if (keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) ownForward = value;
        else if (keyCode == KeyEvent.KEYCODE_MEDIA_REWIND) ownRewind = value;
        else if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY) ownPlay = value;
        else if (keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE) ownPause = value;
        else ownPlayPause = value;
    }

    /**
     * Also resets the seek throttle, so the next seek press starts with no stored time.
     */
    private static synchronized void clearOwnership() {
        ownPlayPause = false;
        ownPlay = false;
        ownPause = false;
        ownRewind = false;
        ownForward = false;
        lastSeekAt = 0;
    }

    private static boolean emit(Context context, String transport) {
        Object cached = reactContext.get();
        // A successful delivery on the stored context ends here; otherwise the current context is
        // tried, but only when it is a different object.
        if (cached != null && emitOn(cached, transport)) return true;
        Object current = currentReactContext(context);
        return current != null && current != cached && emitOn(current, transport);
    }

    private static boolean emitOn(Object rn, String transport) {
        try {
            // An inactive instance counts as undelivered, so the caller leaves the key unowned.
            if (!isActive(rn)) return false;
            Class<?> cls = Class.forName(
                "com.facebook.react.modules.core.DeviceEventManagerModule$RCTDeviceEventEmitter");
            // Reflection keeps this class free of compile-time React types; a missing class or
            // method, or an exception in any call, gives false.
            Object emitter = rn.getClass().getMethod("getJSModule", Class.class)
                .invoke(rn, cls);
            if (emitter == null) return false;
            cls.getMethod("emit", String.class, Object.class)
                .invoke(emitter, "hdoMediaTransport", transport);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Checks that the React instance is alive before touching JS modules.
     * Contexts without either probe are treated as active.
     */
    private static boolean isActive(Object rn) {
        // The probes run in order and the first Boolean result decides. A missing method moves on
        // to the next probe, and any other failure counts as inactive.
        for (String probe : new String[]{"hasActiveReactInstance", "hasActiveCatalystInstance"}) {
            try {
                Object result = rn.getClass().getMethod(probe).invoke(rn);
                if (result instanceof Boolean) return (Boolean) result;
            } catch (NoSuchMethodException ignored) {
                // Try the next probe.
            } catch (Throwable ignored) {
                return false;
            }
        }
        return true;
    }

    /**
     * Walks application → getReactNativeHost → getReactInstanceManager → getCurrentReactContext. A
     * missing method or a null step anywhere gives null.
     */
    private static Object currentReactContext(Context context) {
        try {
            Context appCtx = context.getApplicationContext();
            Object host = appCtx.getClass().getMethod("getReactNativeHost").invoke(appCtx);
            Object manager = host.getClass().getMethod("getReactInstanceManager").invoke(host);
            return manager.getClass().getMethod("getCurrentReactContext").invoke(manager);
        } catch (Throwable ignored) {
            return null;
        }
    }
}
