/*
 * Records a per-player engine choice ("auto", "exo" or "vlc") and switches playback between the
 * VLC session machinery in PlaybackRecovery and the player's own exo engine, reaching both through
 * reflection. request() parses a JSON command, rejects it if its URL no longer matches the player,
 * and then reports the active engine, starts a VLC session, or stops one and resumes exo at the
 * given position. Any other command goes to PlaybackRecovery's recoverTimeout. allowFallback reads
 * the stored choice.
 */
package com.tv.hdobox.video;

import android.view.ViewGroup;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONObject;

import com.tv.hdobox.LiveSeekTrace;

public final class PlayerChoice {
    /**
     * Weak keys keep the map from holding players alive; an entry disappears once its player is
     * collected.
     */
    private static final Map<Object, String> modes = new WeakHashMap<Object, String>();

    private static Class<?> recovery() throws Exception {
        return Class.forName("com.tv.hdobox.video.PlaybackRecovery");
    }

    /**
     * Walks up the superclasses until the field is found; a Class target reads a static field.
     */
    private static Object field(Object target, String name) throws Exception {
        Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
        while (type != null) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(target instanceof Class ? null : target);
            } catch (NoSuchFieldException ignored) { type = type.getSuperclass(); }
        }
        throw new NoSuchFieldException(name);
    }

    /**
     * Picks the first declared method, searching from the subclass upward, that has the right name
     * and arity and whose parameters accept the arguments. long, boolean and int are compared as
     * their boxed types, and null matches any parameter. For example, seekTo(long) accepts a Long
     * position.
     */
    private static Object call(Object target, String name, Object... arguments) throws Exception {
        boolean statically = target instanceof Class;
        Class<?> type = statically ? (Class<?>) target : target.getClass();
        while (type != null) {
            for (Method method : type.getDeclaredMethods())
                if (method.getName().equals(name)
                        && method.getParameterTypes().length == arguments.length) {
                    Class<?>[] expected = method.getParameterTypes();
                    boolean matches = true;
                    for (int i = 0; i < expected.length && matches; i++) {
                        Class<?> check = expected[i];
                        if (check == long.class) check = Long.class;
                        else if (check == boolean.class) check = Boolean.class;
                        else if (check == int.class) check = Integer.class;
                        if (arguments[i] != null && !check.isInstance(arguments[i])) matches = false;
                    }
                    if (matches) {
                        method.setAccessible(true);
                        return method.invoke(statically ? null : target, arguments);
                    }
                }
            type = type.getSuperclass();
        }
        throw new NoSuchMethodException(name);
    }

    @SuppressWarnings("unchecked")
    private static Map<Object, Object> sessions() throws Exception {
        // PlaybackRecovery's static VLC map has one entry per player with a live VLC session; its
        // presence is what marks VLC as active here.
        return (Map<Object, Object>) field(recovery(), "VLC");
    }

    public static boolean allowFallback(Object player) {
        // Players with no stored mode allow fallback; only an explicit "exo" choice forbids it.
        return !"exo".equals(modes.get(player));
    }

    public static void clear(Object player) { modes.remove(player); }

    public static String request(Object player, String command) {
        if (command == null || !command.startsWith("{\"hdoPlayerCommand\":"))
            try { return (String) call(recovery(), "recoverTimeout", player, command); }
            catch (Exception ignored) { return "unavailable"; }
        String previous = null;
        boolean stored = false;
        try {
            JSONObject value = new JSONObject(command);
            String url = value.optString("url");
            // A command for a URL other than the player's current one is answered with "stale" and
            // changes nothing.
            if (!((String) call(recovery(), "uri", player)).equals(url)) return "stale";
            if (value.optBoolean("status")) return !sessions().containsKey(player) ? "exo" : "vlc";
            String mode = value.optString("mode");
            if (!mode.equals("auto") && !mode.equals("exo") && !mode.equals("vlc"))
                return "unavailable";
            // A missing position reads as 0, and a negative one is clamped to 0.
            long position = Math.max(0, value.optLong("position"));
            boolean paused = value.optBoolean("paused");
            // The new mode is stored before any engine change, so the catch below can roll it back
            // if a step fails.
            previous = modes.get(player); modes.put(player, mode); stored = true;
            boolean active = sessions().containsKey(player);
            if (mode.equals("vlc")) {
                // If a session already exists, "vlc" is returned without restarting it, and the
                // position and paused values are ignored.
                if (!active) {
                    Class<?> sessionClass = Class.forName(
                            "com.tv.hdobox.video.PlaybackRecovery$Session");
                    Constructor<?> constructor = sessionClass.getDeclaredConstructor(
                            ViewGroup.class, String.class, Throwable.class);
                    constructor.setAccessible(true);
                    Object session = constructor.newInstance(player, url,
                            new Exception("Selected VLC could not play this source"));
                    // The session is registered before start(), so the stop call in the failure
                    // path can find and remove it.
                    sessions().put(player, session);
                    try {
                        call(session, "start");
                        java.lang.reflect.Field seek = sessionClass.getDeclaredField("pendingSeek");
                        seek.setAccessible(true); seek.setLong(session, position);
                        LiveSeekTrace.vlcResume(position);
                        call(recovery(), "pause", player, paused);
                    } catch (Exception error) {
                        // After the session is torn down, rethrowing sends control to the outer
                        // catch, which restores the previous mode and returns "unavailable".
                        call(recovery(), "stop", player);
                        throw error;
                    }
                }
                return "vlc";
            }
            // Leaving VLC stops its session and clears the player's READY entry; the TRIED entry
            // is cleared in every non-VLC case.
            if (active) {
                call(recovery(), "stop", player);
                ((Map<?, ?>) field(recovery(), "READY")).remove(player);
            }
            ((Map<?, ?>) field(recovery(), "TRIED")).remove(player);
            // "auto" with no active VLC session touches no engine and simply answers "exo".
            if (active || mode.equals("exo")) {
                Object exo = field(player, "player");
                // If VlcCleanup reports idle, exo is prepared, seeked and started at once;
                // otherwise the resume is handed to VlcCleanup to run after the release.
                if (VlcCleanup.idle()) {
                    call(exo, "prepare"); call(exo, "seekTo", position);
                    LiveSeekTrace.resume(position);
                    call(exo, "setPlayWhenReady", !paused);
                } else {
                    VlcCleanup.resumeExoAfterRelease(player, exo, position, paused);
                }
            }
            return "exo";
        } catch (Exception ignored) {
            // The previous mode is only restored once the new one has been stored.
            if (!stored) return "unavailable";
            // Reinstates the exact earlier state: a player that had no stored mode before gets no
            // entry.
            try {
                if (previous == null) modes.remove(player);
                else modes.put(player, previous);
            } catch (Exception restoreFailure) { return "unavailable"; }
            return "unavailable";
        }
    }
}
