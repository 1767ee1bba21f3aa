/*
 * Grid layout manager that, when a child asks to be shown, scrolls so that child lands at the top
 * of the list instead of scrolling only as far as needed.
 */
package app.ui;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public final class CenteringGridLayoutManager extends GridLayoutManager {
	public CenteringGridLayoutManager(int spanCount) {
		super(null, spanCount);
	}

	/**
	 * Scrolls so the focused child's top edge (including its top margin)
	 * lines up with the list's top padding.
	 */
	@Override
	public final boolean requestChildRectangleOnScreen(RecyclerView parent, View child, Rect rect, boolean immediate, boolean focusedChildVisible) {
		ViewGroup.LayoutParams lp = child.getLayoutParams();
		int topDecorationHeight = 0;
		if (lp instanceof ViewGroup.MarginLayoutParams) {
			ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) lp;
			topDecorationHeight = mlp.topMargin;
		}

		// Subtracting the top margin treats the margin as part of the item; a child with top 120,
		// margin 8 and list padding 16 gives dy = 112 - 16 = 96.
		int childTop = child.getTop() - topDecorationHeight;
		int parentTop = parent.getPaddingTop();

		int dy = childTop - parentTop;
		if (dy != 0) {
			if (immediate) {
				parent.scrollBy(0, dy);
			} else {
				parent.smoothScrollBy(0, dy);
			}
			// True reports that a scroll was issued; a zero offset means the child is already
			// aligned, so false is returned and nothing moves.
			return true;
		}
		return false;
	}
}
