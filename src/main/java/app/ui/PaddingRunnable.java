/*
 * Captures a LinearLayout and four padding values, in left, top, right, bottom order, and applies
 * them only when run, so the change can be deferred as a Runnable.
 */
package app.ui;

import android.widget.LinearLayout;

import uk.syrizo.tv.LiveActivity;

public final class PaddingRunnable implements Runnable {
   public final int left;
   public final int top;
   public final int right;
   public final int bottom;
   public final LinearLayout layout;

   public PaddingRunnable(LinearLayout layout, int left, int top, int right, int bottom) {
      this.layout = layout;
      this.left = left;
      this.top = top;
      this.right = right;
      this.bottom = bottom;
   }

   @Override
   public void run() {
      this.layout.setPadding(this.left, this.top, this.right, this.bottom);
   }
}
