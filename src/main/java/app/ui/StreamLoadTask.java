package app.ui;

import java.util.HashMap;

import org.json.JSONArray;

import uk.syrizo.tv.MainActivity;

public final class StreamLoadTask implements Runnable {
        public final MainActivity activity;
        public final Account playlist;
        public final String type;
        public final String categoryId;
        public final String categoryName;
        public final String tag;
        public final long requestStamp;

        public StreamLoadTask(MainActivity activity, Account playlist, String type, String categoryId,
                String categoryName, String tag, long requestStamp) {
            this.activity = activity;
            this.playlist = playlist;
            this.type = type;
            this.categoryId = categoryId;
            this.categoryName = categoryName;
            this.tag = tag;
            this.requestStamp = requestStamp;
        }

        @Override public void run() {
            try {
                GuideResult result = activity.appState.loadStreams(playlist, type, categoryId, categoryName);
                // The result counts only if the play count hasn't moved since loadStreams produced
                // it.
                if (result != null && result.timestamp == activity.appState.getPlayCount(playlist)) {
                    JSONArray streams = result.listing;
                    if ("live".equals(type) && activity.appState.addSeen(playlist)) {
                        // Icons are fetched outside the lock, so the play count is checked again
                        // inside it before applying.
                        HashMap<String, String> icons = Background.fetchEpgChannelIcons(playlist);
                        PlaylistStore store = activity.appState;
                        synchronized (store) {
                            if (result.timestamp == activity.appState.getPlayCount(playlist)) {
                                    activity.appState.applyEpgIcons(playlist, icons, streams);
                            }
                        }
                    }
                }
            } catch (Exception ignored) {
                // The request is released below before the catalogue view is refreshed.
            } finally {
                activity.pendingRequests.remove(tag);
                // A refresh is posted only when the play count differs from the stamp taken at
                // request time.
                if (activity.appState.getPlayCount(playlist) != requestStamp)
                    activity.runOnUiThread(new app.audio.BackgroundTask(activity, playlist, type, categoryId,
                                    categoryName, 3));
            }
        }
}
