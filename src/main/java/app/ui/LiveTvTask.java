package app.ui;

import android.net.Uri;

import java.util.Collections;
import java.util.List;

import uk.syrizo.tv.LiveActivity;

/**
 * Runs one LiveActivity action picked by mode. Any mode outside 0 to 3 only makes the preview
 * status visible.
 */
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
                LiveActivity.restoreFocus(liveActivity);
                return;
            case 1:
                int i = liveActivity.indexOfChannel(liveActivity.currentStream);
                // indexOfChannel can give -1 when there is no match. Clamping to 0 scrolls to the
                // top instead of passing a negative position.
                int max = Math.max(0, i);
                // In fullscreen the channel list is not scrolled at all.
                if (!liveActivity.fullscreen) {
                    AppUi.scrollToPosition(liveActivity.channelList, max);
                    liveActivity.channelList.postDelayed(new ActionRunnable(max, 0, liveActivity), 400);
                    return;
                }
                return;
            case 2:
                // mode 3 restarts the preview if another attempt is allowed
                LiveTvTask retryTask = new LiveTvTask(liveActivity, 3);
                // When schedule declines the retry, the stall monitor is stopped and a lasting
                // failure status is shown.
                if (liveActivity.reconnectScheduler.schedule(retryTask)) {
                    AppUi.setStatus(liveActivity.previewStatus, "Reconnecting\u2026", true);
                    liveActivity.setLoading(true);
                } else {
                    liveActivity.stallMonitor.stop();
                    AppUi.setStatus(liveActivity.previewStatus, "Preview unavailable", false);
                    liveActivity.previewStatus.setVisibility(0);
                }
                return;
            case 3:
                // Nothing can play without both a URL and a player, and the stall monitor is not
                // started.
                if (liveActivity.streamUrl == null || liveActivity.previewPlayer == null) {
                    return;
                }
                Q.r_2 clipping = new Q.r_2();
                List list = Collections.emptyList();
                s.w_2 live = new s.w_2();
                Uri uri = Uri.parse(liveActivity.streamUrl);
                s.y_2 local = uri != null ? new s.y_2(uri, null, null, list, D0.Y_2.m, -9223372036854775807L) : null;
                liveActivity.previewPlayer.l(new s.B_2("", new s.v_2(clipping), local, new s.x_2(live), s.E_2.y, s.z_2.a));
                liveActivity.previewPlayer.K();
                liveActivity.previewPlayer.f();
                // The monitor starts only after the new item has been handed to the player.
                liveActivity.stallMonitor.start();
                return;
            default:
                liveActivity.previewStatus.setVisibility(0);
                return;
        }
    }
}
