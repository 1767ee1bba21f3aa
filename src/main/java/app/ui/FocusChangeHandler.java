/*
 * One focus listener serves three roles chosen by kind: category rows on the catalogue screen,
 * category rows on the live screen, and channel rows on the live screen. For both category roles,
 * gaining focus records the row position as the list's selected index and posts a delayed task
 * that loads the category; any earlier pending task is cancelled first, so rapid focus moves load
 * only the last row. For channel rows, focus shows the channel details at once and fills its
 * now/next guide from cache or through a delayed load.
 */
package app.ui;

import android.os.Handler;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewParent;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import app.audio.TaskRunnable;
import app.player2.UiTask;

import org.json.JSONObject;

import uk.syrizo.tv.CatalogueActivity;
import uk.syrizo.tv.LiveActivity;

public final class FocusChangeHandler implements View.OnFocusChangeListener {
	public final int kind;
	public final BaseActivity owner;
	public final Object item;

	@Override
	public final void onFocusChange(View view, boolean hasFocus) {
		int i = kind;
		Object boundItem = item;
		BaseActivity host = owner;
		switch (i) {
			case 0: {
					CatalogueActivity activity = (CatalogueActivity) host;
					LabelValue entry = (LabelValue) boundItem;
					if (hasFocus && view.getParent() instanceof ScrollableRecycler) {
						ScrollableRecycler recycler = (ScrollableRecycler) view.getParent();
						int position = recycler.getChildAdapterPosition(view);
						if (position != -1) {
							recycler.selectedIndex = position;
						}
					}
					// Cancelling runs on both focus gain and loss, so leaving a row within 350 ms
					// drops its pending load.
					activity.handler2.removeCallbacks(activity.refreshTask);
					// No load is scheduled if more than 900 ms have passed since lastEventTime, on
					// focus loss, for the category already selected, or for a locked category.
					if (SystemClock.uptimeMillis() - activity.lastEventTime > 900 || !hasFocus
              || entry.value.equals(activity.selectedCategory) || activity.isLocked(entry.value)) {
						return;
					}
					activity.refreshTask = new UiTask(activity, view, entry, 3);
					activity.handler2.postDelayed(activity.refreshTask, 350);
				}
				return;

			case 1: {
					LiveActivity activity = (LiveActivity) host;
					CategoryItem entry = (CategoryItem) boundItem;
					if (hasFocus && view.getParent() instanceof ScrollableRecycler) {
						ScrollableRecycler recycler = (ScrollableRecycler) view.getParent();
						int position = recycler.getChildAdapterPosition(view);
						if (position != -1) {
							recycler.selectedIndex = position;
						}
					}
					activity.postHandler.removeCallbacks(activity.placeholderTask);
					// Same gate as kind 0 with the live screen's timestamp; a category whose title
					// the store marks adult is never loaded on focus.
					if (SystemClock.uptimeMillis() - activity.lastUpdateTime > 900 || !hasFocus
              || entry.id.equals(activity.selectedCategory)
              || activity.appStore.isAdult(entry.title)) {
						return;
					}
					activity.placeholderTask = new UiTask(activity, view, entry, 9);
					activity.postHandler.postDelayed(activity.placeholderTask, 350);
				}
				return;

			default: {
					LiveActivity activity = (LiveActivity) host;
					LinearLayout row = (LinearLayout) boundItem;
					if (!hasFocus) {
						return;
					}
					ViewParent v = row.getParent();
					if (!(v instanceof RecyclerView)) {
						return;
					}
					int pos = ((RecyclerView) v).getChildAdapterPosition(row);
					CardAdapter adapter = activity.channelAdapter;
					if (adapter == null) {
						return;
					}
					// getChildAdapterPosition returns -1 for a row with no adapter position, so
					// the index is range-checked before reading the adapter's items.
					JSONObject item = (JSONObject) (pos >= 0
														&& pos < adapter.items.size()
													? adapter.items.get(pos) : null);
					if (item == null) {
						return;
					}
					String streamId = item.optString("stream_id");
					// Refocusing the channel that is already pending returns early, so its details
					// and guide are not reloaded.
					if (activity.pendingStream != null && streamId.equals(activity.pendingStream.optString("stream_id"))) {
						return;
					}
					activity.pendingStream = item;
					activity.bindChannelInfo(item);
					Handler handler = activity.mainHandler;
					// Clearing every callback with a null token drops a guide load still waiting
					// for the previously focused channel, along with anything else queued on this
					// handler.
					handler.removeCallbacksAndMessages((Object) null);
					JSONObject cached = ((LiveActivity) activity).guideCache.findCachedGuide(
						((LiveActivity) activity).appStore.activePlaylist.signature,
						streamId,
						false);

					// Cached guide data shows at once; otherwise the panel is cleared to a loading
					// state and the fetch starts 350 ms later, so channels scrolled past quickly
					// start no fetch.
					if (cached != null) {
						activity.showNowNext(cached);
					} else {
						activity.nowTime.setText("");
						activity.nowTitle.setText("Loading programme guide…");
						activity.guideList.removeAllViews();
						activity.progressBar.setProgress(0);
						handler.postDelayed(new TaskRunnable(activity, item, 16), 350L);
					}
				}
				return;
		}
	}

	/**
	 * kind selects the branch: 0 expects a CatalogueActivity and LabelValue, 1 a LiveActivity and
	 * CategoryItem, and any other value a LiveActivity with the row LinearLayout itself; a
	 * mismatch throws ClassCastException.
	 */
	public FocusChangeHandler(BaseActivity baseActivity, Object item, int i) {
		this.kind = i;
		this.owner = baseActivity;
		this.item = item;
	}
}
