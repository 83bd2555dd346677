/*
 * Keeps a paged cache of channel rows for a list of categories, along with a flattened adapter
 * layout that puts a header row before each run of categories sharing a provider key. model
 * installs the categories under a revision, drops cached rows and pending requests, and rebuilds
 * the positions. request reserves a 32-row window to fetch, with at most eight pending at once.
 * window accepts fetched rows only when their revision and bounds match, and it releases that
 * reservation. Rows live in an access-ordered map capped at 128 entries, so get and window both
 * refresh recency, and the least recently touched rows are dropped first.
 */
package com.tv.hdobox;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;

public final class LiveChannelStore {
    public static final int WINDOW = 32;
    public static final int MAX_RECORDS = 128;
    public static final class Category {
        public final String origin;
        public final String key, name, provider, providerKey, countLabel, kind;
        public final int count;
        public final boolean more, loading, error;

        public Category(String key, String name, String provider, String providerKey, int count, boolean more, boolean loading, boolean error) { this(key, name, provider, providerKey, count, more, loading, error, ""); }
        /**
         * The default origin "addon" is counted among the non-xc rows by validCategories.
         */
        public Category(String key, String name, String provider, String providerKey, int count, boolean more, boolean loading, boolean error, String kind) { this(key, name, provider, providerKey, count, more, loading, error, kind, "addon"); }
        public Category(String key, String name, String provider, String providerKey, int count, boolean more, boolean loading, boolean error, String kind, String origin) {
            this.origin = origin; this.key = key; this.name = name; this.provider = provider; this.providerKey = providerKey;
            this.count = Math.max(0, count); this.more = more; this.loading = loading; this.error = error;
            this.kind = kind;
            // The label is blank for service kinds and while the count is provisional (more,
            // loading or error). Otherwise the clamped count is formatted for the default locale,
            // so -5 shows as 0 and 12345 as 12,345 in an English locale.
            this.countLabel = "service".equals(kind) || more || loading || error ? "" : NumberFormat.getIntegerInstance().format(this.count);
        }
    }
    /** A channel row. The `guide*` fields describe the current programme. */
    public static final class Channel {
        public final int index;
        public final String name;
        public final String logo;
        public final String detail;
        public final boolean favourite;
        public final boolean unavailable;
        /**
         * The guide, quality and playing fields stay mutable so they can be filled in after the
         * row is cached.
         */
        public String guide = "";
        public String quality = "";
        public boolean playing;
        public long guideStart;
        public long guideEnd;
        public boolean guideNone;

        public Channel(int index, String name, String logo) { this(index, name, logo, "", false, false); }
        public Channel(int index, String name, String logo, String detail, boolean favourite, boolean unavailable) {
            this.index = index; this.name = name; this.logo = logo; this.detail = detail;
            this.favourite = favourite; this.unavailable = unavailable;
        }
    }
    /**
     * Stamped by model; window rejects rows carrying any other revision.
     */
    public int revision;
    public Category[] categories = new Category[0];
    /**
     * The third argument selects access order, which turns the eldest entry into the least
     * recently read or written row.
     */
    private final LinkedHashMap<String, Channel> records = new LinkedHashMap<>(16, 0.75f, true);
    /**
     * Holds "key|start" slots of windows that request has reserved and window has not yet filled.
     */
    private final HashSet<String> requested = new HashSet<>();
    private static final int MAX_REQUESTS = 8;
    /**
     * adapters maps a category to its adapter position. adapterCategories maps back, and a header
     * position resolves to the first category of its group.
     */
    private int[] groupStarts = new int[0], adapters = new int[0], adapterCategories = new int[0];
    private boolean[] headers = new boolean[0];

    public void model(int revision, Category[] values) {
        // An invalid list throws before any state changes.
        if (!validCategories(values)) throw new IllegalArgumentException("category bound");
        this.revision = revision; categories = values; records.clear(); requested.clear(); buildPositions();
    }

    /** Models base followed by xc; only base is checked by validCategories,
        and xc may add at most base.length + 3 rows. */
    public void model(int revision, Category[] base, Category[] xc) {
        // Only the length of xc is checked: a base of 10 allows up to 13 extra rows.
        if (!validCategories(base)
                || xc.length > base.length + 3) throw new IllegalArgumentException("category bound");
        Category[] all = Arrays.copyOf(base, base.length + xc.length);
        System.arraycopy(xc, 0, all, base.length, xc.length);
        this.revision = revision; categories = all; records.clear(); requested.clear(); buildPositions();
    }

    /**
     * Any null entry fails. Rows with origin "xc" and all other rows are counted separately, and
     * each side may hold up to 500.
     */
    public static boolean validCategories(Category[] values) {
        int xc = 0, others = 0;
        for (Category c : values) {
            if (c == null) return false;
            if ("xc".equals(c.origin)) xc++;
            else others++;
        }
        return xc <= 500 && others <= 500;
    }
    private String slot(String categoryKey, int index) { return categoryKey + "|" + index; }
    public Channel get(int category, int index) {
        if (category < 0 || category >= categories.length) return null;
        return records.get(slot(categories[category].key, index));
    }
    /* Demand bound: at most 8 windows are outstanding at once; further
        requests are refused until the pending ones land. */
    public boolean request(int category, int index) {
        if (category < 0 || category >= categories.length || index < 0 || index >= categories[category].count) return false;
        // Rounds down to the window start, so index 70 in category "news" reserves "news|64".
        String windowSlot = slot(categories[category].key, index / WINDOW * WINDOW);
        // A true result tells the caller to fetch. False means the window is already pending or
        // eight are outstanding.
        if (requested.contains(windowSlot) || requested.size() >= MAX_REQUESTS) return false;
        requested.add(windowSlot); return true;
    }
    public boolean window(int revision, String categoryKey, int start, Channel[] values) {
        if (revision != this.revision || values.length > WINDOW || start < 0 || start % WINDOW != 0) return false;
        int count = -1;
        // The first category whose key matches supplies the count. An unknown key is rejected.
        for (Category c : categories) if (c.key.equals(categoryKey)) { count = c.count; break; }
        if (count < 0) return false;
        // Every row is checked before anything changes, so one stray row rejects the whole batch
        // and leaves the reservation pending.
        for (Channel row : values) if (row.index < start || row.index >= start + WINDOW || row.index >= count) return false;
        // The reservation is released even for an empty batch.
        requested.remove(slot(categoryKey, start));
        for (Channel row : values) {
            records.put(slot(categoryKey, row.index), row);
            while (records.size() > MAX_RECORDS) records.remove(records.keySet().iterator().next());
        }
        return true;
    }
    public int records() { return records.size(); }
    /**
     * Drops every reservation so the same windows can be requested again; cached rows are kept.
     */
    public void clearRequests() { requested.clear(); }

    /**
     * Requires a non-null providerKey on every category. For provider keys A, A, B, the positions
     * are header 0, categories 1 and 2, header 3 and category 4, and groupStarts is {0, 2}.
     */
    private void buildPositions() {
        ArrayList<Integer> starts = new ArrayList<>();
        adapters = new int[categories.length];
        String previous = null; int position = 0;
        for (int i = 0; i < categories.length; i++) {
            if (!categories[i].providerKey.equals(previous)) { starts.add(i); position++; previous = categories[i].providerKey; }
            adapters[i] = position++;
        }
        groupStarts = new int[starts.size()];
        for (int i = 0; i < groupStarts.length; i++) groupStarts[i] = starts.get(i);
        adapterCategories = new int[position]; headers = new boolean[position];
        for (int i = 0; i < categories.length; i++) {
            adapterCategories[adapters[i]] = i;
            if (i == 0 || !categories[i].providerKey.equals(categories[i-1].providerKey)) {
                // The header takes the position just before the first category of its group.
                headers[adapters[i] - 1] = true; adapterCategories[adapters[i]-1] = i;
            }
        }
    }
    public int[] starts() { return groupStarts; }
    /**
     * Out-of-range input yields position 0 rather than throwing; categoryAt does the same.
     */
    public int adapter(int category) { return category >= 0 && category < adapters.length ? adapters[category] : 0; }
    public boolean header(int position) { return position >= 0 && position < headers.length && headers[position]; }
    public int categoryAt(int position) { return position >= 0 && position < adapterCategories.length ? adapterCategories[position] : 0; }
    /**
     * The revision is left unchanged, but window still rejects any later rows because no category
     * key can match.
     */
    public void clear() { records.clear(); requested.clear(); categories = new Category[0]; buildPositions(); }
}
