/*
 * Redraws the seek bar on each focus change, since its thickness, thumb size and colors depend on
 * focus.
 */
package app.ui;

import android.view.View;

public final class SeekBarFocusListener implements View.OnFocusChangeListener {
    public final SeekBarView seekBar;

    public SeekBarFocusListener(SeekBarView seekBarView) {
        this.seekBar = seekBarView;
    }

    @Override
    public final void onFocusChange(View view, boolean z) {
        this.seekBar.invalidate();
    }
}
