package app.ui;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.ui.ItemComparator;

/**
 * Fetches two listings for an account and stores them in the shared PlaylistStore unless a newer
 * request has replaced this one.
 */
public final class GuideFetchTask implements Callable {
    public final PlaylistStore store;
    public final Account account;
    public final String firstDay;
    public final String secondDay;
    public final String mode;
    public final JSONArray cachedFirst;
    public final JSONArray cachedSecond;

    public GuideFetchTask(PlaylistStore store, Account account, String firstDay, String secondDay, String mode, JSONArray cachedFirst, JSONArray cachedSecond, long requestId) {
        this.store = store;
        this.account = account;
        this.firstDay = firstDay;
        this.secondDay = secondDay;
        this.mode = mode;
        this.cachedFirst = cachedFirst;
        this.cachedSecond = cachedSecond;
        this.requestId = requestId;
    }

    public final long requestId;

    @Override
    public Object call() throws IOException, JSONException {
        String url1 = Background.buildPlayerApiUrl(account, firstDay);
        JSONArray list1 = new JSONArray(Background.fetchText(url1));
        String url2 = Background.buildPlayerApiUrl(account, secondDay);
        JSONArray list2 = new JSONArray(Background.fetchText(url2));
        JSONArray result2 = list2;
        // Outside live mode the second list is sorted with ItemComparator 13, and entries that are
        // not JSON objects are dropped.
        if (!"live".equals(mode)) {
            ArrayList<JSONObject> items = new ArrayList<>();
            for (int idx = 0; idx < list2.length(); idx++) {
                JSONObject obj = list2.optJSONObject(idx);
                if (obj != null) items.add(obj);
            }
            items.sort(new ItemComparator(13));
            JSONArray sorted = new JSONArray();
            for (JSONObject obj : items) sorted.put(obj);
            result2 = sorted;
        }
        // Keep the cached arrays when the fetched content is unchanged
        if (AppUi.jsonEquals(cachedFirst, list1)) {
            list1 = cachedFirst;
        }
        if (AppUi.jsonEquals(cachedSecond, result2)) {
            result2 = cachedSecond;
        }
        // The request id check and the cache write share one lock, so a stale result cannot slip
        // in between them.
        synchronized (store) {
            // A newer request for this account makes this result stale
            if (store.getPlayCount(account) != requestId) return null;
            store.cacheStreams(account, mode, list1, result2);
            // Cache time is monotonic milliseconds from nanoTime, not wall-clock time.
            store.cacheTimes.put(PlaylistStore.cacheKey(account, mode), System.nanoTime() / 1_000_000);
        }
        if ("live".equals(mode)) {
            store.cacheLogos(account, result2);
        }
        return new GuideResult(list1, result2, requestId);
    }
}
