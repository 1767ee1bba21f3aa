/*
 * Handles the click that starts a portal URL change from a playlist form. For a new playlist (no
 * Account) it copies the typed name, username and password into the activity's pending fields
 * before dismissing the form, then asks for the six-digit master PIN. The PIN dialog receives a
 * MasterPinCheck holding the store, the playlist and a PortalConnectionListener told whether this
 * is a new playlist.
 */
package app.ui;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import uk.syrizo.tv.PlaylistActivity;

public final class PortalClickListener implements View.OnClickListener {
    public final PlaylistActivity activity;
    public final Account playlist;
    public final EditText nameField;
    public final EditText usernameField;
    public final EditText passwordField;
    public final AlertDialog dialog;

    public PortalClickListener(PlaylistActivity activity, Account playlist, EditText nameField, EditText usernameField, EditText passwordField, AlertDialog dialog) {
        this.activity = activity;
        this.playlist = playlist;
        this.nameField = nameField;
        this.usernameField = usernameField;
        this.passwordField = passwordField;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        PlaylistActivity activity = this.activity;
        Account playlist = this.playlist;
        // Only a new playlist copies its form text; for an existing one the pending fields are
        // left unchanged.
        if (playlist == null) {
            activity.pendingName = nameField.getText().toString();
            activity.pendingUsername = usernameField.getText().toString();
            activity.pendingPassword = passwordField.getText().toString();
        }
        dialog.dismiss();
        PortalConnectionListener change = new PortalConnectionListener(activity, playlist == null);
        PlaylistStore store = PlaylistStore.getInstance(activity);
        AppUi.showPinDialog(activity, "Portal access", "Enter the six-digit master PIN to change the portal URL.", "Continue", 6,
                new MasterPinCheck(activity, store, playlist, change));
    }
}
