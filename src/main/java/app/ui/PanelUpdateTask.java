/*
 * Runs panel and ad updates on the UI thread. Action 0 fades and slides the ad image in over 460
 * ms, but only if the payload is still activity.currentAd. Any other action applies a fetched
 * panel. A non-null payload becomes the settings and the panel_cache value, restarts the ads at
 * index 0 when its revision changed, and requests ads. Whenever the activity is active, the next
 * panel load is then scheduled after refreshDelayMillis.
 */
package app.ui;

import org.json.JSONObject;

import uk.syrizo.tv.MainActivity;

public final class PanelUpdateTask implements Runnable {
        public final int action;
        public final MainActivity activity;
        public final JSONObject payload;

        public PanelUpdateTask(MainActivity activity, JSONObject payload, int action) {
            this.action = action;
            this.activity = activity;
            this.payload = payload;
        }

        @Override public void run() {
            switch (action) {
                case 0:
                    {
            // The reference comparison skips the animation when another ad became current after
            // this task was posted.
            if (payload == activity.currentAd) {
                activity.adImage.setAlpha(0f);
                activity.adImage.setTranslationX(AppUi.dpToPx(activity, 20));
                activity.adImage.animate().alpha(1f).translationX(0f).setDuration(460).start();
            }
                    }
                    break;
                default:
                    {
                // Returning here also skips the reschedule, so the periodic panel reload ends.
                if (!activity.isActive) return;
                if (payload != null) {
                    JSONObject old = activity.appState.settings;
                    // Having no previous settings counts as revision "", and a missing revision
                    // also reads as "". A first panel with a non-empty revision therefore restarts
                    // the ads.
                    String oldRevision = old == null ? "" : old.optString("revision");
                    String newRevision = payload.optString("revision");
                    PlaylistStore store = activity.appState;
                    store.settings = payload;
                    store.prefs.edit().putString("panel_cache", payload.toString()).apply();
                    if (!oldRevision.equals(newRevision) && activity.adImage != null) {
                        activity.adIndex = 0;
                        activity.showAd(0);
                        activity.scheduleAdRotation();
                    }
                    activity.requestAds();
                }
                activity.handler.postDelayed(activity.loadPanelRunnable, activity.refreshDelayMillis());
                    }
                    break;
            }
        }
}
