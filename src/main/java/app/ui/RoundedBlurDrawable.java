package app.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.WeakHashMap;

/**
 * A rounded surface that draws the shared blurred backdrop bitmap, aligned to the host
 * view's position on screen, topped with a soft white gradient, an optional dark tint and
 * a rim stroke. All instances share the same backdrop bitmap.
 */
public final class RoundedBlurDrawable extends Drawable {
    /**
     * Corner radius in pixels, converted once from dp when the drawable is constructed.
     */
    public final float cornerRadius;
    public final float strokeWidth;
    public final int edgeMode;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    public final RectF bounds = new RectF();
    public final Matrix shaderMatrix = new Matrix();
    public final int[] windowLocation = new int[2];
    public LinearGradient gradient;
    /**
     * -1 never equals a real height, so the first draw always builds the gradient.
     */
    public int lastHeight = -1;

    // Views that draw the backdrop, and view tree observers that already carry a scroll listener.
    public static final WeakHashMap<View, Boolean> attachedViews = new WeakHashMap<>();
    /**
     * Weak keys let detached views and dead observers be collected. Only key presence matters; the
     * Boolean values are never read.
     */
    public static final WeakHashMap<ViewTreeObserver, Boolean> listeningObservers = new WeakHashMap<>();
    public BitmapShader blurShader;
    /**
     * The bitmap the current shader wraps. A new shader is made only when AppUi.blurredBitmap
     * becomes a different instance.
     */
    public Bitmap lastBitmap;

    public RoundedBlurDrawable(float cornerRadiusDp, int edgeMode, Context context) {
        this.edgeMode = edgeMode;
        cornerRadius = AppUi.dpToPx(context, cornerRadiusDp);
        // Edge mode 1 gets a thicker rim; all other modes get a hairline.
        strokeWidth = AppUi.dpToPx(context, edgeMode == 1 ? 2f : 1f);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // Empty bounds draw nothing: no backdrop, gradient, tint or rim.
        if (bounds.width() <= 0 || bounds.height() <= 0) return;
        this.bounds.set(bounds);

        // First, the shared blurred backdrop, aligned to the host's position on screen.
        View host = hostView(getCallback());
        Bitmap blurred;
        // The shared bitmap is read under the AppUi class lock, and the local copy is used for the
        // rest of this draw.
        synchronized (AppUi.class) {
            blurred = AppUi.blurredBitmap;
        }
        // The backdrop is skipped when no view hosts this drawable, no bitmap exists yet, or
        // backdropWidth is not positive. The gradient, tint and rim are still drawn.
        if (host != null && blurred != null && AppUi.backdropWidth > 0) {
            // Track the host and register one scroll listener per view tree observer.
            attachedViews.put(host, true);
            ViewTreeObserver observer = host.getViewTreeObserver();
            // A dead observer cannot take listeners. Each live observer gets exactly one listener,
            // so repeated draws never stack them.
            if (observer.isAlive() && !listeningObservers.containsKey(observer)) {
                listeningObservers.put(observer, true);
                observer.addOnScrollChangedListener(new ScrollRedrawListener());
            }
            host.getLocationOnScreen(windowLocation);
            if (lastBitmap != blurred) {
                blurShader = new BitmapShader(blurred, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
                lastBitmap = blurred;
            }
            // Scales the bitmap to backdropWidth by backdropHeight pixels placed at (backdropX,
            // backdropY) on screen, then shifts it by the host's screen position. For example, a
            // host at x=100 with backdropX=0 shows backdrop column 100 at its left edge.
            shaderMatrix.setScale(AppUi.backdropWidth / (float) blurred.getWidth(),
                    AppUi.backdropHeight / (float) blurred.getHeight());
            shaderMatrix.postTranslate(AppUi.backdropX - windowLocation[0],
                    AppUi.backdropY - windowLocation[1]);
            blurShader.setLocalMatrix(shaderMatrix);
            paint.setAlpha(255);
            paint.setShader(blurShader);
            canvas.drawRoundRect(this.bounds, cornerRadius, cornerRadius, paint);
        }

        // Then the soft glass gradient on top.
        if (lastHeight != bounds.height()) {
            // Caches the gradient per height so it is not allocated on every frame.
            lastHeight = bounds.height();
            gradient = new LinearGradient(0, bounds.top, 0, bounds.bottom,
                    new int[]{AppUi.withAlpha(0xFFFFFFFF, 58), AppUi.withAlpha(0xFFFFFFFF, 30), AppUi.withAlpha(0xFFFFFFFF, 22)},
                    null, Shader.TileMode.CLAMP);
        }
        paint.setAlpha(255);
        paint.setShader(gradient);
        canvas.drawRoundRect(this.bounds, cornerRadius, cornerRadius, paint);
        // Clears the shader so the tint and rim draw in plain colour.
        paint.setShader(null);

        // Optional dark tint, stronger for edge mode 1.
        if (edgeMode != 0) {
            // setColor also sets the alpha, replacing the 255 set for the gradient.
            paint.setColor(AppUi.withAlpha(0xFF050418, edgeMode == 1 ? 112 : 82));
            canvas.drawRoundRect(this.bounds, cornerRadius, cornerRadius, paint);
        }

        // The rim stroke: brighter and thicker for edge mode 1, faint otherwise.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        paint.setColor(edgeMode == 1
                ? AppUi.withAlpha(0xFFFFFFFF, 230)
                : AppUi.withAlpha(0xFFFFFFFF, 58));
        // Insets by half the stroke so the rim stays inside the bounds. this.bounds is reset from
        // getBounds() at the next draw.
        this.bounds.inset(strokeWidth / 2f, strokeWidth / 2f);
        canvas.drawRoundRect(this.bounds, cornerRadius, cornerRadius, paint);
        // Restores fill so the next draw's backdrop and gradient fill the shape.
        paint.setStyle(Paint.Style.FILL);
    }

    /** The view that a (possibly nested) drawable callback chain ends at, if any. */
    private static View hostView(Drawable.Callback callback) {
        while (callback instanceof Drawable) callback = ((Drawable) callback).getCallback();
        // Null when the chain ends at a callback that is not a View, or at null.
        return callback instanceof View ? (View) callback : null;
    }

    /**
     * Alpha and colour filters are ignored.
     */
    @Override public void setAlpha(int alpha) {}
    @Override public void setColorFilter(ColorFilter cf) {}

    @Override
    public int getOpacity() {
        // Translucent because the corners and every layer blend with what lies below.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void getOutline(Outline outline) {
        // The outline matches the drawn rounded shape, for shadows and clipping.
        outline.setRoundRect(getBounds(), cornerRadius);
    }
}
