package app.ui;

import org.json.JSONArray;

import app.player.UiRunnable;
import uk.syrizo.tv.MainActivity;

/**
 * Mode 0 fetches the home screen's ad list in the background. Mode 1 applies the result on the UI
 * thread. The result task gets this task's categoryId and adsUrl in its playlistKey and categoryId
 * fields, and mode 1 checks those.
 */
public final class LoadCategoryTask implements Runnable {
    public final int mode;
    public final MainActivity activity;
    public final long requestId;
    public final String playlistKey;
    public final String categoryId;
    public final Object payload;

    // Result constructor: run on the UI thread once the list has been fetched.
    public LoadCategoryTask(MainActivity activity, long requestId, String playlistKey,
                             String categoryId, JSONArray streams) {
        mode = 1;
        this.activity = activity;
        this.requestId = requestId;
        this.playlistKey = playlistKey;
        this.categoryId = categoryId;
        payload = streams;
    }

    @Override public void run() {
        switch (mode) {
            case 0:
                {
                String adsUrl = (String) payload;
                try {
                    JSONArray streams = MainActivity.filterMovies(
                            new JSONArray(Background.fetchText(playlistKey)), categoryId);
                    // Prefetch the first few images in the background.
                    for (int index = 0; index < Math.min(6, streams.length()); index++) {
                        // A non-object entry throws here, and the whole load then takes the
                        // failure path.
                        String image = streams.optJSONObject(index).optString("image");
                        ImageLoader.initCache(activity);
                        if (image != null && image.startsWith("http")) {
                            ImageLoader.executor.execute(new UiRunnable(9, image));
                        }
                    }
                    activity.runOnUiThread(new LoadCategoryTask(activity, requestId, categoryId,
                            adsUrl, streams));
                } catch (Exception failed) {
                    // Any failure, whether network, parse or a bad entry, is reported with the
                    // ads URL.
                    activity.runOnUiThread(new LoadStreamTask(activity, requestId, categoryId,
                            adsUrl));
                }
                }
                break;
            default:
                {
                // Results from a superseded request are dropped.
                if (activity.isRequestCurrent(requestId, playlistKey, categoryId)) {
                    JSONArray streams = (JSONArray) payload;
                    // An empty list is stored as null rather than an empty array.
                    activity.adList = streams.length() == 0 ? null : streams;
                    activity.adIndex = 0;
                    activity.showAd(0);
                    activity.scheduleAdRotation();
                }
                }
                break;
        }
    }

    /**
     * Background-mode constructor. The payload carries the ads URL.
     */
    public LoadCategoryTask(MainActivity activity, String playlistKey, String categoryId,
                             long requestId, String adsUrl) {
        mode = 0;
        this.activity = activity;
        this.playlistKey = playlistKey;
        this.categoryId = categoryId;
        this.requestId = requestId;
        payload = adsUrl;
    }
}
