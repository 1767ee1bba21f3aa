/*
 * Fills its bounds with one colour in a vertical gradient: nearly opaque at the bottom, fading to
 * fully transparent at the top. alphaScale multiplies the alpha of every stop. The shader is
 * rebuilt from the current bounds on each draw. setAlpha and setColorFilter do nothing.
 */
package app.ui;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/** Multi-stop fade from the given colour at the bottom to transparent at the top. */
public final class FadeGradientDrawable extends Drawable {
    public final int color;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final float alphaScale;

    public FadeGradientDrawable(float alphaScale, int color) {
        this.color = color;
        this.alphaScale = alphaScale;
    }

    public int scaleAlpha(int alpha) {
        // Scales the alpha and clamps the result to 0–255. With alphaScale 0.5, 252 becomes 126;
        // with 2, 200 becomes 255.
        return Math.max(0, Math.min(255, Math.round(alpha * alphaScale)));
    }

    @Override public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        if (bounds.height() <= 0) return;
        int[] colors = new int[]{
                AppUi.withAlpha(color, scaleAlpha(252)),
                AppUi.withAlpha(color, scaleAlpha(240)),
                AppUi.withAlpha(color, scaleAlpha(200)),
                AppUi.withAlpha(color, scaleAlpha(112)),
                0
        };
        float[] positions = {0f, 0.28f, 0.52f, 0.76f, 1f};
        // The gradient runs from bottom to top, so position 0 (alpha 252) sits at the bottom edge
        // and the final stop is transparent at the top.
        paint.setShader(new LinearGradient(0, bounds.bottom, 0, bounds.top, colors, positions, Shader.TileMode.CLAMP));
        canvas.drawRect(bounds, paint);
    }

    @Override public void setAlpha(int alpha) {}
    @Override public void setColorFilter(ColorFilter cf) {}
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
