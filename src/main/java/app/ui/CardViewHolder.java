package app.ui;

import android.view.View;

import app.recycler.RecyclerHolder;

public final class CardViewHolder extends RecyclerHolder {

    public CardViewHolder(View view) {
        super(view);
    }
}
