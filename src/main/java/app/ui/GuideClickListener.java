/*
 * Routes a click on a guide screen view to the activity: mode 0 asks it to reload the guide with
 * loadGuide(true), and every other mode closes the activity with finish().
 */
package app.ui;

import android.view.View;

import uk.syrizo.tv.GuideActivity;

public final class GuideClickListener implements View.OnClickListener {
    public final GuideActivity activity;
    public final int mode;

    public GuideClickListener(GuideActivity activity, int mode) {
        this.activity = activity;
        this.mode = mode;
    }

    @Override
    public final void onClick(View v) {
        GuideActivity activity = this.activity;
        switch (mode) {
            case 0:
                activity.loadGuide(true);
                return;
            default:
                activity.finish();
                return;
        }
    }
}
