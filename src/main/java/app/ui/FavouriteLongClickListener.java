/*
 * Toggles a stream's favourite state on long press, then refreshes the counts, category list and
 * title list so the change shows at once.
 */
package app.ui;

import android.view.View;

import uk.syrizo.tv.CatalogueActivity;

public final class FavouriteLongClickListener implements View.OnLongClickListener {
	public final CatalogueActivity activity;
	public final String streamId;
	public final int position;

	public FavouriteLongClickListener(CatalogueActivity activity, String streamId, int position) {
		this.activity = activity;
		this.streamId = streamId;
		this.position = position;
	}

	@Override
	public final boolean onLongClick(View view) {
		CatalogueActivity activity = this.activity;
		// Current membership in the activity's favourite keys decides the toggle direction, so a
		// second long press undoes the first.
		boolean wasFavourite = activity.favouriteKeys.contains(streamId);
		activity.store.setFavorite(activity.contentType, streamId, !wasFavourite);
		AppUi.showToast(activity, !wasFavourite ? "Added to favourites" : "Removed from favourites");
		activity.reloadCounts();
		activity.categoryAdapter.notifyDataSetChanged();

		// In the favourites category the item may leave the list, so the whole title list reloads;
		// elsewhere only this one row is rebound.
		if ("fav".equals(activity.selectedCategory)) {
			activity.refreshTitles();
		} else {
			ScrollableRecycler recycler = this.activity.titleList;
			if (recycler != null && recycler.getAdapter() != null) {
				// Focus is read before the row is rebound, and only then does the list scroll back
				// to it.
				boolean hadFocus = recycler.hasFocus()
								   && recycler.selectedIndex == position;
				recycler.getAdapter().notifyItemChanged(position);

				if (hadFocus) {
					AppUi.scrollToPosition(recycler, position);
				}
			}
		}
		// Returning true consumes the long press, so no ordinary click follows it.
		return true;
	}

}
