/*
 * Loads an image for an ImageView on a background thread and hands the result to the main thread.
 * run downloads the url into a file cache, decodes it scaled to the requested width and height,
 * stores the bitmap in the memory cache under key, and posts a BackgroundTask to apply it. If no
 * bitmap results and a fallback url is set, it posts an ImageApplyTask to try that url. The shared
 * StopFlag is checked before starting and again after the download, so a cancelled load decodes
 * and posts nothing.
 */
package app.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import java.io.File;

import app.audio.BackgroundTask;

public final class ImageLoadTask implements Runnable {
    public final StopFlag holder;
    public final String url;
    public final int width;
    public final int height;
    public final String key;
    public final ImageView imageView;
    public final PanelUpdateTask target;
    public final String fallbackUrl;
    public final Context context;
    public final Drawable placeholder;

    public ImageLoadTask(StopFlag holder, String url, int width, int height, String key, ImageView imageView,
            PanelUpdateTask target, String fallbackUrl, Context context, Drawable placeholder) {
        this.holder = holder;
        this.url = url;
        this.width = width;
        this.height = height;
        this.key = key;
        this.imageView = imageView;
        this.target = target;
        this.fallbackUrl = fallbackUrl;
        this.context = context;
        this.placeholder = placeholder;
    }

    @Override
    public void run() {
        StopFlag task = holder;
        String url_1 = url;
        int width_1 = width;
        int height_1 = height;
        String key_1 = key;
        ImageView view = imageView;
        PanelUpdateTask channel = target;
        String fallback = fallbackUrl;
        Context context_1 = context;
        Drawable fallback_drawable = placeholder;
        if (!task.cancelled) {
            Bitmap bitmap = null;
            // Any exception from downloading or decoding is swallowed, leaving bitmap null so the
            // fallback path can run.
            try {
                File file = ImageLoader.downloadToCache(url_1);
                if (task.cancelled) return;
                bitmap = ImageLoader.decodeSampledBitmap(file, width_1, height_1);
            } catch (Exception ignored) {
            }
            // With no bitmap and no usable fallback url, nothing is posted and the view keeps
            // whatever it already shows.
            if (bitmap != null) {
                ImageLoader.memoryCache.put(key_1, bitmap);
                Bitmap final_bitmap = bitmap;
                ImageLoader.mainHandler.post(
                        new BackgroundTask(task, key_1, view, final_bitmap, channel, 2));
            } else if (fallback != null && !fallback.isEmpty()) {
                ImageLoader.mainHandler.post(new ImageApplyTask(task, key_1, view, context_1, fallback,
                        width_1, height_1, channel, fallback_drawable));
            }
        }
    }
}
