package com.tv.hdobox;

/** Player-layer seek diagnostics sent to the native net trace. */
public final class LiveSeekTrace {
    private LiveSeekTrace() { }

    public static void resume(long milliseconds) { emit("resume", milliseconds); }
    public static void controls(long position) { emit("controls", position); }
    /**
     * -1 marks a seek that has no millisecond position.
     */
    public static void liveEdge() { emit("live-edge", -1L); }
    public static void vlcResume(long milliseconds) { emit("vlc-resume", milliseconds); }
    public static void vlc(long milliseconds) { emit("vlc", milliseconds); }

    static void emit(String reason, long milliseconds) {
        // Throwable is caught, not just Exception, so a missing native library or a link error is
        // swallowed too.
        try { LiveNetTrace.nativeSeek(reason, milliseconds); }
        catch (Throwable ignored) { /* diagnostics must never affect playback */ }
    }
}
