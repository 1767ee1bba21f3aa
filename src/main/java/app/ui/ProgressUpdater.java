/*
 * Captures percent and bytes done at construction, but reads the total from the UrlEntry only when
 * run.
 */
package app.ui;

import android.app.AlertDialog;

import app.player2.UrlEntry;

/**
 * Sets the download dialog's message to the percentage followed by the
 * downloaded and total sizes.
 */
public final class ProgressUpdater implements Runnable {
   public final AlertDialog dialog;
   public final int percent;
   public final long bytesDone;
   public final UrlEntry progress;

   public ProgressUpdater(AlertDialog dialog, int percent, long bytesDone, UrlEntry progress) {
      this.dialog = dialog;
      this.percent = percent;
      this.bytesDone = bytesDone;
      this.progress = progress;
   }

   @Override
   public void run() {
      // For example, percent 42 yields "42%   ·   " followed by the done size, " of " and the
      // total size, each formatted by formatMegabytes.
      String message = this.percent + "%   ·   " + AppUi.formatMegabytes(this.bytesDone) + " of " + AppUi.formatMegabytes(this.progress.totalBytes);
      this.dialog.setMessage(message);
   }
}
