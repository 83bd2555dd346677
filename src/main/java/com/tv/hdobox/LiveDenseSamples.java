/*
 * Supplies fixed demo data for ten sample channels as parallel arrays indexed by slot, which wraps
 * any position onto the ten entries. name numbers channels past the first ten, and category cycles
 * through eight genre labels after an "All" entry.
 */
package com.tv.hdobox;

public final class LiveDenseSamples {
    /**
     * All the arrays hold ten entries and share indexing, so entry i of each one describes the
     * same channel.
     */
    public static final String[] NAMES = {
        "Harbor Sports 1", "Harbor Sports 2", "Northwind Sports Extra", "Coastline Racing", "Ridge Outdoor",
        "Summit Golf Channel", "Metro Football Live — Matchday Coverage", "Pinecrest Arena", "Bayline Sports Plus", "Nordic Ice Hockey"
    };

    public static final String[] MARKS = {"HS·1", "HS·2", "NW+", "CR", "R", "SUMMIT", "MFL", "PA", "BAY", "ICE"};
    public static final int[] COLORS = {
        -15319964, -14271108, -15378868, -1249294, -15522253,
        -13013704, -11394709, -10015957, -15319964, -13542283
    };

    /**
     * Entry 4 is blank here and in LEFT, TIMES and DESCRIPTIONS, with zero progress, giving one
     * channel with no current programme.
     */
    public static final String[] SHOWS = {"Harbor Rugby Weekly", "Cricket: Day Two Session",
        "Studio: The Weekend Panel", "Night Rally: Stage 6", "", "Links Classic: Round 3",
        "Matchday Countdown", "Indoor Athletics Gala", "Sailing: Harbour Cup", "Ice Hockey Weekly"};

    public static final String[] LEFT = {"18 min left", "1 h 24 min left", "29 min left", "5 min left", "",
        "37 min left", "59 min left", "41 min left", "1 h 05 min left", "23 min left"};

    public static final float[] PROGRESS = {.80f, .12f, .70f, .95f, 0f, .55f, .02f, .47f, .33f, .60f};

    public static final String[] TIMES = {"19:00 – 20:30", "18:30 – 22:00", "19:30 – 20:30",
        "20:00 – 20:30", "", "19:00 – 21:00", "20:00 – 21:00", "19:30 – 21:00", "19:00 – 22:00", "19:30 – 20:30"};

    public static final String[] DESCRIPTIONS = {"The week's best tries and a look ahead to Saturday's derby.",
        "Live action and analysis from the second day of the match.",
        "The panel reviews the week's biggest sporting moments.",
        "The final stages of the night rally, with trackside coverage.", "",
        "Tournament coverage from the Links Classic.", "The build-up to this evening's football fixtures.",
        "Track and field action from the indoor arena.", "Coverage from the Harbour Cup sailing series.",
        "Ice hockey highlights and studio analysis."};

    /**
     * Negative positions clamp to 0, and position 23 maps to slot 3.
     */
    public static int slot(int position) { return Math.max(0, position) % NAMES.length; }
    /**
     * Positions 0 to 9 return the plain name; position 12 returns "Northwind Sports Extra · 113".
     */
    public static String name(int position) { return NAMES[slot(position)] + (position >= 10 ? " · " + (position + 101) : ""); }
    public static String category(int position) {
        if (position == 0) return "All sample channels";
        String[] groups = {"Sports", "Entertainment", "Documentary", "International", "News", "Movies", "Kids", "Music"};
        // Position 1 gives Sports and 8 gives Music, and 9 wraps back to Sports.
        return groups[(position - 1) % groups.length];
    }
}
