/*
 * Fetches the panel JSON from panelUrl and accepts it only when api_version is 1. Action 0 passes
 * the accepted object, or null on any failure or other version, to a PanelUpdateTask on the UI
 * thread. Action 1 only refreshes the panel_cache preference and leaves it unchanged on failure.
 * Any other action makes the remote panel the current settings, falls back to the cached copy, and
 * reports to a StatusUpdater with 0 (fresh), 1 (cached) or 2 (neither).
 */
package app.ui;

import org.json.JSONObject;

import uk.syrizo.tv.MainActivity;

public final class PanelFetchTask implements Runnable {
        public final int action;
        public final MainActivity activity;
        public final String panelUrl;

        public PanelFetchTask(MainActivity activity, String panelUrl, int action) {
            this.action = action;
            this.activity = activity;
            this.panelUrl = panelUrl;
        }

        @Override public void run() {
            switch (action) {
                case 0:
                    {
            JSONObject preview = null;
            try {
                JSONObject candidate = Background.fetchJson(panelUrl);
                // optInt returns 0 for a missing key, so a response without api_version is
                // rejected.
                if (candidate.optInt("api_version") == 1) preview = candidate;
            } catch (Exception unavailable) {
                preview = null;
            }
            activity.runOnUiThread(new PanelUpdateTask(activity, preview, 1));
                    }
                    break;
                case 1:
                    {
                try {
                    JSONObject remote = Background.fetchJson(panelUrl);
                    if (remote.optInt("api_version") == 1)
                        activity.appState.prefs.edit().putString("panel_cache", remote.toString()).apply();
                } catch (Exception ignored) {
                    // The cached panel is left as it was.
                }
                    }
                    break;
                default:
                    {
            try {
                JSONObject remote = Background.fetchJson(panelUrl);
                if (remote.optInt("api_version") != 1)
                    throw new Exception("Unsupported panel response");
                PlaylistStore store = activity.appState;
                // The settings and the cache are updated before the StatusUpdater is posted, so
                // both are in place when it runs.
                store.settings = remote;
                store.prefs.edit().putString("panel_cache", remote.toString()).apply();
                activity.runOnUiThread(new StatusUpdater(activity, 0));
            } catch (Exception failed) {
                // The cached copy must also carry api_version 1; a stored panel of any other
                // version leads to the error screen.
                JSONObject cached = activity.appState.loadPanelCache();
                if (cached != null && cached.optInt("api_version") == 1) {
                    activity.appState.settings = cached;
                    activity.runOnUiThread(new StatusUpdater(activity, 1));
                } else {
                    activity.runOnUiThread(new StatusUpdater(activity, 2));
                }
            }
                    }
                    break;
            }
        }
}
