/*
 * Callback for a PIN prompt that, once the master PIN is entered, builds and shows a dialog for
 * choosing how to connect: through a managed panel URL or straight to one portal URL. A shared
 * toggle listener ties the two radio buttons to the two URL fields. The Connect button passes both
 * fields, the chosen radio, the store and the optional playlist to a PortalDialogListener. The
 * dialog message differs depending on whether a playlist was given.
 */
package app.ui;

import android.app.Activity;
import android.text.InputType;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

public final class MasterPinCheck implements StringCallback {
	public final Activity activity;
	public final PlaylistStore             prefs;
	public final Account       playlist;
	public final PortalConnectionListener refresher;

	public MasterPinCheck(Activity activity, PlaylistStore prefs,
				   Account playlist, PortalConnectionListener refresher) {
		this.activity  = activity;
		this.prefs     = prefs;
		this.playlist  = playlist;
		this.refresher = refresher;
	}

	/**
	 * Opens the portal connection dialog once the entered master PIN matches.
	 */
	@Override
	public final void onResult(String value) {
		// Any other value, including null, shows an error toast and the dialog is never built.
		if (!"<master-pin>".equals(value)) {
			AppUi.showToast(activity, "Incorrect master PIN.");
			return;
		}

		ViewGroup content = AppUi.createVerticalLayout(activity);

		RadioGroup source = new RadioGroup(activity);
		source.setOrientation(LinearLayout.HORIZONTAL);
		RadioButton eurRadio    = AppUi.createRadioButton(activity, "Nova View panel");
		RadioButton directRadio = AppUi.createRadioButton(activity, "Direct portal");
		source.addView(eurRadio, new RadioGroup.LayoutParams(
			0, AppUi.dpToPx(activity, 50), 1));
		source.addView(directRadio, new RadioGroup.LayoutParams(
			0, AppUi.dpToPx(activity, 50), 1));
		content.addView(source);

		EditText eurInput = AppUi.createTextField(activity, "Panel API URL", false);
		eurInput.setInputType(InputType.TYPE_CLASS_TEXT
			| InputType.TYPE_TEXT_VARIATION_URI
			| InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		// The panel field starts from the saved panel_url preference, or, if none is saved, from
		// the panel.base system property (or its built-in default) followed by the API path.
		eurInput.setText(prefs.prefs.getString("panel_url", System.getProperty("panel.base", "https://panel.example") + "/panels/v1/api.php"));
		content.addView(eurInput, new LinearLayout.LayoutParams(-1, AppUi.dpToPx(activity, 58)));

		EditText directInput = AppUi.createTextField(activity, "Direct portal URL", false);
		directInput.setInputType(InputType.TYPE_CLASS_TEXT
			| InputType.TYPE_TEXT_VARIATION_URI
			| InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		LinearLayout.LayoutParams di = new LinearLayout.LayoutParams(
			-1, AppUi.dpToPx(activity, 58));
		di.topMargin = AppUi.dpToPx(activity, 10);
		content.addView(directInput, di);

		// Both radios share one listener, so a click on either runs the same field update.
		ActionClickListener toggle = new ActionClickListener(directRadio, eurInput, directInput, 1);
		eurRadio.setOnClickListener(toggle);
		directRadio.setOnClickListener(toggle);
		// The initial choice follows the playlist's direct flag; with no playlist the panel option
		// is selected.
		if (playlist != null && playlist.direct) {
			directRadio.setChecked(true);
		} else {
			eurRadio.setChecked(true);
		}
		// Calling the listener by hand applies the initial selection to the fields before the
		// dialog shows, because setChecked does not fire click listeners.
		toggle.onClick(null);

		AppUi.styleDialog(
			AppUi.newDialogBuilder(activity)
			.setTitle("Portal connection")
			.setMessage(playlist == null
				? "Set the addresses Nova View may use. Playlists keep the connection they already have; open a playlist's Edit to move that one."
				: "Connect this playlist through the managed panel, or straight to one portal. Every other playlist keeps the connection it already has.")
			.setView(content)
			.setNegativeButton("Cancel", null)
			.setPositiveButton("Connect", new PortalDialogListener(directRadio, activity, prefs, playlist, directInput, refresher, eurInput))
			.create());
	}
}
