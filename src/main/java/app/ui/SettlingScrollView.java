/*
 * Scroll view that runs settleTask once the user stops scrolling by touch or wheel, and that
 * scrolls a row being brought into view to the row's top edge. Touch, wheel and key handlers set
 * touching and settlePending. Every scroll change calls scheduleSettle, which cancels the pending
 * run and posts a new one 180 ms later, so the task runs only after scrolling has been still that
 * long. Key navigation cancels any settle, and onLayout pads the bottom of the content so the last
 * row can still reach the top.
 */
package app.ui;

import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import app.player.UiRunnable;

/**
 * ScrollView that schedules a settle 180 ms after touch or wheel scrolling stops, and
 * brings a focused row to its top when scrolling it into view.
 */
public final class SettlingScrollView extends ScrollView {
    /**
     * Posted and removed through this view's message queue; at most one copy is pending, since
     * every post is preceded by removeCallbacks.
     */
    public final UiRunnable settleTask = new UiRunnable(10, this);
    /**
     * True between a touch down and its up or cancel; no settle is posted while it holds.
     */
    public boolean touching;
    /**
     * Set by wheel scrolling or by a touch that moved the content; cleared by key input, a new
     * touch or detaching.
     */
    public boolean settlePending;
    /**
     * Holds -1, 0 or 1, from Integer.compare of the scroll position after and before the last
     * wheel event that moved the view; reset to 0 on touch down.
     */
    public int scrollDirection;
    /**
     * Scroll position at touch down, compared at touch up to decide whether the gesture scrolled.
     */
    public int startScrollY;

    public SettlingScrollView(BaseActivity context) {
        super(context);
        setVerticalFadingEdgeEnabled(false);
    }

    /**
     * Because the callback is always removed first, repeated calls keep pushing the settle back: a
     * scroll change at 0 ms and another at 100 ms leave a single run at 280 ms.
     */
    public final void scheduleSettle() {
        removeCallbacks(settleTask);
        if (settlePending && !touching) postDelayed(settleTask, 180);
    }

    /**
     * Overrides ScrollView's calculation for scrolling a focused child into view, with the rect in
     * content coordinates. If a direct row of the content fully contains the rect vertically, the
     * target is that row's top less its top margin and the content's top padding. With row top
     * 300, margin 16 and padding 24, the target is 260. Otherwise the rect's own top less the
     * padding is used.
     */
    public final int computeScrollDeltaToGetChildRectOnScreen(Rect rect) {
        if (getChildCount() == 0) return 0;
        View content = getChildAt(0);
        // Scroll to the top of the row holding the rect (minus its top margin),
        // clamped to the scrollable range of the content.
        int top = rect.top - content.getPaddingTop();
        if (content instanceof ViewGroup) {
            ViewGroup stack = (ViewGroup) content;
            for (int i = 0; i < stack.getChildCount(); i++) {
                View row = stack.getChildAt(i);
                if (rect.top < row.getTop() || rect.bottom > row.getBottom()) continue;
                ViewGroup.LayoutParams raw = row.getLayoutParams();
                int margin = raw instanceof ViewGroup.MarginLayoutParams
                        ? ((ViewGroup.MarginLayoutParams) raw).topMargin
                        : 0;
                top = row.getTop() - margin - content.getPaddingTop();
                break;
            }
        }
        // The target is clamped between 0 and the largest scroll. Content 2000 tall in an 800 view
        // without padding gives maxScroll 1200, so a target of 1500 settles at 1200; the result is
        // the delta from the current position.
        int blockTop = Math.max(0, top);
        int maxScroll = content.getHeight() - getHeight()
                + getPaddingTop() + getPaddingBottom();
        int settled = Math.min(blockTop, Math.max(0, maxScroll));
        return settled - getScrollY();
    }

    /**
     * Key navigation cancels any pending settle, so it cannot fight the focus scroll that follows.
     */
    public final boolean dispatchKeyEvent(KeyEvent event) {
        settlePending = false;
        removeCallbacks(settleTask);
        return super.dispatchKeyEvent(event);
    }

    public final boolean dispatchTouchEvent(MotionEvent event) {
        // A new touch cancels any settle still pending from an earlier gesture and records where
        // this one starts.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            touching = true;
            settlePending = false;
            scrollDirection = 0;
            startScrollY = getScrollY();
            removeCallbacks(settleTask);
        }
        boolean consumed = super.dispatchTouchEvent(event);
        // settlePending is set only if the position changed during the gesture, so a tap posts
        // nothing, while a fling that follows keeps rescheduling through onScrollChanged.
        if (event.getActionMasked() == MotionEvent.ACTION_UP
            || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            touching = false;
            settlePending = getScrollY() != startScrollY;
            scheduleSettle();
        }
        return consumed;
    }

    public final void onDetachedFromWindow() {
        // Removing the task keeps it from running after the view has left the window.
        removeCallbacks(settleTask);
        settlePending = false;
        touching = false;
        super.onDetachedFromWindow();
    }

    public final boolean onGenericMotionEvent(MotionEvent event) {
        final int before = getScrollY();
        // Set before super handles the wheel event, so the scroll changes it causes, reported
        // through onScrollChanged, already find a settle pending.
        if (event.getActionMasked() == MotionEvent.ACTION_SCROLL) {
            settlePending = true;
        }
        boolean consumed = super.onGenericMotionEvent(event);
        if (event.getActionMasked() == MotionEvent.ACTION_SCROLL
            && getScrollY() != before) {
            scrollDirection = Integer.compare(getScrollY(), before);
        }
        // Called for every generic motion event, but it only posts when a settle is pending and no
        // touch is active.
        scheduleSettle();
        return consumed;
    }

    public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (getChildCount() == 0) return;
        if (!(getChildAt(0) instanceof ViewGroup)) return;
        ViewGroup content = (ViewGroup) getChildAt(0);
        if (content.getChildCount() == 0) return;
        View lastRow = content.getChildAt(content.getChildCount() - 1);
        ViewGroup.LayoutParams lp = lastRow.getLayoutParams();
        int extra = 0;
        if (lp instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) lp;
            extra = margins.topMargin + margins.bottomMargin;
        }
        // The bottom padding is sized so the last row, with its margins, can scroll to the top of
        // the viewport. An inner height of 1000, a row of 200 and margins of 20 give 780, and at
        // least 20 dp is always kept.
        int visible = getHeight() - getPaddingTop() - getPaddingBottom()
                - lastRow.getHeight() - extra;
        int needed = Math.max(AppUi.dpToPx(getContext(), 20), visible);
        // The padding is set only when it changes, because setPadding requests a new layout and
        // would otherwise repeat onLayout again and again.
        if (content.getPaddingBottom() != needed) {
            content.setPadding(
                    content.getPaddingLeft(),
                    content.getPaddingTop(),
                    content.getPaddingRight(),
                    needed);
        }
    }

    public final void onScrollChanged(int left, int top, int oldLeft, int oldTop) {
        super.onScrollChanged(left, top, oldLeft, oldTop);
        // Every scroll change, including those from flings and programmatic scrolls, pushes back
        // the settle when one is pending.
        scheduleSettle();
    }
}
