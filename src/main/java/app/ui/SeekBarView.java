/*
 * Focusable seek bar drawn on a canvas: a full track, a buffered part, a played part painted with
 * a shader from shaderFactory, and a thumb. A time label appears while dragging or when
 * labelVisible is set. Touch down and move update position and report it to dragListener. Release
 * or performClick hands it to seekListener. Progress drawing and touch seeking both need a
 * positive duration.
 */
package app.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import app.player.UiRunnable;
import app.playback.PlaybackController;
import uk.syrizo.tv.PlayerActivity;

public final class SeekBarView extends View {
    public long position;
    public long duration;
    public long bufferedPosition;
    /**
     * seekListener gets the committed position; dragListener gets each intermediate one during a
     * touch.
     */
    public PositionListener seekListener;
    public PositionListener dragListener;
    public boolean dragging;
    public boolean labelVisible;
    public final PlaybackController shaderFactory = new PlaybackController(2, (byte) 0);
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final UiRunnable labelHideTask = new UiRunnable(12, this);

    public SeekBarView(PlayerActivity playerActivity) {
        super(playerActivity);
        setFocusable(true);
        setOnFocusChangeListener(new SeekBarFocusListener(this));
    }

    // Maps an x coordinate on the track to a time, clamped to [0, duration]
    public final long timeAtX(float f) {
        // The track is inset 9dp on each side. At 1px per dp, a 218px view has a 200px track, so
        // x=109 with duration 60000 gives 0.5 and 30000, and any x below 9 gives 0. The width is
        // floored at 1 so it is never zero.
        float width = (f - AppUi.dpToPx(getContext(), 9.0f)) / Math.max(1.0f, getWidth() - AppUi.dpToPx(getContext(), 9.0f) * 2.0f);
        long j = this.duration;
        return Math.max(0, Math.min(j, Math.round(Math.max(0.0f, Math.min(1.0f, width)) * j)));
    }

    @Override
    public final void onDraw(Canvas canvas) {
        float height = getHeight();
        // The track is 6dp thick when focused and 4dp otherwise, centered 15dp above the bottom
        // edge, with a corner radius of half its thickness.
        float dpToPx = AppUi.dpToPx(getContext(), isFocused() ? 6.0f : 4.0f);
        float dpToPx2 = height - AppUi.dpToPx(getContext(), 15.0f);
        float f = dpToPx / 2.0f;
        float dpToPx3 = AppUi.dpToPx(getContext(), 9.0f);
        float max = Math.max(1.0f, getWidth() - AppUi.dpToPx(getContext(), 9.0f) * 2.0f);
        this.paint.setShader(null);
        this.paint.setColor(AppUi.withAlpha(AppUi.textColor, 34));
        // f3 and f4 end up as the track's top and bottom.
        float f2 = dpToPx2 - f;
        float f3 = f2;
        f2 = dpToPx2 + f;
        float f4 = f2;
        canvas.drawRoundRect(dpToPx3, f3, dpToPx3 + max, f4, f, f, this.paint);
        // Progress is drawn only for a positive duration, which also keeps the divisions below
        // nonzero; ratios are capped at 1 so values past duration stay inside the track.
        if (this.duration > 0) {
            float bufferedEnd = dpToPx3 + max * Math.min(1.0f, ((float) this.bufferedPosition) / this.duration);
            this.paint.setColor(AppUi.withAlpha(AppUi.textColor, 51));
            canvas.drawRoundRect(dpToPx3, f3, bufferedEnd, f4, f, f, this.paint);
            float positionX = dpToPx3 + max * Math.min(1.0f, ((float) this.position) / this.duration);
            // The shader's end is kept at least 1px past the start, so its span is not zero at
            // position 0.
            float shaderEnd = Math.max(dpToPx3 + 1.0f, positionX);
            this.paint.setShader(this.shaderFactory.createShader(dpToPx3, 0.0f, shaderEnd, 0.0f));
            canvas.drawRoundRect(dpToPx3, f3, positionX, f4, f, f, this.paint);
            this.paint.setShader(null);
            this.paint.setColor(isFocused() ? AppUi.textColor : AppUi.iconColor);
            canvas.drawCircle(positionX, dpToPx2, AppUi.dpToPx(getContext(), isFocused() ? 9.0f : 6.0f), this.paint);
            if (isFocused()) {
                this.paint.setColor(AppUi.iconColor);
                canvas.drawCircle(positionX, dpToPx2, AppUi.dpToPx(getContext(), 5.0f), this.paint);
            }
            if (this.dragging || this.labelVisible) {
                String formatDuration = AppUi.formatDuration(this.position);
                this.paint.setTextSize(AppUi.dpToPx(getContext(), 13.0f));
                float dpToPx4 = AppUi.dpToPx(getContext(), 8.0f);
                float measureText = (dpToPx4 * 2.0f) + this.paint.measureText(formatDuration);
                float labelHeight = AppUi.dpToPx(getContext(), 26.0f);
                // The label is centered over the thumb but clamped to stay between the view's left
                // and right edges.
                float labelLeft = Math.max(0.0f, Math.min(getWidth() - measureText, positionX - measureText / 2.0f));
                float f5 = dpToPx2 - AppUi.dpToPx(getContext(), 12.0f);
                float radius = AppUi.dpToPx(getContext(), 8.0f);
                this.paint.setColor(AppUi.panelColorEnd);
                canvas.drawRoundRect(labelLeft, f5 - labelHeight, labelLeft + measureText, f5, radius, radius, this.paint);
                this.paint.setColor(AppUi.textColor);
                // Dividing the text size by 2.6 sets a baseline that roughly centers the text in
                // the 26dp box.
                canvas.drawText(formatDuration, labelLeft + dpToPx4, (f5 - (labelHeight / 2.0f)) + (this.paint.getTextSize() / 2.6f), this.paint);
            }
        }
    }

    @Override
    public final boolean performClick() {
        super.performClick();
        // Also reached on touch release, so each finished drag reports its final position once.
        if (this.duration <= 0 || this.seekListener == null) {
            return false;
        }
        this.seekListener.onPosition(this.position);
        return true;
    }

    @Override
    public final boolean onTouchEvent(MotionEvent motionEvent) {
        if (this.duration <= 0 || this.seekListener == null) {
            return super.onTouchEvent(motionEvent);
        }
        switch (motionEvent.getActionMasked()) {
            // Codes 0 to 3 are ACTION_DOWN, UP, MOVE and CANCEL; down and move fall through to the
            // shared update below.
            case 0:
                this.dragging = true;
                getParent().requestDisallowInterceptTouchEvent(true);
                requestFocus();
                break;
            case 1:
                this.position = timeAtX(motionEvent.getX());
                this.dragging = false;
                performClick();
                return true;
            case 2:
                break;
            // Cancel ends the drag without performClick, so seekListener is not told, and position
            // keeps the last dragged value.
            case 3:
                this.dragging = false;
                return true;
            default:
                return super.onTouchEvent(motionEvent);
        }
        this.position = timeAtX(motionEvent.getX());
        invalidate();
        if (this.dragListener != null) {
            this.dragListener.onPosition(this.position);
        }
        return true;
    }
}
