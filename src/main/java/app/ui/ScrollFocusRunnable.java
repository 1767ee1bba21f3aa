package app.ui;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Focuses the item at a position; if it is not laid out yet, scrolls to it
 * and tries once more shortly after.
 */
public final class ScrollFocusRunnable implements Runnable {
	public final int mode;
	public final RecyclerView recyclerView;
	public final int position;

	public ScrollFocusRunnable(RecyclerView recyclerView, int position, int mode) {
		this.mode = mode;
		this.recyclerView = recyclerView;
		this.position = position;
	}

	@Override
	public final void run() {
		switch (mode) {
			case 0: {
					RecyclerView recyclerView = this.recyclerView;
					int position = this.position;
					RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(position);
					if (holder != null) {
						holder.itemView.requestFocus();
					} else {
						recyclerView.scrollToPosition(position);
						// Mode 1 tries once and never reposts, so there is at most one retry, 60
						// ms later.
						recyclerView.postDelayed(new ScrollFocusRunnable(recyclerView, position, 1), 60L);
					}
				}
				break;

			default: {
					RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(position);
					if (holder != null) {
						holder.itemView.requestFocus();
					}
				}
				break;
		}
	}

}
