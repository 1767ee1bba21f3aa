/*
 * Draws a faint circle in the text color at alpha 20, centred just outside the top-right corner of
 * its bounds and clipped to a rounded rectangle with the given corner radius. The save and
 * restoreToCount pair confines the clip to this one draw.
 */
package app.ui;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

public final class CircleDrawable extends Drawable {
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final float radius;

    /**
     * @param radius corner radius of the clipping rectangle
     */
    public CircleDrawable(float radius) {
        this.radius = radius;
        paint.setColor(AppUi.withAlpha(AppUi.textColor, 20));
    }

    @Override public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        if (bounds.width() <= 0 || bounds.height() <= 0) return;
        int layer = canvas.save();
        Path clip = new Path();
        clip.addRoundRect(new RectF(bounds), radius, radius, Path.Direction.CW);
        canvas.clipPath(clip);
        // Example: 200x100 bounds give size 62, so the circle's centre lies 19.84 px left of the
        // right edge and 13.64 px above the top, its radius is 62, and only its lower-left part
        // shows.
        float size = Math.min(bounds.height(), bounds.width()) * 0.62f;
        canvas.drawCircle(bounds.right - size * 0.32f, bounds.top - size * 0.22f, size, paint);
        canvas.restoreToCount(layer);
    }

    @Override public void setAlpha(int alpha) {}

    @Override public void setColorFilter(ColorFilter colorFilter) {}

    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
