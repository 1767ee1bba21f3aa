/*
 * Deferred image load that acts only if its StopFlag has not been cancelled and the ImageView
 * still carries the expected tag when it runs. When both hold, the stored URL, size, completion
 * task and loading placeholder are handed to ImageLoader.loadInto.
 */
package app.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

public final class ImageApplyTask implements Runnable {
    public final ImageView target;
    public final String expectedTag;
    public final String url;
    public final int width;
    public final int height;
    public final Drawable loadingPlaceholder;
    public final Context context;
    public final PanelUpdateTask done;
    public final StopFlag state;

    public ImageApplyTask(
            StopFlag state,
            String expectedTag,
            ImageView target,
            Context context,
            String url,
            int width,
            int height,
            PanelUpdateTask done,
            Drawable loadingPlaceholder) {
        this.state = state;
        this.expectedTag = expectedTag;
        this.target = target;
        this.context = context;
        this.url = url;
        this.width = width;
        this.height = height;
        this.done = done;
        this.loadingPlaceholder = loadingPlaceholder;
    }

    @Override
    public final void run() {
        // If the view has been re-tagged for another item since this task was queued, the load is
        // skipped so an out-of-date image is never put into it.
        if (!state.cancelled && expectedTag.equals(target.getTag())) {
            ImageLoader.loadInto(context, target, url, width, height, done, null, loadingPlaceholder);
        }
    }
}
