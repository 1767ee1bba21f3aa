/*
 * A single click listener for PlayerActivity's controls; action picks the behaviour. 0 closes the
 * up-next panel and finishes the activity. 1 and 3 seek back and forward 10 s, and 2 toggles
 * play/pause. 4 and 5 open the track picker with types 1 and 3. 6 cycles the aspect mode, and any
 * other value loads an episode.
 */
package app.ui;

import android.view.View;

import uk.syrizo.tv.PlayerActivity;

public final class PlayerClickListener implements View.OnClickListener {
    public final int action;
    public final PlayerActivity activity;

    public PlayerClickListener(PlayerActivity playerActivity, int action) {
        this.action = action;
        this.activity = playerActivity;
    }

    @Override
    public final void onClick(View view) {
        PlayerActivity playerActivity = this.activity;
        switch (action) {
            case 0: {
                // Cancels the pending countdown before finishing so it cannot run afterwards.
                playerActivity.handler.removeCallbacks(playerActivity.countdownTask);
                playerActivity.upNextPanel.setVisibility(View.GONE);
                playerActivity.finish();
                break;
            }
            case 1: {
                playerActivity.seekBy(-10000L);
                break;
            }
            case 2: {
                playerActivity.togglePlayPause();
                break;
            }
            case 3: {
                playerActivity.seekBy(10000L);
                break;
            }
            case 4: {
                // Both picker actions pass the player, the preferences and a PlayerUpdateTask of
                // kind 5; they differ only in type, 1 here and 3 below.
                AppUi.showTrackPicker(playerActivity, playerActivity.player, playerActivity.prefs, 1, new PlayerUpdateTask(playerActivity, 5));
                break;
            }
            case 5: {
                AppUi.showTrackPicker(playerActivity, playerActivity.player, playerActivity.prefs, 3, new PlayerUpdateTask(playerActivity, 5));
                break;
            }
            case 6: {
                // The label shows the String returned by toggleResizeMode. showControls keeps the
                // controls on screen after the change.
                playerActivity.catchUpLabel.setText("Aspect: ".concat(AppUi.toggleResizeMode(playerActivity.playerView)));
                playerActivity.showControls();
                break;
            }
            default: {
                // Reached for every action other than 0–6.
                playerActivity.loadEpisode();
                break;
            }
        }
    }
}
