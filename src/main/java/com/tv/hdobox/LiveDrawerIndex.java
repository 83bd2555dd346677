/*
 * Builds the flat row list for the guide drawer from a category array and maps each category to
 * its row position. model groups the first realTotal categories by provider key and then calls
 * filter. filter rebuilds the rows: the service and favourites rows first when no query is set,
 * then each provider group that has matches, with "xc" groups before the others. The lookup and
 * navigation methods (adapter, next, rank, jump) only read the items, adapters and firsts lists
 * that the last filter call filled, so any model change must go through model.
 */
package com.tv.hdobox;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;

/** Pure, bounded projection of the category model into the guide drawer's
 *  header/divider/category rows, including the mapping from categories to
 *  adapter positions. */
public final class LiveDrawerIndex {
    /**
     * Row kinds; every kind except ROW is a header, and headers are never reached by next or
     * first.
     */
    public static final int ROW = 0;
    public static final int PROVIDER = 1;
    public static final int SECTION = 2;
    public static final int DIVIDER = 3;

    /**
     * Marker items keep the category they sit above and use provider -1; provider header items
     * carry their group index.
     */
    public static final class Item {
        public final int category;
        public final int provider;
        public final int kind;
        public final boolean header;
        public final boolean rule;
        Item(int category, int provider, int kind, boolean rule) {
            this.category = category;
            this.provider = provider;
            this.kind = kind;
            this.header = kind != ROW;
            this.rule = rule;
        }
    }

    /**
     * items is in adapter order; names and totals are indexed by provider group, in the order each
     * provider key first appears.
     */
    public final ArrayList<Item> items = new ArrayList<>();
    public final ArrayList<String> names = new ArrayList<>();
    public final ArrayList<Integer> totals = new ArrayList<>();
    /**
     * Counts the matched real-category rows only; the service, favourites and "all" rows are not
     * counted.
     */
    public int matches;

    private LiveChannelStore.Category[] categories = new LiveChannelStore.Category[0];
    private int realCount;
    /**
     * Group index for each category, or -1 when the category has none; adapters holds each
     * category's row position, or -1 when it is not listed.
     */
    private int[] provider = new int[0];
    private int[] adapters = new int[0];
    private String[] normalized = new String[0];
    private final ArrayList<ArrayList<Integer>> groups = new ArrayList<>();
    /**
     * Category that starts each listed section, in display order; jump steps through it.
     */
    private final ArrayList<Integer> firsts = new ArrayList<>();
    public String query = "";

    /**
     * Strips combining marks after NFD decomposition and lower-cases, so "Café" and "CAFE" both
     * become "cafe"; null becomes "".
     */
    public static String normal(String value) {
        return Normalizer.normalize(value == null ? "" : value, Normalizer.Form.NFD)
                .replaceAll("\\p{M}+", "")
                .toLowerCase(Locale.ROOT);
    }

    public void model(LiveChannelStore.Category[] source, int realTotal) {
        // Limits: at most 1000 real categories, which must fit in source, and at most 2003 entries
        // in total.
        if (realTotal < 0 || realTotal > 1000
                || realTotal > source.length || source.length > 2003)
            throw new IllegalArgumentException("drawer bound");
        categories = source;
        realCount = realTotal;
        provider = new int[source.length];
        Arrays.fill(provider, -1);
        normalized = new String[realTotal];
        groups.clear();
        names.clear();
        totals.clear();
        LinkedHashMap<String, Integer> index = new LinkedHashMap<>();
        for (int i = 0; i < realTotal; i++) {
            String key = source[i].providerKey;
            Integer group = index.get(key);
            if (group == null) {
                group = groups.size();
                index.put(key, group);
                groups.add(new ArrayList<Integer>());
                names.add(source[i].provider);
                totals.add(0);
            }
            provider[i] = group;
            groups.get(group).add(i);
            totals.set(group, totals.get(group) + 1);
            // Only real categories get a searchable name; the extra entries after realTotal are
            // never matched against a query.
            normalized[i] = normal(source[i].name);
        }
        // Service and favourites categories stay off the provider index and are
        // addressed by kind below.
        for (int i = realCount; i < source.length; i++) {
            if ("service".equals(source[i].kind) || "favourites".equals(source[i].kind)) continue;
            Integer group = index.get(source[i].providerKey);
            // An extra category whose key matches no real provider keeps -1.
            if (group != null) provider[i] = group;
        }
        // Re-applies the current query so the rows match the new model.
        filter(query);
    }

    public void filter(String requested) {
        String q = normal(requested);
        // The stored query is normalised and cut to 120 characters; substring matching in
        // appendGroup uses this stored form.
        query = q.substring(0, Math.min(120, q.length()));
        items.clear();
        firsts.clear();
        adapters = new int[categories.length];
        Arrays.fill(adapters, -1);
        matches = 0;
        boolean browsing = query.isEmpty();
        int service = -1;
        int favourites = -1;
        // Only the first service and the first favourites entry after the real categories are
        // used.
        for (int i = realCount; i < categories.length; i++) {
            if (service < 0 && "service".equals(categories[i].kind)) service = i;
            else if (favourites < 0 && "favourites".equals(categories[i].kind)) favourites = i;
        }
        if (browsing && service >= 0) {
            marker(SECTION, service);
            add(service, -1, ROW, false);
            firsts.add(service);
        }
        boolean gap = false;
        if (browsing && favourites >= 0) {
            // A divider goes before favourites only when the service row is already listed.
            if (!items.isEmpty()) marker(DIVIDER, favourites);
            add(favourites, -1, ROW, false);
            firsts.add(favourites);
            // gap stays true until a provider group is actually listed, so that group gets a
            // divider instead of a rule.
            gap = true;
        }
        // Pass 0 lists groups whose first category has origin "xc"; pass 1 lists the rest, each
        // pass in group order.
        for (int pass = 0; pass < 2; pass++)
            for (int group = 0; group < groups.size(); group++) {
                int first = groups.get(group).get(0);
                if ("xc".equals(categories[first].origin) != (pass == 0)) continue;
                gap = appendGroup(group, gap);
            }
    }

    private boolean appendGroup(int group, boolean gap) {
        ArrayList<Integer> matched = new ArrayList<>();
        for (int category : groups.get(group)) {
            if (!query.isEmpty() && !normalized[category].contains(query)) continue;
            matched.add(category);
        }
        // A group with no matches adds nothing and passes the pending divider on to the next
        // group.
        if (matched.isEmpty()) return gap;
        int firstCategory = matched.get(0);
        if (gap) marker(DIVIDER, firstCategory);
        items.add(new Item(firstCategory, group, PROVIDER,
                !gap && !items.isEmpty()));
        // While browsing, the group's "all" entry is listed right after the header and becomes the
        // section's jump target.
        if (query.isEmpty()) {
            for (int i = realCount; i < categories.length; i++)
                if (provider[i] == group && "all".equals(categories[i].kind)) {
                    add(i, group, ROW, false);
                    firstCategory = i;
                    break;
                }
        }
        firsts.add(firstCategory);
        for (int category : matched) {
            add(category, group, ROW, false);
            ++matches;
        }
        // The gap was used up here, or there was none, so later groups get rules.
        return false;
    }

    private void marker(int kind, int category) {
        items.add(new Item(category, -1, kind, false));
    }

    private void add(int category, int group, int kind, boolean rule) {
        // Only ROW items get a position, so adapter() returns -1 for a category that appears only
        // in a marker.
        if (kind == ROW) adapters[category] = items.size();
        items.add(new Item(category, group, kind, rule));
    }

    public int adapter(int category) {
        return category >= 0 && category < adapters.length ? adapters[category] : -1;
    }

    public int categoryAt(int adapter) {
        return adapter >= 0 && adapter < items.size() ? items.get(adapter).category : -1;
    }

    public boolean header(int adapter) {
        return adapter >= 0 && adapter < items.size() && items.get(adapter).header;
    }

    public int headerProvider(int adapter) {
        return adapter >= 0 && adapter < items.size() ? items.get(adapter).provider : -1;
    }

    public int kind(int adapter) {
        return adapter >= 0 && adapter < items.size() ? items.get(adapter).kind : ROW;
    }

    public int provider(int category) {
        return category >= 0 && category < provider.length ? provider[category] : -1;
    }

    public boolean rule(int adapter) {
        return adapter >= 0 && adapter < items.size() && items.get(adapter).rule;
    }

    public int size() { return items.size(); }

    public int first() {
        for (Item item : items) if (!item.header) return item.category;
        return -1;
    }

    public int next(int current, int direction) {
        int adapter = adapter(current);
        // A category that is not listed restarts at the first selectable row; at either end the
        // current category is returned unchanged.
        if (adapter < 0) return first();
        for (int i = adapter + direction; i >= 0 && i < items.size(); i += direction)
            if (!items.get(i).header) return items.get(i).category;
        return current;
    }

    /** Position of a real category in the currently visible order; 0 when it is
     *  not a real category or not listed. */
    public int rank(int category) {
        // Counts only real-category rows, from 1; with rows for categories 4, "all" and 9, rank(9)
        // is 2.
        if (category >= realCount) return 0;
        int at = 0;
        for (Item item : items) {
            if (item.header || item.category >= realCount) continue;
            ++at;
            if (item.category == category) return at;
        }
        return 0;
    }

    /**
     * Example with firsts [5, 0, 7] and current 3 in category 0's group: selected is 1, so forward
     * gives 7 and backward gives 0; backward from 0 itself gives 5.
     */
    public int jump(int current, int direction) {
        if (firsts.isEmpty()) return first();
        int selected = firsts.indexOf(current);
        if (selected < 0) {
            int group = provider(current);
            if (group >= 0)
                for (int i = 0; i < firsts.size(); i++) {
                    if (provider(firsts.get(i)) == group) {
                        selected = i;
                        break;
                    }
                }
        }
        // When current has no section, selected is -1 and forward goes to the first section; at
        // the last section forward stays there.
        if (direction > 0)
            return firsts.get(Math.min(firsts.size() - 1, selected + 1));
        if (selected < 0) return first();
        return firsts.get(selected) == current
                ? firsts.get(selected == 0 ? 0 : selected - 1)
                : firsts.get(selected);
    }

    public int realCount() { return realCount; }
}
