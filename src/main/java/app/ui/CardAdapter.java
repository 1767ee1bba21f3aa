package app.ui;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import app.recycler.RecyclerAdapter;
import app.recycler.RecyclerHolder;

public final class CardAdapter extends RecyclerAdapter {
    public List items = new ArrayList<>();
    public final LayoutProvider viewFactory;
    public final ItemBinder binder;

    public CardAdapter(LayoutProvider viewFactory, ItemBinder binder) {
        this.viewFactory = viewFactory;
        this.binder = binder;
    }

    @Override
    public final int itemCount() {
        return items.size();
    }

    @Override
    public final void bindHolder(RecyclerHolder holder, int position) {
        CardViewHolder viewHolder = (CardViewHolder) holder;
        binder.bindItem(viewHolder.itemView, items.get(position), position);
    }

    @Override
    public final RecyclerHolder createHolder(ViewGroup parent) {
        View view = viewFactory.getLayout();
        CardViewHolder holder = new CardViewHolder(view);
        View.OnFocusChangeListener listener = view.getOnFocusChangeListener();
        view.setOnFocusChangeListener(new FocusChangeWrapper(listener, parent, holder));
        return holder;
    }

    public final void setItems(ArrayList<?> items) {
        this.items = items;
        observable.notifyChanged();
    }
}
