/*
 * Keeps the preview frame's height in step with its width whenever the container lays out, except
 * while the activity is fullscreen.
 */
package app.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import uk.syrizo.tv.LiveActivity;

public final class PlayerHeightSyncListener implements View.OnLayoutChangeListener {
    public final LiveActivity activity;
    public final LinearLayout container;
    public PlayerHeightSyncListener(LiveActivity liveActivity, LinearLayout linearLayout) {
        activity = liveActivity;
        container = linearLayout;
    }
    @Override
    public final void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        LiveActivity liveActivity = activity;
        if (liveActivity.fullscreen) {
            return;
        }
        int childCount = container.getChildCount();
        int otherHeight = 0;
        for (int index = 0; index < childCount; index++) {
            View child = container.getChildAt(index);
            if (child != liveActivity.previewFrame) {
                otherHeight += child.getHeight();
            }
        }
        // Height available inside the container's top and bottom padding.
        int innerHeight = (container.getHeight() - container.getPaddingTop()) - container.getPaddingBottom();
        // 16:9 preview, limited to the space the other rows leave
        int wideHeight = Math.round((liveActivity.previewFrame.getWidth() * 9.0f) / 16.0f);
        // Example: a 640px-wide frame gives 360. If the container has 500px inside its padding and
        // the other rows take 200, the cap is 300, so the frame gets 300.
        int min = Math.min(wideHeight, innerHeight - otherHeight);
        ViewGroup.LayoutParams layoutParams = liveActivity.previewFrame.getLayoutParams();
        // Results of 80dp or less are ignored. Changes of 2px or less are skipped, so that setting
        // the params, which requests another layout, does not loop on rounding jitter.
        if (min > AppUi.dpToPx(liveActivity, 80.0f) && Math.abs(layoutParams.height - min) > 2) {
            layoutParams.height = min;
            liveActivity.previewFrame.setLayoutParams(layoutParams);
        }
    }
}
