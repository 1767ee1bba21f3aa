package app.ui;

import org.json.JSONArray;

/**
 * generation is the store's generation that GuideFetchTask was started under.
 */
public final class GuideResult {
    public final JSONArray categories;
    public final JSONArray streams;
    public final long generation;

    public GuideResult(JSONArray categories, JSONArray streams, long generation) {
        this.categories = categories;
        this.streams = streams;
        this.generation = generation;
    }
}
