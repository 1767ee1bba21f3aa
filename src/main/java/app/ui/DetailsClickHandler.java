/*
 * Maps each DetailsActivity button to its action: actions 0 and 1 both finish the activity, and
 * every other value shows the seasons view.
 */
package app.ui;

import android.view.View;

import uk.syrizo.tv.DetailsActivity;

/**
 * OnClickListener for DetailsActivity's buttons.
 */
public final class DetailsClickHandler implements View.OnClickListener {
    public final DetailsActivity activity;
    /**
     * Fixed at construction; it picks the branch in onClick.
     */
    public final int action;

    public DetailsClickHandler(DetailsActivity activity, int action) {
        this.activity = activity;
        this.action = action;
    }

    @Override
    public void onClick(View v) {
        final DetailsActivity a = activity;
        switch (action) {
            case 0:
                a.finish();
                break;
            case 1:
                a.finish();
                break;
            default:
                a.showSeasons();
                break;
        }
    }
}
