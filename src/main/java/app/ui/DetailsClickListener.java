package app.ui;

import android.view.View;

import uk.syrizo.tv.DetailsActivity;

/**
 * Starts playback through playMovie. Mode 0 passes true as the fourth argument and every other
 * mode passes false.
 */
public final class DetailsClickListener implements View.OnClickListener {
    public final int mode;
    public final String contentId;
    public final String contentType;
    public final DetailsActivity activity;
    public DetailsClickListener(DetailsActivity detailsActivity, String id, String type, int i) {
        mode = i;
        activity = detailsActivity;
        contentId = id;
        contentType = type;
    }
    @Override
    public final void onClick(View view) {
        switch (mode) {
            case 0: {
                DetailsActivity detailsActivity = activity;
                String name = detailsActivity.contentName;
                String id = detailsActivity.contentId;
                // Two different ids go in: this listener's contentId second and the activity's
                // contentId last.
                detailsActivity.playMovie(name, contentId, contentType, true, id);
                return;
            }
            default: {
                DetailsActivity detailsActivity = activity;
                String name = detailsActivity.contentName;
                String id = detailsActivity.contentId;
                detailsActivity.playMovie(name, contentId, contentType, false, id);
                return;
            }
        }
    }
}
