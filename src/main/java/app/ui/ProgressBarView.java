/*
 * Draws a rounded progress bar: a faint track across the full width, then a gradient fill sized by
 * progress.
 */
package app.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import app.playback.PlaybackController;
import uk.syrizo.tv.LiveActivity;

public final class ProgressBarView extends View{
        public final PlaybackController gradientHolder = new PlaybackController(2, (byte) 0);
        public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        public int progress; // 0..100
 
        public ProgressBarView(LiveActivity owner) {
            super(owner);
        }
 
         public void setProgress(int p) {
            // For example, 150 becomes 100 and -5 becomes 0.
            progress = Math.max(0, Math.min(100, p));
            invalidate();
        }
 
        @Override
public void onDraw(Canvas c) {
    final float h = getHeight(), w = getWidth(), r = h/2f;
    // The paint is reused for the fill, so the last frame's shader is cleared first; otherwise the
    // track would draw with the gradient.
    paint.setShader(null);
    paint.setColor(AppUi.withAlpha(AppUi.textColor, 34));
    c.drawRoundRect(0, 0, w, h, r, r, paint);
    if (progress > 0) {
        // For example, a width of 300 at progress 40 gives a 120-pixel fill.
        float fill = w * progress / 100f;
        paint.setShader(gradientHolder.createShader(0, 0, fill, 0));
        c.drawRoundRect(0, 0, fill, h, r, r, paint);
    }
}
    
}
