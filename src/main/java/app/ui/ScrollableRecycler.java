/*
 * Replaces RecyclerView's default scroll-into-view, so a child asking to be shown is scrolled to
 * the centre of the list rather than just to its edge.
 */
package app.ui;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * RecyclerView that keeps the child asking for focus centred in the list.
 */
public final class ScrollableRecycler extends RecyclerView {
    /**
     * Selected item position, -1 when none.
     */
    public int selectedIndex = -1;

    public ScrollableRecycler(BaseActivity a) {
        super(a, null);
    }

    @Override
    public final boolean requestChildRectangleOnScreen(View child, Rect rect, boolean immediate) {
        // Only a LinearLayoutManager is handled here; any other manager gets the default
        // RecyclerView behaviour.
        RecyclerView.LayoutManager lm = getLayoutManager();
        if (!(lm instanceof LinearLayoutManager)) {
            return super.requestChildRectangleOnScreen(child, rect, immediate);
        }
        int dx, dy;
        // Orientation 1 is vertical, and dy is the gap between the child's centre and the padded
        // centre of the view. For example, with height 1000, no padding and a child at top 800 of
        // height 200, vc is 500, the child's centre is 900 and dy is 400.
        if (((LinearLayoutManager) lm).getOrientation() == 1) {
            dx = 0;
            int vc = (getHeight() - getPaddingTop() - getPaddingBottom()) / 2
                    + getPaddingTop();
            dy = (child.getTop() + child.getHeight() / 2) - vc;
        } else {
            int hc = (getWidth() - getPaddingLeft() - getPaddingRight()) / 2
                    + getPaddingLeft();
            dx = (child.getLeft() + child.getWidth() / 2) - hc;
            dy = 0;
        }
        // Returns false when the child is already centred; otherwise it scrolls at once or
        // smoothly, as immediate asks.
        if (dx == 0 && dy == 0) return false;
        if (immediate) {
            scrollBy(dx, dy);
        } else {
            smoothScrollBy(dx, dy);
        }
        return true;
    }
}
