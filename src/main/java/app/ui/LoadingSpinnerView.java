/*
 * Draws a spinner: a faint full ring, a 110° arc whose shader comes from sweepShader, and a dot at
 * the arc's leading end. spinAnimator sweeps 0 to 360 every 900 ms without end.
 * ViewAnimatorListener of kind 0 copies each value into startAngle and invalidates the view, so
 * each onDraw rotates the arc. The animation runs only while the view is attached.
 */
package app.ui;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;
import android.view.animation.LinearInterpolator;

import app.playback.PlaybackController;

/** Spinning arc loading indicator. */
public final class LoadingSpinnerView extends View {
    public final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final RectF arcBounds = new RectF();
    /**
     * createShader is called on every draw with the circle's bounding box, so the arc's shader
     * follows size changes.
     */
    public final PlaybackController sweepShader = new PlaybackController(2, (byte) 0);
    public final ValueAnimator spinAnimator = ValueAnimator.ofFloat(0f, 360f);
    public float startAngle;

    public LoadingSpinnerView(Activity context) {
        super(context);
        spinAnimator.setDuration(900L);
        spinAnimator.setRepeatCount(ValueAnimator.INFINITE);
        spinAnimator.setInterpolator(new LinearInterpolator());
        spinAnimator.addUpdateListener(new ViewAnimatorListener(this, 0));
    }

    @Override public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The isStarted check keeps a running animation from restarting at angle 0.
        if (!spinAnimator.isStarted()) spinAnimator.start();
    }

    @Override public void onDetachedFromWindow() {
        // Stop the endless animation once the view is detached.
        spinAnimator.cancel();
        super.onDetachedFromWindow();
    }

    @Override public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        // Radius is half the smaller side minus 7 dp, never below 1 px. For example, a 100×60 px
        // view at density 1 gives min(50, 30) − 7 = 23.
        float radius = Math.max(1f, Math.min(cx, cy) - AppUi.dpToPx(getContext(), 7f));
        Paint paint = arcPaint;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(AppUi.dpToPx(getContext(), 4f));
        paint.setShader(null);
        // The background ring uses the focus colour at alpha 64.
        paint.setColor(AppUi.withAlpha(AppUi.focusColor, 64));
        canvas.drawCircle(cx, cy, radius, paint);
        RectF bounds = arcBounds;
        bounds.set(cx - radius, cy - radius, cx + radius, cy + radius);
        paint.setShader(sweepShader.createShader(cx - radius, cy - radius, radius * 2f, radius * 2f));
        // A 110° arc starting at startAngle.
        canvas.drawArc(bounds, startAngle, 110f, false, paint);
        // The shader is cleared so the dot is painted in flat iconColor.
        paint.setShader(null);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(AppUi.iconColor);
        // Puts the dot at the arc's leading end. Canvas y points down, so cos/sin use the same
        // clockwise angles as drawArc. With startAngle 0 the dot sits at 110°.
        double angle = Math.toRadians(startAngle + 110f);
        canvas.drawCircle(cx + (float) Math.cos(angle) * radius,
                cy + (float) Math.sin(angle) * radius,
                AppUi.dpToPx(getContext(), 3f), paint);
    }
}
