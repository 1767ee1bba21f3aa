/*
 * Comparator over catalogue JSON items with three orderings chosen by mode: mode 0 by name
 * ignoring case, mode 13 by added time, and any other mode by the value in the activity's
 * progressByKey map, larger first. Modes other than 13 read from the activity, so the
 * activity-less constructor suits only mode 13.
 */
package app.ui;

import java.util.Comparator;
import java.util.Map;

import org.json.JSONObject;

import uk.syrizo.tv.CatalogueActivity;

public final class ItemComparator implements Comparator {
    public final int mode;
    public final CatalogueActivity activity;

    public ItemComparator(CatalogueActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    public ItemComparator(int mode) {
        this(null, mode);
    }

    @Override
    public final int compare(Object a, Object b) {
        CatalogueActivity activity = this.activity;
        int mode = this.mode;
        JSONObject left = (JSONObject) a;
        JSONObject right = (JSONObject) b;
        switch (mode) {
            case 0:
                    String name = left.optString("name");
                    String otherName = right.optString("name");
                    // sortMode 1 sorts A to Z, so "apple" precedes "Banana"; any other sortMode
                    // reverses that.
                    return activity.sortMode == 1 ? name.compareToIgnoreCase(otherName) : otherName.compareToIgnoreCase(name);
            case 13:
                    // Newest first by the provider's "added" time (series carry "last_modified");
                    // a missing time counts as 0.
                    return Long.compare(right.optLong("added", right.optLong("last_modified")), left.optLong("added", left.optLong("last_modified")));
            default:
                    Map progressByKey = activity.progressByKey;
                    String key = activity.streamKey(right);
                    Long zero = 0L;
                    // right is compared to left, so the bigger stored value sorts first; a key
                    // absent from the map counts as 0.
                    return Long.compare((Long) progressByKey.getOrDefault(key, zero),
                            (Long) activity.progressByKey.getOrDefault(activity.streamKey(left), zero));
        }
    }
}
