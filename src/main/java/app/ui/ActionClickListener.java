/*
 * Click handler whose int mode, fixed at construction, picks both the action and how the untyped
 * target, first and second references are cast. Mode 0 confirms removal of a saved playlist, mode
 * 1 switches which of two text fields is editable from a radio button, mode 2 records a chosen
 * title and then forwards the click, and any other mode applies or checks a typed TMDB key. A mode
 * that does not match its argument types throws ClassCastException.
 */
package app.ui;

import android.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;

import java.util.Objects;

import app.player.UiRunnable;
import app.player2.UiTask2;
import uk.syrizo.tv.PlaylistActivity;
import uk.syrizo.tv.SettingsActivity;

public final class ActionClickListener implements View.OnClickListener {
    public final int mode;
    public final KeyEvent.Callback target;
    public final Object first;
    public final Object second;

    public ActionClickListener(KeyEvent.Callback target, Object first, Object second, int mode) {
        this.mode = mode;
        this.target = target;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void onClick(View view) {
        Object second = this.second;
        Object first = this.first;
        KeyEvent.Callback target = this.target;
        switch (mode) {
            case 0:
                {
                    PlaylistActivity activity = (PlaylistActivity) target;
                    AlertDialog dialog = (AlertDialog) second;
                    // requireNonNull fails fast on a missing dialog; the dialog is wrapped in a
                    // UiRunnable and handed to the Remove listener together with the account.
                    Objects.requireNonNull(dialog);
                    UiRunnable dismissTask = new UiRunnable(13, dialog);
                    // Cancel has a null listener, so that button only closes the confirmation.
                    AppUi.styleDialog(AppUi.newDialogBuilder(activity).setTitle("Remove playlist?")
                            .setMessage("This removes the saved playlist from this device. The service account is not deleted.")
                            .setNegativeButton("Cancel", null)
                            .setPositiveButton("Remove", new PlaylistRemoveListener(activity, (Account) first, dismissTask)).create());
                    return;
                }
            case 1:
                {
                    // Example: checked disables the first field and fades it to 0.45, and enables
                    // the second at 1.0; unchecked mirrors this.
                    boolean checked = ((RadioButton) target).isChecked();
                    View firstField = (EditText) first;
                    firstField.setEnabled(!checked);
                    firstField.setAlpha(checked ? 0.45F : 1.0F);
                    View secondField = (EditText) second;
                    secondField.setEnabled(checked);
                    secondField.setAlpha(!checked ? 0.45F : 1.0F);
                    // A null view applies only the enabled and alpha state and leaves focus alone;
                    // a real click also reassigns focus order and moves focus to the field just
                    // enabled.
                    if (view != null) {
                        View focus = firstField;
                        if (checked) {
                            focus = secondField;
                        }
                        AppUi.assignFocusOrder(focus.getRootView());
                        focus.requestFocus();
                        focus.post(new UiRunnable(7, focus));
                    }
                    return;
                }
            case 2:
                ((SettingsActivity) target).selectedTitle = (String) first;
                ((View.OnClickListener) second).onClick(view);
                return;
            default:
                {
                    SettingsActivity activity = (SettingsActivity) target;
                    String text = ((EditText) first).getText().toString().trim();
                    // Blank or whitespace-only input clears the stored key instead of checking it.
                    boolean empty = text.isEmpty();
                    AlertDialog dialog = (AlertDialog) second;
                    if (empty) {
                        PlaylistStore store = activity.settings;
                        store.putPref("tmdb_key", "");
                        dialog.dismiss();
                        AppUi.showToast(activity, "Using the built-in TMDB key.");
                        activity.buildUi();
                    } else {
                        // -1 is AlertDialog.BUTTON_POSITIVE; it is disabled and relabelled so it
                        // cannot be pressed again while UiTask2 checks the key on
                        // Background.executor.
                        Button button = dialog.getButton(-1);
                        button.setEnabled(false);
                        button.setText("Checking…");
                        Background.executor.execute(new UiTask2(activity, text, dialog, button, 7));
                    }
                    return;
                }
        }
    }
}
