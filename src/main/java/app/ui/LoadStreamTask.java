package app.ui;

import uk.syrizo.tv.MainActivity;

/**
 * The ad list failed to load. If the request is still current, the list is cleared and the
 * rotation starts again from index 0.
 */
public final class LoadStreamTask implements Runnable {
    public final MainActivity activity;
    public final long requestId;
    public final String adMode;
    public final String adsUrl;

    public LoadStreamTask(MainActivity mainActivity, long requestId, String adMode, String adsUrl) {
        this.activity = mainActivity;
        this.requestId = requestId;
        this.adMode = adMode;
        this.adsUrl = adsUrl;
    }

    @Override
    public final void run() {
        MainActivity mainActivity = this.activity;
        if (mainActivity.isRequestCurrent(this.requestId, this.adMode, this.adsUrl)) {
            mainActivity.adList = null;
            mainActivity.adIndex = 0;
            mainActivity.showAd(0);
            mainActivity.scheduleAdRotation();
        }
    }
}
