/*
 * Paints a full-size backdrop. On television it finds the View that hosts the drawable and records
 * that view's screen position and the bounds size in shared AppUi fields. It then draws the bitmap
 * that AppUi.renderBackdrop leaves in blurredBitmap, scaled into the bounds. Elsewhere it layers a
 * vertical gradient from the card color to the background color with two soft radial glows: one
 * near the top-right in the focus color and one near the bottom-left in the icon color.
 */
package app.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.view.View;

public final class BackgroundDrawable extends Drawable {
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    @Override public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // Empty bounds return before any AppUi field is written or any shader is allocated.
        if (bounds.width() <= 0 || bounds.height() <= 0) return;
        if (AppUi.isTelevision) {
            Drawable.Callback callback = getCallback();
            // A drawable nested inside another drawable has that parent as its callback, so the
            // chain is followed until a non-Drawable host appears.
            while (callback instanceof Drawable) {
                callback = ((Drawable) callback).getCallback();
            }
            View behind = callback instanceof View ? (View) callback : null;
            // Without a View host, the previous backdrop position stays in AppUi.
            if (behind != null) {
                // The shared scratch array avoids allocating per frame; its two coordinates are
                // copied out at once.
                int[] location = AppUi.scratchPair;
                behind.getLocationOnScreen(location);
                AppUi.backdropX = location[0];
                AppUi.backdropY = location[1];
            }
            AppUi.backdropWidth = bounds.width();
            AppUi.backdropHeight = bounds.height();
            // Clears a gradient left by the other path so it does not affect the bitmap draw.
            paint.setShader(null);
            paint.setFilterBitmap(true);
            Bitmap cached;
            // Rendering and reading blurredBitmap together under the class lock keeps a
            // concurrent render from swapping the bitmap in between.
            synchronized (AppUi.class) {
                AppUi.renderBackdrop(bounds.width(), bounds.height());
                cached = AppUi.blurredBitmap;
            }
            canvas.drawBitmap(cached, null, bounds, paint);
            return;
        }
        paint.setShader(new LinearGradient(0, 0, 0, bounds.height(), AppUi.cardColor,
                AppUi.backgroundColor, Shader.TileMode.CLAMP));
        canvas.drawRect(bounds, paint);
        // Example: for 1000x600 bounds the glow is centred at (880, 30) with radius 550, and its
        // alpha goes from 74 at the centre to 20 halfway out to transparent at the rim.
        paint.setShader(new RadialGradient(bounds.width() * 0.88f, bounds.height() * 0.05f,
                bounds.width() * 0.55f,
                new int[] {AppUi.withAlpha(AppUi.focusColor, 74),
                        AppUi.withAlpha(AppUi.focusColor, 20), Color.TRANSPARENT},
                new float[] {0f, 0.5f, 1f}, Shader.TileMode.CLAMP));
        canvas.drawRect(bounds, paint);
        paint.setShader(new RadialGradient(bounds.width() * 0.08f, bounds.height() * 0.95f,
                bounds.width() * 0.5f,
                new int[] {AppUi.withAlpha(AppUi.iconColor, 48),
                        AppUi.withAlpha(AppUi.iconColor, 12), Color.TRANSPARENT},
                new float[] {0f, 0.5f, 1f}, Shader.TileMode.CLAMP));
        canvas.drawRect(bounds, paint);
        paint.setShader(null);
    }

    @Override public void setAlpha(int alpha) {}

    @Override public void setColorFilter(ColorFilter colorFilter) {}

    @Override public int getOpacity() { return PixelFormat.OPAQUE; }
}
