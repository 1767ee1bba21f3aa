/*
 * Attaches click listeners to the TMDB key dialog's neutral and positive buttons from onShow,
 * because AlertDialog creates its buttons only when the dialog is shown. Setting the buttons' own
 * View listeners replaces the dialog's built-in handling. As a result the dialog stays open after
 * a click until the new listener closes it.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import uk.syrizo.tv.SettingsActivity;

/**
 * Wires the neutral ("Use built-in") and positive ("Save") buttons of the TMDB key
 * dialog once it is shown.
 */
public final class DialogShowListener implements DialogInterface.OnShowListener {
    public final SettingsActivity activity;
    public final AlertDialog dialog;
    public final EditText input;

    public DialogShowListener(SettingsActivity activity, AlertDialog dialog, EditText input) {
        this.activity = activity;
        this.dialog = dialog;
        this.input = input;
    }

    @Override
    public void onShow(DialogInterface dialogInterface) {
        final SettingsActivity a = activity;
        final AlertDialog dialog = this.dialog;
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL)
                .setOnClickListener(new ViewClickListener(a, dialog, 9));
        // The positive button's listener receives the input field along with the dialog, so it has
        // the typed key at hand.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(new ActionClickListener(a, input, dialog, 3));
    }
}
