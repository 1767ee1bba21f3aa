/*
 * Runnable that acts on MainActivity in one of two ways, chosen by mode. Mode 0 advances the ad
 * rotation once. Any other mode is a self-reposting refresh cycle that runs while the activity is
 * active and no update is pending.
 */
package app.ui;

import app.player2.UiTask;
import uk.syrizo.tv.MainActivity;

public final class GuideRefreshTask implements Runnable {
    public final int mode;
    public final MainActivity activity;

    public GuideRefreshTask(MainActivity mainActivity, int mode) {
        this.mode = mode;
        this.activity = mainActivity;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                MainActivity mainActivity = this.activity;
                // Pre-increments adIndex, then shows that ad; scheduleAdRotation queues the next
                // step.
                mainActivity.showAd(++mainActivity.adIndex);
                mainActivity.scheduleAdRotation();
                return;
            }
            default: {
                MainActivity mainActivity2 = this.activity;
                // An inactive activity ends the cycle, because the task is not reposted.
                if (!mainActivity2.isActive) {
                    return;
                }
                // When an update is pending, only the update button is refreshed and the cycle
                // stops.
                if (AppUi.pendingUpdateCode(mainActivity2) > 0) {
                    mainActivity2.updateUpdateButton();
                } else {
                    StatusUpdater statusUpdater = new StatusUpdater(mainActivity2, 6);
                    PlaylistStore preferences = PlaylistStore.getInstance(mainActivity2);
                    Background.executor.execute(new UiTask(mainActivity2, preferences, statusUpdater, 14));
                    // The refresh work goes to the shared pool, and this task reposts itself to
                    // run again in 1,800,000 ms (30 minutes).
                    mainActivity2.handler.postDelayed(this, 1800000);
                }
            }
        }
    }
}
