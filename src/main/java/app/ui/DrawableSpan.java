/*
 * Replaces a text range with an IconDrawable. The span reserves the drawable's bounds width plus
 * padding and centres the drawable vertically in the line. The drawable's bounds must be set
 * beforehand, because both the size and the placement read them.
 */
package app.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.style.ReplacementSpan;

public final class DrawableSpan extends ReplacementSpan {
    public final IconDrawable drawable;
    public final int padding;

    public DrawableSpan(IconDrawable drawable, int padding) {
        this.drawable = drawable;
        this.padding = padding;
    }

    @Override public int getSize(Paint paint, CharSequence text, int start, int end,
            Paint.FontMetricsInt fontMetrics) {
        return drawable.getBounds().width() + padding;
    }

    @Override public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top,
            int y, int bottom, Paint paint) {
        // Example: top 0, bottom 40 and an icon 24 high give an offset of 8.
        int vertical = top + (bottom - top - drawable.getBounds().height()) / 2;
        canvas.save();
        canvas.translate(x, vertical);
        drawable.draw(canvas);
        canvas.restore();
    }
}
