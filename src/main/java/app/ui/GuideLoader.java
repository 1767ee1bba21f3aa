/*
 * Loads programme data for the activity's stream and shows it, falling back to a saved copy. Mode
 * 0 fetches over the network, stores the result through the guide repository and posts the display
 * to the UI thread. If that throws, it posts a new loader in mode 1. Mode 1 reads the saved guide
 * and touches views directly, so it has to run on the UI thread, which is where the catch block
 * schedules it.
 */
package app.ui;

import android.view.View;

import java.util.ArrayList;

import org.json.JSONObject;

import uk.syrizo.tv.GuideActivity;

public final class GuideLoader implements Runnable {
    public final GuideActivity activity;
    public final Account account;
    public final int mode;

    public GuideLoader(GuideActivity activity, Account account, int mode) {
        this.activity = activity;
        this.account = account;
        this.mode = mode;
    }

    @Override
    public final void run() {
        GuideActivity activity = this.activity;
        Account account = this.account;
        switch (mode) {
            case 0:
                // Fetch the guide online; on failure fall back to the saved copy on the UI thread
                try {
                    JSONObject payload = Background.fetchStreamInfo(account, activity.streamId);
                    // The payload is saved before it is shown, so a later offline load finds it.
                    // If either the fetch or the save throws, the catch shows the saved copy
                    // instead, even when the fetch itself succeeded.
                    activity.guideRepository.saveGuide(account.signature, activity.streamId, payload, true);
                    activity.runOnUiThread(() -> activity.showGuide(payload, "Live provider guide"));
                } catch (Exception e) {
                    activity.runOnUiThread(new GuideLoader(activity, account, 1));
                }
                break;
            default:
                JSONObject payload = activity.guideRepository.loadSavedGuide(account.signature, activity.streamId, true);
                if (payload != null) {
                    activity.showGuide(payload, "Offline \u00b7 showing the saved guide");
                } else {
                    // With no saved guide, the loading view is hidden and the list is emptied so
                    // that no stale rows stay on screen.
                    activity.loadingView.setVisibility(View.GONE);
                    activity.statusText.setText("Programme information is not available for this account.");
                    activity.guideAdapter.setItems(new ArrayList<>());
                }
                break;
        }
    }
}
