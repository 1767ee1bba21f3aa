/*
 * Runnable that performs one PlayerActivity UI or playback step chosen by its action code. Actions
 * 0 to 5 hide or show the controls and the loading views, or call countdownNext. Action 6 reloads
 * the current URL and resumes at the saved position. Any other code shows loading and hands a new
 * action-6 task to PlaybackController.tryPlay, then binds a status row to the loading view
 * whatever the result.
 */
package app.ui;

import android.view.View;
import android.net.Uri;


import app.playback.PlaybackController;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import uk.syrizo.tv.PlayerActivity;

public final class PlayerUpdateTask implements Runnable {
    public final int action;
    public final PlayerActivity activity;

    public PlayerUpdateTask(PlayerActivity playerActivity, int i) {
        this.action = i;
        this.activity = playerActivity;
    }

    @Override
    public final void run() {
        // z drops to false only in action 3, when the player is neither buffering nor idle.
        boolean z = true;
        PlayerActivity playerActivity = this.activity;
        // action selects which player UI step this task performs
        switch (this.action) {
            case 0:
                playerActivity.controlsView.setVisibility(View.GONE);
                return;
            case 1:
                playerActivity.hideControls();
                return;
            case 2:
                playerActivity.loadingView.setVisibility(View.VISIBLE);
                return;
            case 3:
                // With no player, actions 3, 6 and the default do nothing.
                if (playerActivity.player != null) {
                    int playbackState = playerActivity.player.getPlaybackState();
                    // The loading view is shown only while idle or buffering. Any other state hides
                    // it.
                    if (playbackState != Player.STATE_BUFFERING && playbackState != Player.STATE_IDLE) {
                        z = false;
                    }
                    playerActivity.showLoading(z);
                    return;
                }
                return;
            case 4:
                playerActivity.countdownNext();
                return;
            case 5:
                playerActivity.showControls();
                return;
            case 6:
                long max;
                if (playerActivity.player != null) {
                    // Live streams get 0; other streams resume at the current position, clamped so
                    // a negative value becomes 0.
                    if (playerActivity.live) {
                        max = 0;
                    } else {
                        max = Math.max(0, playerActivity.player.getCurrentPosition());
                    }
                    // Rebuild the media item from the current URL and resume at the saved position
                    String str = playerActivity.url;
                    Uri parse = str == null ? null : Uri.parse(str);
                    playerActivity.player.setMediaItem(MediaItem.fromUri(parse));
                    playerActivity.player.prepare();
                    // A position of 0 skips the seek, so playback starts where the new media item
                    // begins.
                    if (max > 0) {
                        playerActivity.player.seekTo(max);
                    }
                    playerActivity.player.play();
                    playerActivity.refresh.start();
                    return;
                }
                return;
            default:
                if (playerActivity.player != null) {
                    playerActivity.loadingView.setVisibility(View.VISIBLE);
                    PlayerUpdateTask playerUpdateTask = new PlayerUpdateTask(playerActivity, 6);
                    PlaybackController controller = playerActivity.playbackController;
                    // A true result binds the controller's status text with the flag true; false
                    // shows "Playback stopped" with the flag false.
                    if (controller.tryPlay(playerUpdateTask)) {
                        AppUi.bindStatRow(playerActivity.loadingView, controller.getStatus(), true);
                        playerActivity.showLoadingNow();
                        return;
                    }
                    AppUi.bindStatRow(playerActivity.loadingView, "Playback stopped", false);
                    playerActivity.showLoadingNow();
                    return;
                }
                return;
        }
    }
}
