/*
 * Sort key for episode labels: the string is parsed as a decimal integer, and anything unparsable,
 * including null, maps to 9999. For example "12" gives 12, and "12a" gives 9999.
 */
package app.ui;

import java.util.function.ToIntFunction;

import uk.syrizo.tv.DetailsActivity;

public final class EpisodeNumberParser implements ToIntFunction {
    public final DetailsActivity activity;
    public EpisodeNumberParser(DetailsActivity detailsActivity) {
        activity = detailsActivity;
    }
    @Override
    public final int applyAsInt(Object obj) {
        String value = (String) obj;
        try {
            return Integer.parseInt(value);
        } catch (Exception e) {
            return 9999;
        }
    }
}
