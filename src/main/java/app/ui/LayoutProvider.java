/*
 * Single-method interface for anything that can hand out a LinearLayout.
 */
package app.ui;

import android.widget.LinearLayout;

/**
 * Supplies a LinearLayout.
 */
public interface LayoutProvider {
    LinearLayout getLayout();
}
