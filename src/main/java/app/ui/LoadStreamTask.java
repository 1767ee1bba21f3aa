package app.ui;

import uk.syrizo.tv.MainActivity;

/**
 * Tries to show a stream preview. Only on success does it restart the preview rotation from index
 * 0 and schedule the next step.
 */
public final class LoadStreamTask implements Runnable {
    public final MainActivity activity;
    public final long streamId;
    public final String streamUrl;
    public final String streamName;

    public LoadStreamTask(MainActivity mainActivity, long streamId, String streamUrl, String streamName) {
        this.activity = mainActivity;
        this.streamId = streamId;
        this.streamUrl = streamUrl;
        this.streamName = streamName;
    }

    @Override
    public final void run() {
        MainActivity mainActivity = this.activity;
        if (mainActivity.isRequestCurrent(this.streamId, this.streamUrl, this.streamName)) {
            // Drops pending previews and resets the index before loading entry 0.
            mainActivity.adList = null;
            mainActivity.adIndex = 0;
            mainActivity.showAd(0);
            mainActivity.scheduleAdRotation();
        }
    }
}
