/*
 * Holds Live TV browsing state: the open category, the cursor inside it, the playing channel and
 * the drawer selection, with per-category cursor and scroll memory keyed by category index. Counts
 * come either from a real per-category array or from a synthetic layout in which category 0 holds
 * every channel and each other category takes every (categories - 1)th channel. configure,
 * synthetic and model reset or remap this state, and open, commit, back and select drive
 * navigation, with clamp keeping target inside the open category's count.
 */
package com.tv.hdobox;

import java.util.HashMap;

/** Pure Live TV navigation state backed by channel-pool offsets. */
public final class LiveStyleState {
    public int total = 1000;
    public int categories = 50;
    public int category = 0;
    public int target = 0;
    public int playing = -1;
    public int playingCategory = -1;
    public int drawerTarget = 0;
    public boolean drawer = false;
    // Arrays backing model-sized category counts; null means the synthetic fallback.
    private int[] realCounts = null;

    /**
     * Cursor position last used in each category index, restored by commit.
     */
    private final HashMap<Integer, Integer> remembered = new HashMap<>();
    /**
     * Saved {first visible row, its top offset} per category index, written by saveScroll.
     */
    private final HashMap<Integer, int[]> scroll = new HashMap<>();

    public void synthetic() {
        realCounts = null;
        total = 0; categories = 0; category = 0; target = 0;
        playing = -1; playingCategory = -1; drawer = false;
        drawerTarget = 0; remembered.clear(); scroll.clear();
    }

    public void configure(int totalChannels, int categoryCount) {
        // Totals are bounded to 1..25000 and categories to 2..500, so after configure the
        // synthetic stride categories - 1 used by count is at least 1.
        int t = Math.max(1, Math.min(25000, totalChannels));
        int c = Math.max(2, Math.min(500, categoryCount));
        if (t == total && c == categories) return;
        total = t; categories = c; category = 0; target = 0;
        playing = -1; playingCategory = -1; drawer = false;
        drawerTarget = 0; remembered.clear(); scroll.clear();
    }

    public void realCounts(int[] counts) {
        realCounts = counts;
        categories = counts.length;
        int max = 0;
        for (int n : counts) max = Math.max(max, n);
        // total becomes the largest single category count, not the sum.
        total = max;
        category = Math.max(0, Math.min(category, categories - 1));
        drawerTarget = Math.max(0, Math.min(drawerTarget, categories - 1));
        // category is clamped first because clamp reads count(category).
        target = clamp(target);
    }

    public int count(int cat) {
        if (realCounts != null) {
            return (cat >= 0 && cat < realCounts.length) ? realCounts[cat] : 0;
        }
        // cat 0 is the synthetic "All" union.
        if (cat == 0) return total;
        // Count the strided members without looping up to 25,000 times.
        int residue = cat - 1;
        // Members are residue, residue + (categories - 1), and so on below total; with total 10
        // and 4 categories, category 2 has residue 1 and (10 - 1 - 1) / 3 + 1 = 3 members: 1, 4
        // and 7.
        return residue >= total ? 0 : (((total - 1 - residue) / (categories - 1)) + 1);
    }

    public int channel(int cat, int pos) {
        // Maps a position to a pool offset; in the example above, position 2 of category 2 is 2 *
        // 3 + 1 = 7.
        return cat == 0 ? pos : ((pos * (categories - 1)) + (cat - 1));
    }

    public int clamp(int value) {
        return Math.max(0, Math.min(Math.max(0, count(category) - 1), value));
    }

    // Forget cursor/scroll memory without disturbing the open category.
    public void clearMemory() {
        remembered.clear(); scroll.clear();
    }

    // Carry cursor state across a model refresh by category identity.
    public void model(String[] previous, String[] current, int[] counts) {
        // Names are read before the index maps are cleared, and an out-of-range index yields an
        // empty name.
        String name = category >= 0 && category < previous.length ? previous[category] : "";
        String dname = drawerTarget >= 0 && drawerTarget < previous.length ? previous[drawerTarget] : "";
        int oldTarget = target;
        HashMap<String, Integer> oldRemembered = new HashMap<String, Integer>();
        HashMap<String, int[]> oldScroll = new HashMap<String, int[]>();
        // Memory is rekeyed by category name, so when a name is duplicated the entry from its last
        // index wins.
        for (int i = 0; i < previous.length; i++) {
            if (remembered.containsKey(i)) oldRemembered.put(previous[i], remembered.get(i));
            if (scroll.containsKey(i)) oldScroll.put(previous[i], scroll.get(i));
        }
        remembered.clear();
        scroll.clear();
        int newCategory = 0;
        int newDrawer = 0;
        // A category no longer present falls back to index 0, and with duplicate names the last
        // match wins.
        for (int i = 0; i < current.length; i++) {
            if (current[i].equals(name)) newCategory = i;
            if (current[i].equals(dname)) newDrawer = i;
            if (oldRemembered.containsKey(current[i])) remembered.put(i, oldRemembered.get(current[i]));
            if (oldScroll.containsKey(current[i])) scroll.put(i, oldScroll.get(current[i]));
        }
        category = newCategory;
        drawerTarget = newDrawer;
        // This runs after category and drawerTarget are remapped, so its clamping and count
        // lookups use the new model.
        realCounts(counts);
        // The old cursor survives only when the open category was found again by name; otherwise
        // it restarts at 0.
        target = clamp(name.isEmpty() || newCategory >= current.length
                || !current[newCategory].equals(name) ? 0 : oldTarget);
    }

    // Moving between categories remembers the channel but never scroll position.
    public void open() {
        drawerTarget = category;
        drawer = true;
    }
    public void cancel() {
        drawer = false;
    }
    public void commit(int next) {
        next = Math.max(0, Math.min(categories - 1, next));
        if (next != category) {
            // The cursor of the category being left is stored before switching, so returning to it
            // restores that position.
            remembered.put(category, target);
            category = next;
            target = clamp(remembered.containsKey(category) ? remembered.get(category) : 0);
        }
        drawer = false;
    }
    public boolean back() {
        // BACK first opens the drawer and returns false; a second BACK while it is open closes it,
        // clears playback and returns true.
        if (!drawer) { open(); return false; }
        drawer = false;
        playingCategory = -1;
        playing = -1;
        return true;
    }
    public void select() {
        playing = channel(category, target);
        playingCategory = category;
    }

    /** Save the viewport's exact held pixel position for one category. */
    public void saveScroll(int cat, int first, int top) {
        if (first >= 0) scroll.put(cat, new int[]{ first, top });
    }

    /** Return a bounded saved viewport, or null when none applies. */
    public int[] savedScroll(int cat) {
        int[] saved = scroll.get(cat);
        int count = count(cat);
        // A saved first row beyond the current count is pulled back to the last row, while the
        // pixel offset is kept as saved.
        return saved == null || count == 0
                ? null
                : new int[]{ Math.min(saved[0], count - 1), saved[1] };
    }
}
