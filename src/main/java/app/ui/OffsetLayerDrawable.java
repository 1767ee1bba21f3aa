/*
 * Gives layer 1 a fixed left inset, a fixed width and equal top and bottom insets each time the
 * bounds change. Every other layer keeps the bounds LayerDrawable gives it. The drawable needs at
 * least two layers. It reports zero padding, so a host view gets no extra padding from its layers.
 */
package app.ui;

/** LayerDrawable that places layer 1 at a fixed offset and width inside its bounds and reports no padding. */
public final class OffsetLayerDrawable extends android.graphics.drawable.LayerDrawable {
    public final int insetLeft;
    public final int insetTop;
    public final int barWidth;

    public OffsetLayerDrawable(android.graphics.drawable.Drawable[] layers, int insetLeft, int insetTop, int barWidth) {
        super(layers);
        this.insetLeft = insetLeft;
        this.insetTop = insetTop;
        this.barWidth = barWidth;
    }

    @Override
    public void onBoundsChange(android.graphics.Rect bounds) {
        super.onBoundsChange(bounds);
        android.graphics.drawable.Drawable progress = getDrawable(1);
        // For example, bounds (0,0,200,20) with insetLeft 4, insetTop 3 and barWidth 50 place
        // layer 1 at (4,3,54,17). The right edge does not depend on the bounds' width.
        int left = bounds.left + this.insetLeft;
        int top = bounds.top + this.insetTop;
        int right = left + this.barWidth;
        int bottom = bounds.bottom - this.insetTop;
        progress.setBounds(left, top, right, bottom);
    }

    @Override
    public boolean getPadding(android.graphics.Rect padding) {
        padding.left = 0;
        padding.top = 0;
        padding.right = 0;
        padding.bottom = 0;
        return false;
    }
}
