package app.ui;

/** Focuses the first button of a dialog when it is shown. */
public final class InitialFocusListener implements android.content.DialogInterface.OnShowListener {
    public final android.widget.Button[] buttons;

    public InitialFocusListener(android.widget.Button[] buttons) {
        this.buttons = buttons;
    }

    @Override
    public void onShow(android.content.DialogInterface d) {
        android.widget.Button first = this.buttons[0];
        // The first slot may still be null. Focus is then left where the dialog puts it.
        if (first != null) {
            first.requestFocus();
        }
    }
}
