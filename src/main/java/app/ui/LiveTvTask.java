/*
 * Deferred actions posted for the live screen, one per mode. Mode 0 restores list focus and mode 1
 * scrolls to the playing channel. Mode 2 decides between retrying and giving up after a preview
 * failure, and mode 3 is the retry itself. Any other mode only shows the preview status.
 */
package app.ui;

import android.view.View;
import android.net.Uri;

import java.util.Collections;
import java.util.List;

import uk.syrizo.tv.LiveActivity;

public final class LiveTvTask implements Runnable {
    public final int mode;
    public final LiveActivity activity;
    public LiveTvTask(LiveActivity liveActivity, int i) {
        mode = i;
        activity = liveActivity;
    }
    @Override
    public final void run() {
        LiveActivity liveActivity = activity;
        switch (mode) {
            case 0:
                LiveActivity.restoreListFocus(liveActivity);
                return;
            case 1:
                int i = liveActivity.indexOfChannel(liveActivity.currentStream);
                // A negative index is clamped to 0, so the list scrolls to the top. Nothing
                // scrolls while fullscreen.
                int max = Math.max(0, i);
                if (!liveActivity.fullscreen) {
                    AppUi.scrollToPosition(liveActivity.channelList, max);
                    // A second step for the same position runs 400 ms after the scroll is
                    // requested.
                    liveActivity.channelList.postDelayed(new ActionRunnable(max, 0, liveActivity), 400);
                    return;
                }
                return;
            case 2:
                // mode 3 restarts the preview if another attempt is allowed
                LiveTvTask retryTask = new LiveTvTask(liveActivity, 3);
                // When the controller refuses another attempt, the state refresh stops and the
                // failure text is shown with false as its flag, unlike the true used for
                // reconnecting.
                if (liveActivity.playbackController.schedule(retryTask)) {
                    AppUi.setStatus(liveActivity.previewStatus, "Reconnecting\u2026", true);
                    liveActivity.setStatusVisible(true);
                } else {
                    liveActivity.refreshState.stop();
                    AppUi.setStatus(liveActivity.previewStatus, "Preview unavailable", false);
                    liveActivity.previewStatus.setVisibility(View.VISIBLE);
                }
                return;
            case 3:
                // The retry does nothing if either the stream URL or the player is null by the
                // time it runs.
                if (liveActivity.streamUrl == null || liveActivity.player == null) {
                    return;
                }
                liveActivity.player.setMediaItem(androidx.media3.common.MediaItem.fromUri(liveActivity.streamUrl));
                liveActivity.player.prepare();
                liveActivity.player.play();
                liveActivity.refreshState.start();
                return;
            default:
                liveActivity.previewStatus.setVisibility(View.VISIBLE);
                return;
        }
    }
}
