/*
 * Callback that fills an item view from its data object and list position.
 */
package app.ui;

import android.view.View;

public interface ItemBinder {
    void bindItem(View view, Object item, int index);
}
