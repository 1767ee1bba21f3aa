package app.ui;

import org.json.JSONArray;

/**
 * timestamp holds the request id passed by GuideFetchTask, not a time.
 */
public final class GuideResult {
    public final JSONArray liveList;
    public final JSONArray listing;
    public final long timestamp;

    public GuideResult(JSONArray liveList, JSONArray listing, long timestamp) {
        this.liveList = liveList;
        this.listing = listing;
        this.timestamp = timestamp;
    }
}
