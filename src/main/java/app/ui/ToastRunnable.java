/*
 * Runnable that shows one of two fixed failure toasts on its activity: value 0 reports that the
 * direct portal rejected the saved playlist, and any other value reports a URL that returned no
 * panel.
 */
package app.ui;

import android.app.Activity;

public final class ToastRunnable implements Runnable {
    public final int value;
    public final Activity activity;

    public ToastRunnable(Activity activity, int value) {
        this.value = value;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (value) {
            case 0:
                AppUi.showToast(activity, "The direct portal did not accept the saved playlist.");
                return;
            default:
                AppUi.showToast(activity, "That URL did not return a Tidewater panel.");
                return;
        }
    }
}
