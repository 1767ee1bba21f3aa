/*
 * Requests focus on a layout. Any action other than 0 also posts a second, plain request 120 ms
 * later, so focus is asked for twice.
 */
package app.ui;

import android.widget.LinearLayout;

public final class FocusRequester implements Runnable {
    public final int action;
    public final LinearLayout layout;

    public FocusRequester(LinearLayout layout, int action) {
        this.action = action;
        this.layout = layout;
    }

    @Override public void run() {
        switch (action) {
            case 0:
                layout.requestFocus();
                break;
            default:
                layout.requestFocus();
                layout.postDelayed(new FocusRequester(layout, 0), 120);
                break;
        }
    }
}
