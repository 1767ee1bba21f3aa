/*
 * Handles clicks in one of two modes, chosen by the constructor used. Mode 0 checks the length of
 * a typed PIN before passing it on. Mode 1 runs an update button: it starts the download if a
 * UrlEntry is in the one-slot holder array, and otherwise starts a background lookup. count holds
 * the PIN length in mode 0 and the version code in mode 1.
 */
package app.ui;

import java.io.Serializable;

import app.player2.UrlEntry;

public final class DialogClickListener implements android.view.View.OnClickListener {
    public final Object target;
    public final Serializable payload;
    public final android.app.Activity activity;
    public final android.app.AlertDialog dialog;
    public final int mode;

    /** Checks that exactly the expected number of digits was entered, then hands them to the callback. */
    public DialogClickListener(StringBuilder digits, int pinLength, android.app.Activity activity, android.app.AlertDialog dialog,
                        StringCallback result) {
        this.mode = 0;
        this.payload = digits;
        this.count = pinLength;
        this.activity = activity;
        this.dialog = dialog;
        this.target = result;
    }

    /** Starts the update download once an entry is known, otherwise looks one up on the download site. */
    public DialogClickListener(UrlEntry[] holder, android.app.AlertDialog dialog, android.app.Activity activity, android.widget.Button updateButton,
                        int versionCode) {
        this.mode = 1;
        this.payload = holder;
        this.dialog = dialog;
        this.activity = activity;
        this.target = updateButton;
        this.count = versionCode;
    }

    public final int count;

    @Override
    public void onClick(android.view.View v) {
switch (this.mode) {
case 0: {
   StringBuilder digits = (StringBuilder) this.payload;
   int pinLength = this.count;
   // If the length is wrong, the dialog stays open and the typed digits are kept. For example,
   // with a PIN length of 4, "123" shows "Enter exactly 4 digits."
   if (digits.length() != pinLength) {
      AppUi.showToast(this.activity, "Enter exactly " + pinLength + " digits.");
      return;
   }
   String entered = digits.toString();
   // The shared buffer is emptied before the dialog closes and the callback runs, so the next
   // entry starts empty. The callback gets the string copied out beforehand.
   digits.setLength(0);
   this.dialog.dismiss();
   StringCallback callback = (StringCallback) this.target;
   callback.onResult(entered);
   return;
}
// Any mode other than 0 runs the update branch.
default: {
   UrlEntry[] holder = (UrlEntry[]) this.payload;
   UrlEntry payload = holder[0];
   android.app.AlertDialog dialog = this.dialog;
   android.app.Activity activity = this.activity;
   int versionCode = this.count;
   if (payload != null) {
      dialog.dismiss();
      AppUi.startUpdateDownload(activity, payload);
   } else {
      // forced is true only when the version code is positive.
      boolean forced = versionCode > 0;
      android.widget.Button button = (android.widget.Button) this.target;
      // The button stays disabled while the lookup runs, so further clicks cannot queue more
      // lookups.
      button.setEnabled(false);
      dialog.setMessage("Checking the download site…");
      Background.executor.execute((new BackgroundTask(activity, dialog, button, holder, forced)));
   }
   return;
}
}
    }
}
