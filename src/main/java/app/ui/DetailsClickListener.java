/*
 * Click handler that starts playback of one stream from the details screen. The stream URL and
 * resume key are fixed when the listener is built. The content name and id are read from the
 * activity on each click, so later changes to them are picked up.
 */
package app.ui;

import android.view.View;

import uk.syrizo.tv.DetailsActivity;

public final class DetailsClickListener implements View.OnClickListener {
    public final int mode;
    public final String streamUrl;
    public final String resumeKey;
    public final DetailsActivity activity;
    public DetailsClickListener(DetailsActivity detailsActivity, String streamUrl, String resumeKey, int i) {
        mode = i;
        activity = detailsActivity;
        this.streamUrl = streamUrl;
        this.resumeKey = resumeKey;
    }
    @Override
    public final void onClick(View view) {
        // Mode 0 passes true as playMovie's fourth argument. Every other mode value, not just 1,
        // takes the default branch and passes false.
        switch (mode) {
            case 0: {
                DetailsActivity detailsActivity = activity;
                String name = detailsActivity.contentName;
                String id = detailsActivity.contentId;
                detailsActivity.playMovie(name, streamUrl, resumeKey, true, id);
                return;
            }
            default: {
                DetailsActivity detailsActivity = activity;
                String name = detailsActivity.contentName;
                String id = detailsActivity.contentId;
                detailsActivity.playMovie(name, streamUrl, resumeKey, false, id);
                return;
            }
        }
    }
}
