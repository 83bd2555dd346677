package com.tv.hdobox;

import java.util.Locale;

/** Parsed diag overrides. Strict by design: unknown keys are ignored, only
    true values switch a feature on, and length is capped. */
public final class LiveDiag {
    /** How recent a "~" closing stamp must be to still count as correlated. */
    public static final long CLOSING_MS = 30_000L;
    public static final int MAX_FILE = 4096;
    /**
     * Result whenever parsing fails: both features off, "hls" format.
     */
    public static final LiveDiag OFF = new LiveDiag(false, "hls", false);
    public final boolean timeline, guidePerf;
    public final String xcFormat;

    private LiveDiag(boolean t, String xcFormat, boolean g) { timeline = t; this.xcFormat = xcFormat; guidePerf = g; }

    public static LiveDiag parse(String raw) {
        if (raw == null || raw.length() > MAX_FILE) return OFF;
        // All whitespace is stripped and keys are found by substring. Spacing and key order
        // therefore don't matter, and only the literal true matches.
        String s = raw.replaceAll("\\s+", "");
        // Only the outer braces are checked; the text is not otherwise parsed as JSON.
        if (!s.startsWith("{") || !s.endsWith("}")) return OFF;
        boolean t = s.contains("\"timeline\":true"), g = s.contains("\"guidePerf\":true");
        // A file that enables neither feature yields OFF, whatever xcFormat says.
        if (!t && !g) return OFF;
        /* The ts format is only honoured together with the timeline. */
        boolean ts = t && s.contains("\"xcFormat\":\"ts\"");
        return new LiveDiag(t, ts ? "ts" : "hls", g);
    }

    /* ------------------------------------------------------------------
       Pure diag helpers producing bounded output.
       ------------------------------------------------------------------ */

    /** URL → bounded class for stall diagnostics: never URL-derived text. */
    public static String kind(String url) {
        if (url == null) return "other";
        // Locale.ROOT keeps lowercasing independent of the device locale. The suffix must end the
        // string, so "a.m3u8?x=1" is "other".
        String u = url.toLowerCase(Locale.ROOT);
        if (u.endsWith(".m3u8")) return "pl";
        if (u.endsWith(".ts")) return "ts";
        if (u.endsWith(".m4s") || u.endsWith(".aac") || u.endsWith(".mp4")) return "seg";
        return "other";
    }

    /* Bounded ≤24 [A-Za-z0-9~_.-] idents; anything else becomes "x" so it
       cannot break the key=value format. */
    public static String safe(String v) {
        if (v == null || v.isEmpty()) return "-";
        // Values that are too long or hold other characters are replaced whole, not truncated.
        return v.length() > 24 || !v.matches("[A-Za-z0-9~_.-]+") ? "x" : v;
    }

    /** One versioned timeline line: "[LiveTimeline] ...". */
    public static String line(String sid, String ev, String tail) {
        // Only sid and ev pass through safe(); a null or empty tail adds nothing.
        return "[LiveTimeline] v=1 s=" + safe(sid) + " ev=" + safe(ev)
                + (tail != null && !tail.isEmpty() ? " " + tail : "");
    }

    /** One memory sample line. level<0 = no level field. */
    public static String memLine(String why, long pss, long jpss, long npss, long heap,
            long heapMax, long nheap, long avail, long total, boolean low,
            long thresh, int level) {
        // This line has no "[LiveTimeline]" prefix, and the numbers are written as given.
        return "src=mem why=" + safe(why) + " pss=" + pss + " jpss=" + jpss
                + " npss=" + npss + " heap=" + heap + " heapmax=" + heapMax
                + " nheap=" + nheap + " avail=" + avail + " total=" + total
                + " low=" + (low ? 1 : 0) + " thresh=" + thresh
                + (level >= 0 ? " level=" + level : "");
    }

    /** Seek-path diag line (why is one of a fixed vocabulary; pos in whole
        seconds so every token matches ^[A-Za-z0-9~_.-]+$ and stays bounded). */
    public static final String[] SEEK_WHY = {"resume", "controls", "live-edge", "vlc-resume", "vlc"};

    public static String seekLine(String why, long posMs) {
        String known = "other";
        // Null or unlisted values become "other".
        for (String w : SEEK_WHY) if (w.equals(why)) known = w;
        // A negative posMs omits pos. 125400 ms gives pos=125, capped at 99999999.
        return "src=native why=" + known + (posMs >= 0 ? " pos=" + Math.min(posMs / 1000, 99_999_999L) : "");
    }

    /** Rate cap for diag-driven seeks. Mutates state = [last, windowStart,
        windowCount]: ≤1 seek / 200ms, ≤60 / 60s. */
    public static boolean seekAllowed(long now, long[] state) {
        // With a zero count, as in fresh state, the 200ms gap is not checked.
        if (state[2] > 0 && now - state[0] < 200L) return false;
        // The window is fixed, not sliding: it restarts 60s after its start and resets the count.
        if (now - state[1] >= 60_000L) { state[1] = now; state[2] = 0; }
        if (state[2] >= 60) return false;
        // Only allowed seeks update last and the count. state needs at least three elements.
        state[0] = now; state[2]++;
        return true;
    }

    /** Parse the closing stamp relative to a new session: "<ts>" is fresh,
        "~<ts>" is flagged and kept only within CLOSING_MS, else null. */
    public static String[] stamp(String line, long prevRt, long nowRt) {
        // Null, empty or a bare "~" give null.
        if (line == null || line.isEmpty() || "~".equals(line)) return null;
        if (line.startsWith("~")) {
            // "~123" within 30000 ms, inclusive, gives {"123", "1"}.
            return nowRt - prevRt <= CLOSING_MS ? new String[] {line.substring(1), "1"} : null;
        }
        // Unflagged stamps are always kept and marked "0".
        return new String[] {line, "0"};
    }
}
