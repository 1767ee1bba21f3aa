/*
 * Builds four gradient shaders once in unit coordinates. Each draw translates and scales the
 * canvas so the unit square fills the bounds, then paints a dark vignette, darkened left and right
 * edges, a faint white highlight above the centre, and a white sheen confined to a top band. Alpha
 * and the color filter go to the one shared paint, so they apply to every layer.
 */
package app.ui;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/**
 * Frosted-glass overlay drawn from layered gradients in a unit square scaled to the bounds.
 */
public final class GlassDrawable extends Drawable {
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * In unit space the glow stays transparent out to 0.35 of its 0.68 radius around (0.5, 0.46),
     * then darkens toward the corners.
     */
    public final RadialGradient glowShader = new RadialGradient(0.5f, 0.46f, 0.68f,
            new int[] {0x00000000, 0x00000000, 0x38000000, 0xA0000000},
            new float[] {0f, 0.35f, 0.72f, 1f}, Shader.TileMode.CLAMP);
    /**
     * The edges darken only within the outer 18% on each side, most strongly in the outermost
     * 4.5%.
     */
    public final LinearGradient edgeShader = new LinearGradient(0f, 0f, 1f, 0f,
            new int[] {0x80000000, 0x24000000, 0x00000000, 0x00000000, 0x24000000, 0x80000000},
            new float[] {0f, 0.045f, 0.18f, 0.82f, 0.955f, 1f}, Shader.TileMode.CLAMP);
    public final RadialGradient highlightShader = new RadialGradient(0.46f, 0.30f, 0.6f,
            new int[] {0x18FFFFFF, 0x0CFFFFFF, 0x00000000},
            new float[] {0f, 0.45f, 1f}, Shader.TileMode.CLAMP);
    /**
     * The sheen runs from y 0 to 0.18, the same depth as the band it fills.
     */
    public final LinearGradient sheenShader = new LinearGradient(0f, 0f, 0f, 0.18f,
            new int[] {0x48FFFFFF, 0x18FFFFFF, 0x00000000},
            new float[] {0f, 0.3f, 1f}, Shader.TileMode.CLAMP);
    public final Path shape = new Path();

    /**
     * The band is 0.18 deep at the sides. Its lower edge is a cubic curve that rises to about
     * 0.094 at the centre (0.125·0.18 + 0.75·0.065 + 0.125·0.18).
     */
    public GlassDrawable() {
        shape.moveTo(0f, 0f);
        shape.lineTo(1f, 0f);
        shape.lineTo(1f, 0.18f);
        shape.cubicTo(0.72f, 0.065f, 0.28f, 0.065f, 0f, 0.18f);
        shape.close();
    }

    @Override public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        if (bounds.isEmpty()) return;
        int save = canvas.save();
        canvas.translate(bounds.left, bounds.top);
        // Because the scale is non-uniform, the radial gradients become ellipses when the bounds
        // are not square.
        canvas.scale(bounds.width(), bounds.height());
        paint.setShader(glowShader);
        canvas.drawRect(0f, 0f, 1f, 1f, paint);
        paint.setShader(edgeShader);
        canvas.drawRect(0f, 0f, 1f, 1f, paint);
        paint.setShader(highlightShader);
        canvas.drawRect(0f, 0f, 1f, 1f, paint);
        paint.setShader(sheenShader);
        canvas.drawPath(shape, paint);
        canvas.restoreToCount(save);
    }

    @Override public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
