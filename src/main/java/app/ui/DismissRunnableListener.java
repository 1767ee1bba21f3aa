/*
 * Runs the stored Runnable each time the dialog it is attached to is dismissed, whichever dialog
 * that is.
 */
package app.ui;

import android.content.DialogInterface;

public final class DismissRunnableListener implements DialogInterface.OnDismissListener {
   public final Runnable action;

   public DismissRunnableListener(Runnable action) {
      this.action = action;
   }

   @Override
   public void onDismiss(DialogInterface dialog) {
      this.action.run();
   }
}
