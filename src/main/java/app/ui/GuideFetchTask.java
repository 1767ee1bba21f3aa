package app.ui;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.ui.ItemComparator;

/**
 * Fetches an account's categories and streams of one type and stores them in the shared
 * PlaylistStore unless a newer request has replaced this one.
 */
public final class GuideFetchTask implements Callable {
    public final PlaylistStore store;
    public final Account account;
    public final String categoriesAction;
    public final String streamsAction;
    public final String type;
    public final JSONArray cachedCategories;
    public final JSONArray cachedStreams;

    public GuideFetchTask(PlaylistStore store, Account account, String categoriesAction, String streamsAction, String type, JSONArray cachedCategories, JSONArray cachedStreams, long requestId) {
        this.store = store;
        this.account = account;
        this.categoriesAction = categoriesAction;
        this.streamsAction = streamsAction;
        this.type = type;
        this.cachedCategories = cachedCategories;
        this.cachedStreams = cachedStreams;
        this.requestId = requestId;
    }

    public final long requestId;

    @Override
    public Object call() throws IOException, JSONException {
        String categoriesUrl = Background.buildPlayerApiUrl(account, categoriesAction);
        JSONArray categories = new JSONArray(Background.fetchText(categoriesUrl));
        String streamsUrl = Background.buildPlayerApiUrl(account, streamsAction);
        JSONArray fetchedStreams = new JSONArray(Background.fetchText(streamsUrl));
        JSONArray streams = fetchedStreams;
        // Outside live type the second list is sorted with ItemComparator 13, and entries that are
        // not JSON objects are dropped.
        if (!"live".equals(type)) {
            ArrayList<JSONObject> items = new ArrayList<>();
            for (int idx = 0; idx < fetchedStreams.length(); idx++) {
                JSONObject obj = fetchedStreams.optJSONObject(idx);
                if (obj != null) items.add(obj);
            }
            items.sort(new ItemComparator(13));
            JSONArray sorted = new JSONArray();
            for (JSONObject obj : items) sorted.put(obj);
            streams = sorted;
        }
        // Keep the cached arrays when the fetched content is unchanged
        if (AppUi.jsonEquals(cachedCategories, categories)) {
            categories = cachedCategories;
        }
        if (AppUi.jsonEquals(cachedStreams, streams)) {
            streams = cachedStreams;
        }
        // The request id check and the cache write share one lock, so a stale result cannot slip
        // in between them.
        synchronized (store) {
            // A newer request for this account makes this result stale
            if (store.getGeneration(account) != requestId) return null;
            store.cacheCatalogue(account, type, categories, streams);
            // Cache time is monotonic milliseconds from nanoTime, not wall-clock time.
            store.cacheTimes.put(PlaylistStore.cacheKey(account, type), System.nanoTime() / 1_000_000);
        }
        if ("live".equals(type)) {
            store.cacheLogos(account, streams);
        }
        return new GuideResult(categories, streams, requestId);
    }
}
