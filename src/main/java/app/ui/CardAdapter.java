/*
 * RecyclerView adapter that hands view creation to a LayoutProvider and binding to an ItemBinder,
 * which fills each view from the item at its position. Each new view's existing focus listener is
 * wrapped so that gaining focus also reports the card's position to the parent list.
 */
package app.ui;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import androidx.recyclerview.widget.RecyclerView;

public final class CardAdapter extends RecyclerView.Adapter {
    /**
     * Replaced as a whole by setItems, and read directly by getItemCount and binding, so it must
     * not be changed without a notify call.
     */
    public List items = new ArrayList<>();
    public final LayoutProvider viewFactory;
    public final ItemBinder binder;

    public CardAdapter(LayoutProvider viewFactory, ItemBinder binder) {
        this.viewFactory = viewFactory;
        this.binder = binder;
    }

    @Override
    public final int getItemCount() {
        return items.size();
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        CardViewHolder viewHolder = (CardViewHolder) holder;
        binder.bindItem(viewHolder.itemView, items.get(position), position);
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = viewFactory.getLayout();
        CardViewHolder holder = new CardViewHolder(view);
        // The listener the factory may already have installed is read before wrapping, so it still
        // runs after the wrapper replaces it.
        View.OnFocusChangeListener listener = view.getOnFocusChangeListener();
        view.setOnFocusChangeListener(new FocusChangeWrapper(listener, parent, holder));
        return holder;
    }

    public final void setItems(ArrayList<?> items) {
        this.items = items;
        // Rebinds everything without diffing, because the new list may differ in any position.
        notifyDataSetChanged();
    }
}
