/*
 * Dialog click handler that removes one playlist through the activity's repository, then runs a
 * success callback and refreshes the activity's playlist list. An IllegalStateException at either
 * stage ends in a toast instead of propagating.
 */
package app.ui;

import android.content.DialogInterface;

import app.player.UiRunnable;

import uk.syrizo.tv.PlaylistActivity;

public final class PlaylistRemoveListener implements DialogInterface.OnClickListener {
    public final PlaylistActivity activity;
    public final Account playlist;
    public final UiRunnable onSuccess;

    public PlaylistRemoveListener(PlaylistActivity activity, Account playlist, UiRunnable onSuccess) {
        this.activity = activity;
        this.playlist = playlist;
        this.onSuccess = onSuccess;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        Account playlist = this.playlist;
        UiRunnable callback = onSuccess;
        PlaylistActivity a = activity;
        try {
            // If removal throws, the method returns right away, so neither the callback nor the
            // refresh runs.
            a.repository.removePlaylist(playlist.id);
        } catch (IllegalStateException error) {
            AppUi.showToast(a, "Could not remove the playlist. Existing data has been preserved.");
            return;
        }
        try {
            // Reached only after a successful removal. The callback runs before the refresh.
            callback.run();
            a.refreshPlaylists();
        } catch (IllegalStateException error) {
            AppUi.showToast(a, "Could not remove the playlist. Existing data has been preserved.");
        }
    }
}
