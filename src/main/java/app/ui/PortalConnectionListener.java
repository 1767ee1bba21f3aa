/*
 * Reacts to the outcome of a portal connection. Only an updated connection that succeeded rebuilds
 * the screen in direct-add mode and opens the playlist dialog. Any other result rebuilds with
 * focus on the add button and shows a toast.
 */
package app.ui;

import uk.syrizo.tv.PlaylistActivity;

public final class PortalConnectionListener {
    public final PlaylistActivity activity;
    public final boolean updated;

    public PortalConnectionListener(PlaylistActivity activity, boolean updated) {
        this.activity = activity;
        this.updated = updated;
    }

    public void onResult(boolean success) {
        final PlaylistActivity p = activity;
        if (updated && success) {
            p.addingDirect = true;
            p.buildContent();
            p.showPlaylistDialog(null);
        } else {
            p.focusAddButton = true;
            p.buildContent();
            AppUi.showToast(p, "Portal connection updated.");
        }
    }
}
