/*
 * LayerDrawable whose getPadding always zeroes the rect and returns false, so a view using it as a
 * background gets no padding from its layers.
 */
package app.ui;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

/** Layer list drawable that reports no padding. */
public final class NoPaddingLayerDrawable extends LayerDrawable {
    public NoPaddingLayerDrawable(Drawable[] layers) {
        super(layers);
    }

    @Override public boolean getPadding(Rect padding) {
        padding.set(0, 0, 0, 0);
        return false;
    }
}
