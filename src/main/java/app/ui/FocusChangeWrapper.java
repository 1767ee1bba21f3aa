/*
 * Focus listener that chains to an existing listener and, when the view gains focus inside a
 * ScrollableRecycler, stores the card's adapter position as that list's selectedIndex.
 */
package app.ui;

import android.view.View;
import android.view.ViewGroup;

public final class FocusChangeWrapper implements View.OnFocusChangeListener {

    public final View.OnFocusChangeListener delegate;

    public final ViewGroup parent;

    public final CardViewHolder cardViewHolder;

    public FocusChangeWrapper(View.OnFocusChangeListener delegate, ViewGroup parent, CardViewHolder cardViewHolder) {
        this.delegate = delegate;
        this.parent = parent;
        this.cardViewHolder = cardViewHolder;
    }

    @Override
    public final void onFocusChange(View view, boolean hasFocus) {
        // The wrapped listener runs first and is null when the view had none.
        if (delegate != null) {
            delegate.onFocusChange(view, hasFocus);
        }
        if (hasFocus && parent instanceof ScrollableRecycler) {
            int position = cardViewHolder.getBindingAdapterPosition();
            // -1 means the holder is not bound to a position, for example while it is being
            // removed, so selectedIndex is left unchanged.
            if (position != -1) {
                ((ScrollableRecycler) parent).selectedIndex = position;
            }
        }
    }
}
