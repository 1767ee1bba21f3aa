package app.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/** An {@link ImageView} that refreshes its outline whenever its drawable changes. */
public final class OutlinedImageView extends ImageView {
   public OutlinedImageView(Context context) {
      super(context);
   }

   @Override
   public void setImageDrawable(Drawable drawable) {
      super.setImageDrawable(drawable);
      // A new drawable can change the outline bounds (see PosterOutlineProvider), so the outline
      // must be recomputed after every swap.
      this.invalidateOutline();
   }
}
