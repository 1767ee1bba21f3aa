/*
 * Sets the shared AtomicBoolean to true when the dialog is cancelled, so any code holding the same
 * flag sees the cancellation.
 */
package app.ui;

import android.content.DialogInterface;

import java.util.concurrent.atomic.AtomicBoolean;

public final class CancelFlagListener implements DialogInterface.OnCancelListener {
   public final AtomicBoolean cancelled;

   public CancelFlagListener(AtomicBoolean cancelled) {
      this.cancelled = cancelled;
   }

   @Override
   public void onCancel(DialogInterface dialog) {
      this.cancelled.set(true);
   }
}
