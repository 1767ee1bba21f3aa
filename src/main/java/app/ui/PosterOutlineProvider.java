/*
 * Recomputes the outline from the view's current size and drawable each time the platform asks for
 * it.
 */
package app.ui;

import android.graphics.Outline;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.ImageView;

import uk.syrizo.tv.DetailsActivity;

/** Gives the poster image a rounded outline around the drawable's bounds when
 *  fitted and centred inside the view, inset by 6dp on each side. */
public final class PosterOutlineProvider extends ViewOutlineProvider {
   public final DetailsActivity activity;

   public PosterOutlineProvider(DetailsActivity activity) {
      this.activity = activity;
   }

   @Override
   public void getOutline(View view, Outline outline) {
      ImageView imageView = (ImageView)view;
      Drawable drawable = imageView.getDrawable();
      DetailsActivity activity = this.activity;
      // Subtracts the 6dp inset from both sides of each dimension. Views smaller than twice the
      // inset give a size of 0, not a negative one.
      int inset = AppUi.dpToPx(activity, 6.0F);
      int totalInset = inset * 2;
      float width = (float)Math.max(0, imageView.getWidth() - totalInset);
      float height = (float)Math.max(0, imageView.getHeight() - totalInset);
      // Without a drawable of positive intrinsic size, the outline covers the whole inset area.
      if (drawable != null && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
         float scaleX = width / (float)drawable.getIntrinsicWidth();
         float scaleY = height / (float)drawable.getIntrinsicHeight();
         // Uses the smaller ratio so the drawable fits; for example, a 300x400 area with a 100x200
         // drawable gives scale 2 and an outline of 200x400.
         float scale = Math.min(scaleX, scaleY);
         width = (float)drawable.getIntrinsicWidth() * scale;
         height = (float)drawable.getIntrinsicHeight() * scale;
      }

      float viewWidth = (float)imageView.getWidth();
      // Centres the outline within the full view, not the inset area; for example, a view 312 wide
      // with an outline width of 200 gives left 56 and right 256.
      int left = Math.round((viewWidth - width) / 2.0F);
      float viewHeight = (float)imageView.getHeight();
      int top = Math.round((viewHeight - height) / 2.0F);
      int right = Math.round(width);
      right = left + right;
      int bottom = Math.round(height);
      bottom = top + bottom;
      int radius = AppUi.dpToPx(activity, 16.0F);
      outline.setRoundRect(left, top, right, bottom, (float)radius);
   }
}
