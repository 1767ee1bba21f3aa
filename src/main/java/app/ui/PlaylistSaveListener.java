/*
 * Click handler for the playlist form's save button. It checks the username, password and name
 * fields, resolves the connection chosen in the spinner and rejects a duplicate of another stored
 * playlist. It then builds an Account and hands it to a BackgroundTask on the shared background
 * executor. Errors appear in the inline message view, which is hidden at the start of each
 * attempt. The save button is disabled and relabelled before the background work starts, so a
 * second tap cannot submit again; nothing here enables it again.
 */
package app.ui;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import app.audio.BackgroundTask;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

import uk.syrizo.tv.PlaylistActivity;

public final class PlaylistSaveListener implements View.OnClickListener {
	public final PlaylistActivity activity;
	public final EditText             usernameInput;
	public final EditText             passwordInput;
	public final EditText             nameInput;
	public final TextView             messageView;
	public final Account       existingPlaylist;
	public final Spinner         connectionSpinner;
	public final JSONArray            connections;
	public final Button               saveButton;
	public final AlertDialog          dialog;

	public PlaylistSaveListener(
		PlaylistActivity                activity,
		EditText                        usernameInput,
		EditText                        passwordInput,
		EditText                        nameInput,
		TextView                        messageView,
		Account              existingPlaylist,
		Spinner                           connectionSpinner,
		JSONArray                       connections,
		Button                          saveButton,
		AlertDialog                     dialog
	) {
		this.activity             = activity;
		this.usernameInput        = usernameInput;
		this.passwordInput        = passwordInput;
		this.nameInput            = nameInput;
		this.messageView          = messageView;
		this.existingPlaylist     = existingPlaylist;
		this.connectionSpinner    = connectionSpinner;
		this.connections          = connections;
		this.saveButton           = saveButton;
		this.dialog               = dialog;
	}

	/**
	 * Validates the form, then hands the new or edited playlist to a
	 * background task.
	 */
	@Override
	public final void onClick(View v) {
		String username    = usernameInput.getText().toString().trim();
		// Unlike the username and name, the password is not trimmed, so leading or trailing spaces
		// stay part of it.
		String password    = passwordInput.getText().toString();
		String playlistName = nameInput.getText().toString().trim();

		messageView.setVisibility(View.GONE);

		// The username is checked after trimming, so one made only of spaces counts as empty.
		if (username.isEmpty() || password.isEmpty()) {
			messageView.setText("Enter the username and password.");
			messageView.setVisibility(View.VISIBLE);
			return;
		}

		// An empty name falls back to a suggested name for a new playlist, or keeps the current
		// title when editing.
		if (playlistName.isEmpty()) {
			playlistName = (existingPlaylist == null)
			? activity.suggestName()
			: existingPlaylist.title;
		}

		// Without a spinner the first connection is used; a negative selection is rejected
		// directly, and an index past the array end makes optJSONObject return null, which hits
		// the same error.
		int selectedIndex = connectionSpinner == null ? 0 : connectionSpinner.getSelectedItemPosition();
		JSONObject connection = selectedIndex < 0 ? null : connections.optJSONObject(selectedIndex);
		if (connection == null) {
			messageView.setText("No connection URL is available.");
			messageView.setVisibility(View.VISIBLE);
			return;
		}

		// Duplicate check: same stream URL + same direct/panel flag + same
		// username, ignoring the playlist being edited.
		{
			String selUrl = connection.optString("url");
			boolean selDirect = connection.optBoolean("direct");
			for (Account p : activity.repository.getPlaylists()) {
				// Skipping the edited playlist's own id lets it be saved again without matching
				// itself as a duplicate.
				if (existingPlaylist != null && p.id.equals(existingPlaylist.id)) continue;
				if (p.url.equals(selUrl)
				&&  p.direct == selDirect
				&&  p.username.equals(username)) {
					messageView.setText("That playlist is already added.");
					messageView.setVisibility(View.VISIBLE);
					return;
				}
			}
		}

		saveButton.setEnabled(false);
		saveButton.setText("Checking…");
		AppUi.setButtonIcon(activity, saveButton,
			33, AppUi.accentColor);

		// Editing reuses the existing id so the result stays tied to the same playlist; a new
		// playlist gets a random UUID.
		Account playlist = new Account(
			existingPlaylist == null ? UUID.randomUUID().toString() : existingPlaylist.id,
			playlistName,
			connection.optString("url"),
			username,
			password);
		// The direct flag is not a constructor argument, so it is copied from the chosen
		// connection afterwards, matching the flag used in the duplicate check.
		playlist.direct = connection.optBoolean("direct");

		Background.executor.execute(
			new BackgroundTask(
				activity,
				playlist,
				saveButton,
				messageView,
				dialog, 4));
	}
}
