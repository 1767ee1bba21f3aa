package app.ui;

import java.util.HashMap;

import org.json.JSONArray;

import uk.syrizo.tv.MainActivity;

public final class StreamLoadTask implements Runnable {
        public final MainActivity activity;
        public final Account playlist;
        public final String type;
        public final String categoriesAction;
        public final String streamsAction;
        public final String tag;
        public final long requestStamp;

        public StreamLoadTask(MainActivity activity, Account playlist, String type, String categoriesAction,
                String streamsAction, String tag, long requestStamp) {
            this.activity = activity;
            this.playlist = playlist;
            this.type = type;
            this.categoriesAction = categoriesAction;
            this.streamsAction = streamsAction;
            this.tag = tag;
            this.requestStamp = requestStamp;
        }

        @Override public void run() {
            try {
                GuideResult result = activity.appState.loadStreams(playlist, type, categoriesAction, streamsAction);
                // The result counts only if the generation hasn't moved since loadStreams produced
                // it.
                if (result != null && result.generation == activity.appState.getGeneration(playlist)) {
                    JSONArray streams = result.streams;
                    if ("live".equals(type) && activity.appState.addSeen(playlist)) {
                        // Icons are fetched outside the lock, so the generation is checked again
                        // inside it before applying.
                        HashMap<String, String> icons = Background.fetchEpgChannelIcons(playlist);
                        PlaylistStore store = activity.appState;
                        synchronized (store) {
                            if (result.generation == activity.appState.getGeneration(playlist)) {
                                    activity.appState.applyEpgIcons(playlist, icons, streams);
                            }
                        }
                    }
                }
            } catch (Exception ignored) {
                // The request is released below before the catalogue view is refreshed.
            } finally {
                activity.pendingRequests.remove(tag);
                // A refresh is posted only when the generation differs from the stamp taken at
                // request time.
                if (activity.appState.getGeneration(playlist) != requestStamp)
                    activity.runOnUiThread(new app.audio.BackgroundTask(activity, playlist, type, categoriesAction,
                                    streamsAction, 3));
            }
        }
}
