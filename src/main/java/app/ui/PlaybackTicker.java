/*
 * Position listener for PlayerActivity that behaves in one of two ways, chosen by mode. Mode 0
 * seeks at once, then refreshes the progress and controls. Any other mode serves scrubbing: it
 * updates the elapsed and remaining labels on every call but sends seeks at most once per 220 ms.
 * Both modes record lastSeekTime.
 */
package app.ui;

import android.os.SystemClock;

import androidx.media3.common.Player;
import uk.syrizo.tv.PlayerActivity;

public final class PlaybackTicker implements PositionListener {
    public final int mode;
    public final PlayerActivity activity;

    public PlaybackTicker(PlayerActivity playerActivity, int mode) {
        this.mode = mode;
        this.activity = playerActivity;
    }

    public final void onPosition(long time) {
        switch (this.mode) {
            case 0: {
                PlayerActivity playerActivity = this.activity;
                playerActivity.lastSeekTime = SystemClock.uptimeMillis();
                Player playerControl = playerActivity.player;
                // The player may be null. The progress and controls are refreshed anyway.
                if (playerControl != null) {
                    playerControl.seekTo(time);
                }
                playerActivity.updateProgress();
                playerActivity.showControls();
                return;
            }
            default: {
                PlayerActivity playerActivity2 = this.activity;
                long now = SystemClock.uptimeMillis();
                playerActivity2.timeElapsedView.setText(AppUi.formatDuration(time));
                long dur = playerActivity2.getDuration();
                // The remaining label changes only for a positive duration. For example, duration
                // 600000 and time 150000 show "-" plus formatDuration(450000).
                if (dur > 0L) {
                    String rem = "-".concat(AppUi.formatDuration(dur - time));
                    playerActivity2.timeRemainingView.setText(rem);
                }
                // lastSeekTime is updated on every call, even when the seek itself is skipped.
                playerActivity2.lastSeekTime = now;
                // Throttle seeks sent to the player while scrubbing.
                if (now - playerActivity2.lastSeekDispatchTime >= 220L) {
                    // With calls at 0, 100 and 250 ms, seeks go out at 0 and 250; the 100 ms call
                    // only updates the labels.
                    playerActivity2.lastSeekDispatchTime = now;
                    Player pc = playerActivity2.player;
                    if (pc != null) {
                        pc.seekTo(time);
                    }
                }
            }
        }
    }
}
