/*
 * Handles a playlist screen button: kind 0 closes the activity, and any other kind opens the
 * playlist dialog with a null argument.
 */
package app.ui;

import android.view.View;

import uk.syrizo.tv.PlaylistActivity;

public final class PlaylistClickListener implements View.OnClickListener {
    public final int kind;
    public final PlaylistActivity activity;

    public PlaylistClickListener(PlaylistActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        switch (kind) {
            case 0:
                activity.finish();
                { break; }
            default:
                activity.showPlaylistDialog(null);
                { break; }
        }
    }
}
