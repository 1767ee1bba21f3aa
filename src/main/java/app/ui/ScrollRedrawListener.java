/*
 * On any scroll in the observed view tree, invalidates each view in
 * RoundedBlurDrawable.attachedViews that still has a window token. It loops over a copy of the
 * keys, so the map can change during the loop.
 */
package app.ui;

import android.view.View;
import android.view.ViewTreeObserver;

import java.util.ArrayList;

public final class ScrollRedrawListener implements ViewTreeObserver.OnScrollChangedListener {
    @Override public void onScrollChanged() {
        for (View attached : new ArrayList<>(RoundedBlurDrawable.attachedViews.keySet())) {
            if (attached != null && attached.getWindowToken() != null) attached.invalidate();
        }
    }
}
