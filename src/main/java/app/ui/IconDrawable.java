/*
 * Draws one of a fixed set of line icons, chosen by an integer type, in a single colour. Each icon
 * is laid out on a 100x100 grid. draw centres the largest square that fits in the bounds, scales
 * the canvas to it and adjusts the stroke width so lines keep the same on-screen thickness at any
 * size. The static helpers build paths, rounded rectangles, circles and a star on that grid. They
 * restore any paint style they change, so later calls for the same icon still stroke. Alpha and
 * colour filter changes are kept for both paints and trigger a redraw.
 */
package app.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

public final class IconDrawable extends Drawable {
    /**
     * Selects the branch of the switch in draw; a value with no case draws nothing.
     */
    public final int iconType;
    /**
     * Both paints start with the same colour and round stroke setup. draw resets width and alpha
     * on each of them every pass, so only colour, filter or other changes made directly on one
     * paint tell them apart.
     */
    public final Paint primaryPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint secondaryPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Width in device pixels as returned by AppUi.dpToPx. It is kept unscaled because draw
     * converts it to grid units on each call.
     */
    public final float strokeWidth;
    /**
     * Opacity from 0 to 255, copied onto both paints at the start of each draw.
     */
    public int alpha = 255;

    public IconDrawable(Context context, int type, int color) {
        this.iconType = type;
        this.strokeWidth = AppUi.dpToPx(context, 2.15f);
        primaryPaint.setColor(color);
        primaryPaint.setStyle(Paint.Style.STROKE);
        primaryPaint.setStrokeWidth(strokeWidth);
        primaryPaint.setStrokeCap(Paint.Cap.ROUND);
        primaryPaint.setStrokeJoin(Paint.Join.ROUND);
        secondaryPaint.setColor(color);
        secondaryPaint.setStyle(Paint.Style.STROKE);
        secondaryPaint.setStrokeWidth(strokeWidth);
        secondaryPaint.setStrokeCap(Paint.Cap.ROUND);
        secondaryPaint.setStrokeJoin(Paint.Join.ROUND);
    }

    @Override
    public void draw(Canvas c) {
        Rect b = getBounds();
        // The icon is square, so the shorter side sets its size. Empty or zero-sized bounds return
        // before save, which keeps save and restore balanced.
        float size = Math.min(b.width(), b.height());
        if (size <= 0) {
            return;
        }
        // The save lets restore at the end undo the translate and scale below, so the caller's
        // canvas keeps its own transform.
        c.save();
        // Icons are drawn on a centred 100x100 grid scaled to the bounds
        c.translate(b.left + (b.width() - size) / 2f, b.top + (b.height() - size) / 2f);
        // For bounds 120 wide and 80 high at the origin, size is 80, the offset is (20, 0) and the
        // scale is 0.8, so grid point (100, 100) lands at (100, 80).
        float scale = size / 100f;
        c.scale(scale, scale);
        // Dividing by the scale cancels it for line width. With a 4 px stroke and size 200, the
        // paint gets 2 grid units, and the 2x canvas scale turns that back into 4 px.
        primaryPaint.setStrokeWidth(strokeWidth * 100f / size);
        secondaryPaint.setStrokeWidth(strokeWidth * 100f / size);
        primaryPaint.setAlpha(alpha);
        secondaryPaint.setAlpha(alpha);
        // Coordinates in every case are grid units. Shapes meant to look closed repeat their first
        // point at the end, as in case 1 ending at (18, 49), because drawPolyline never closes its
        // path.
        switch (iconType) {
            case 1:
                drawPolyline(c, primaryPaint, 18, 49,50,21,82,49,82,82,59,82,59,61,41,61,41,82,18,82,18,49);
                break;
            case 2:
                drawRoundRect(c, primaryPaint, 14, 25,86,77,10);
                drawPolyline(c, primaryPaint, 36,15,50,25,64,15);
                drawLinePath(c, secondaryPaint, 43,39,64,51,43,63,43,39);
                drawPolyline(c, primaryPaint, 35,86,65,86);
                break;
            case 3:
                drawRoundRect(c, primaryPaint, 14,21,86,79,9);
                drawPolyline(c, primaryPaint, 25,31,75,31);
                drawPolyline(c, primaryPaint, 25,69,75,69);
                drawDot(c, secondaryPaint, 24,31,3,true);
                drawDot(c, secondaryPaint, 38,31,3,true);
                drawDot(c, secondaryPaint, 62,31,3,true);
                drawDot(c, secondaryPaint, 76,31,3,true);
                drawDot(c, secondaryPaint, 24,69,3,true);
                drawDot(c, secondaryPaint, 38,69,3,true);
                drawDot(c, secondaryPaint, 62,69,3,true);
                drawDot(c, secondaryPaint, 76,69,3,true);
                drawLinePath(c, primaryPaint, 43,39,63,50,43,61,43,39);
                break;
            case 4:
                drawRoundRect(c, primaryPaint, 24,18,79,66,7);
                drawRoundRect(c, secondaryPaint, 17,31,72,79,7);
                drawPolyline(c, primaryPaint, 34,31,68,31);
                drawPolyline(c, primaryPaint, 34,43,61,43);
                break;
            case 5:
                // Arc angles are in degrees, clockwise from the right-hand point of the oval. The
                // two 210° sweeps cover -50 to 160 and 130 to 340, so they overlap by 30° at each
                // join and the ring has no gap.
                c.drawArc(new RectF(20,20,80,80), -50, 210, false, primaryPaint);
                drawLinePath(c, secondaryPaint, 78,18,81,35,64,31);
                c.drawArc(new RectF(20,20,80,80), 130, 210, false, primaryPaint);
                drawLinePath(c, secondaryPaint, 22,82,19,65,36,69);
                break;
            case 6:
                drawPolyline(c, primaryPaint, 19,27,81,27);
                drawPolyline(c, primaryPaint, 19,50,81,50);
                drawPolyline(c, primaryPaint, 19,73,81,73);
                drawDot(c, secondaryPaint, 37,27,6,false);
                drawDot(c, secondaryPaint, 64,50,6,false);
                drawDot(c, secondaryPaint, 43,73,6,false);
                break;
            case 7:
                drawRoundRect(c, primaryPaint, 18,17,57,83,6);
                drawPolyline(c, secondaryPaint, 43,50,84,50);
                drawLinePath(c, secondaryPaint, 71,37,84,50,71,63);
                break;
            case 8:
                drawRoundRect(c, primaryPaint, 18,18,76,82,7);
                drawPolyline(c, primaryPaint, 32,35,62,35);
                drawPolyline(c, primaryPaint, 32,49,62,49);
                drawPolyline(c, primaryPaint, 32,63,51,63);
                drawPolyline(c, secondaryPaint, 68,59,68,78);
                drawPolyline(c, secondaryPaint, 58,69,78,69);
                break;
            case 9:
                drawRoundRect(c, primaryPaint, 14,20,86,79,8);
                drawDot(c, secondaryPaint, 68,37,6,false);
                drawLinePath(c, primaryPaint, 20,70,40,50,53,62,63,53,80,70);
                drawLinePath(c, secondaryPaint, 20,31,27,31,27,24);
                break;
            case 10:
                drawDot(c, primaryPaint, 50,68,5,true);
                // Both arcs are centred on 270°, the top of their ovals: 205 + 130/2 and 210 +
                // 120/2 both give 270. This keeps the nested curves symmetric about x = 50.
                c.drawArc(new RectF(32,45,68,81), 205, 130, false, secondaryPaint);
                c.drawArc(new RectF(19,32,81,94), 210, 120, false, primaryPaint);
                drawLinePath(c, primaryPaint, 38,22,50,12,62,22);
                break;
            case 11:
                // With fill false, drawDot gives a stroked circle, here an outline of radius 33
                // around the grid centre.
                drawDot(c, primaryPaint, 50,50,33,false);
                c.drawOval(new RectF(36,17,64,83), secondaryPaint);
                drawPolyline(c, primaryPaint, 18,50,82,50);
                // A 360° sweep draws the whole ellipse, 60 units wide and 40 high.
                c.drawArc(new RectF(20,30,80,70), 0, 360, false, primaryPaint);
                break;
            case 12:
                drawRoundRect(c, primaryPaint, 13,24,87,76,8);
                drawPolyline(c, secondaryPaint, 28,43,41,43);
                drawPolyline(c, secondaryPaint, 28,57,41,57);
                drawPolyline(c, secondaryPaint, 59,43,72,43);
                drawPolyline(c, secondaryPaint, 59,57,72,57);
                break;
            case 13:
                drawRoundRect(c, primaryPaint, 17,17,43,43,4);
                drawRoundRect(c, secondaryPaint, 57,17,83,43,4);
                drawRoundRect(c, secondaryPaint, 17,57,43,83,4);
                drawRoundRect(c, primaryPaint, 57,57,83,83,4);
                break;
            case 14:
                drawLinePath(c, primaryPaint, 50,13,79,25,75,59,63,76,50,86,37,76,25,59,21,25,50,13);
                drawRoundRect(c, secondaryPaint, 38,46,62,66,5);
                c.drawArc(new RectF(41,33,59,53), 180, -180, false, secondaryPaint);
                break;
            case 15:
                drawLinePath(c, primaryPaint, 50,13,79,25,75,59,63,76,50,86,37,76,25,59,21,25,50,13);
                drawLinePath(c, secondaryPaint, 35,50,46,61,66,39);
                break;
            case 16:
                drawLinePath(c, primaryPaint, 13,50,28,34,50,26,72,34,87,50,72,66,50,74,28,66,13,50);
                drawDot(c, secondaryPaint, 50,50,11,false);
                drawPolyline(c, primaryPaint, 20,80,80,20);
                break;
            case 17:
                drawDot(c, primaryPaint, 50,50,34,false);
                c.drawOval(new RectF(36,16,64,84), secondaryPaint);
                drawPolyline(c, primaryPaint, 16,50,84,50);
                drawPolyline(c, secondaryPaint, 22,31,78,31);
                drawPolyline(c, secondaryPaint, 22,69,78,69);
                break;
            case 18:
                // The 300° sweep starts at -72° and ends at 228°, leaving a 60° gap near the top
                // between 228° and 288°.
                c.drawArc(new RectF(18,18,82,82), -72, 300, false, primaryPaint);
                drawLinePath(c, secondaryPaint, 22,17,18,34,35,30);
                drawPolyline(c, secondaryPaint, 50,33,50,52,64,61);
                break;
            case 19:
                drawDot(c, primaryPaint, 50,50,34,false);
                drawDot(c, secondaryPaint, 50,34,3,true);
                drawPolyline(c, secondaryPaint, 50,47,50,69);
                break;
            case 20:
                drawPolyline(c, primaryPaint, 79,50,22,50);
                drawLinePath(c, secondaryPaint, 39,32,21,50,39,68);
                break;
            case 21:
                drawLinePath(c, primaryPaint, 34,21,76,50,34,79,34,21);
                drawLinePath(c, secondaryPaint, 42,35,64,50,42,65);
                break;
            case 22:
                drawStar(c, primaryPaint, false);
                break;
            case 23:
                drawStar(c, primaryPaint, true);
                break;
            case 24:
                drawDot(c, primaryPaint, 44,44,24,false);
                drawPolyline(c, secondaryPaint, 62,62,82,82);
                break;
            case 25:
                drawRoundRect(c, primaryPaint, 14,22,86,78,8);
                drawPolyline(c, primaryPaint, 14,40,86,40);
                drawPolyline(c, secondaryPaint, 24,55,40,55);
                drawPolyline(c, secondaryPaint, 48,55,76,55);
                drawPolyline(c, secondaryPaint, 24,67,56,67);
                drawPolyline(c, secondaryPaint, 64,67,76,67);
                break;
            case 26:
                drawPolyline(c, primaryPaint, 28,28,72,72);
                drawPolyline(c, secondaryPaint, 72,28,28,72);
                break;
            case 27:
                drawRoundRect(c, primaryPaint, 14,24,86,76,7);
                drawLinePath(c, secondaryPaint, 26,44,26,36,34,36);
                drawLinePath(c, secondaryPaint, 66,36,74,36,74,44);
                drawLinePath(c, secondaryPaint, 74,56,74,64,66,64);
                drawLinePath(c, secondaryPaint, 34,64,26,64,26,56);
                break;
            case 28:
                drawRoundRect(c, primaryPaint, 16,20,84,36,5);
                drawRoundRect(c, secondaryPaint, 16,42,84,58,5);
                drawRoundRect(c, primaryPaint, 16,64,84,80,5);
                break;
            case 29:
                drawLinePath(c, primaryPaint, 20,40,34,40,52,24,52,76,34,60,20,60,20,40);
                // Both arcs run from -60° to 60°, so they are centred on 0° and bulge towards the
                // right of their ovals.
                c.drawArc(new RectF(50,36,74,64), -60, 120, false, secondaryPaint);
                c.drawArc(new RectF(48,24,88,76), -60, 120, false, secondaryPaint);
                break;
            case 30:
                drawRoundRect(c, primaryPaint, 28,22,42,78,4);
                drawRoundRect(c, primaryPaint, 58,22,72,78,4);
                break;
            case 31:
                drawLinePath(c, primaryPaint, 22,24,50,50,22,76,22,24);
                drawLinePath(c, secondaryPaint, 52,24,80,50,52,76,52,24);
                break;
            case 32:
                drawLinePath(c, primaryPaint, 78,24,50,50,78,76,78,24);
                drawLinePath(c, secondaryPaint, 48,24,20,50,48,76,48,24);
                break;
            case 33:
                drawLinePath(c, primaryPaint, 24,52,42,70,78,32);
                break;
            case 34:
                drawLinePath(c, primaryPaint, 22,40,22,22,40,22);
                drawLinePath(c, primaryPaint, 60,22,78,22,78,40);
                drawLinePath(c, secondaryPaint, 78,60,78,78,60,78);
                drawLinePath(c, secondaryPaint, 40,78,22,78,22,60);
                break;
            case 35:
                drawDot(c, primaryPaint, 50,50,34,false);
                drawPolyline(c, secondaryPaint, 50,30,50,52,66,60);
                break;
            case 36:
                drawLinePath(c, primaryPaint, 40,26,64,50,40,74);
                break;
            case 37:
                drawDot(c, primaryPaint, 50,34,16,false);
                // The oval reaches y = 100, the bottom edge of the grid. The sweep from 180° to
                // 360° keeps only its upper half, which starts at y = 54.
                c.drawArc(new RectF(22,54,78,100), 180, 180, false, primaryPaint);
                break;
            case 38:
                drawPolyline(c, primaryPaint, 50,20,50,60);
                drawLinePath(c, secondaryPaint, 33,45,50,62,67,45);
                drawLinePath(c, primaryPaint, 22,62,22,80,78,80,78,62);
                break;
            // Unknown types fall through here and draw nothing, but the restore below still runs.
            default:
        }
        c.restore();
    }

    /**
     * Takes x, y pairs: at least one pair and an even count. An odd count fails with an index
     * out-of-bounds exception when reading the last y. The path is left open, so a stroked outline
     * looks closed only when the last pair repeats the first.
     */
    public static void drawPolyline(Canvas c, Paint p, float... points) {
        Path path = new Path();
        path.moveTo(points[0], points[1]);
        for (int i = 2; i < points.length; i += 2) {
            path.lineTo(points[i], points[i + 1]);
        }
        c.drawPath(path, p);
    }

    /**
     * Gives the same result as drawPolyline; the icon cases use both names for identical open
     * paths.
     */
    public static void drawLinePath(Canvas c, Paint p, float... points) {
        drawPolyline(c, p, points);
    }

    /**
     * Using the same radius on both axes gives circular corners in grid units, scaled along with
     * the rest of the icon.
     */
    public static void drawRoundRect(Canvas c, Paint p, float l, float t, float r, float b, float radius) {
        c.drawRoundRect(new RectF(l,t,r,b), radius, radius, p);
    }

    /**
     * Fill is switched on only for this call and the previous style is then restored. The paints
     * are shared across the icon, so without the restore later strokes would come out filled.
     */
    public static void drawDot(Canvas c, Paint p, float cx, float cy, float radius, boolean fill) {
        Paint.Style old = p.getStyle();
        if (fill) {
            p.setStyle(Paint.Style.FILL);
        }
        c.drawCircle(cx, cy, radius, p);
        p.setStyle(old);
    }

    public static void drawStar(Canvas c, Paint p, boolean fill) {
        Path path = new Path();
        // Ten vertices, one every 36°, start straight up at -90° and alternate between radius 35
        // and 15 around (50, 50), giving five outer points with inner notches between them. For i
        // = 0 the point is (50, 15); for i = 1, at -54° and radius 15, it is about (58.8, 37.9).
        for (int i = 0; i < 10; i++) {
            double a = Math.toRadians(-90 + i * 36);
            float radius = i % 2 == 0 ? 35f : 15f;
            float x = 50f + (float) Math.cos(a) * radius;
            float y = 50f + (float) Math.sin(a) * radius;
            if (i == 0) {
                path.moveTo(x,y);
            } else {
                path.lineTo(x,y);
            }
        }
        path.close();
        Paint.Style old = p.getStyle();
        // The style is set in both cases, so fill false strokes even if the paint had been left
        // filled; the old style is restored after drawing.
        p.setStyle(fill ? Paint.Style.FILL : Paint.Style.STROKE);
        c.drawPath(path, p);
        p.setStyle(old);
    }

    @Override
    public void setAlpha(int value) {
        // The value is only stored here, since draw applies it to both paints at the start of each
        // pass; invalidateSelf requests that pass.
        alpha = value;
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        // The filter goes straight onto both paints, so every stroke and fill in the icon is
        // filtered alike.
        primaryPaint.setColorFilter(colorFilter);
        secondaryPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Reported as translucent because everything outside the strokes stays transparent.
        return PixelFormat.TRANSLUCENT;
    }
}
