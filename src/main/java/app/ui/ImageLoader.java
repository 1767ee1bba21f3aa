package app.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import app.audio.TaskRunnable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Comparator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import uk.syrizo.tv.R;

/**
 * Loads and caches poster artwork off the main thread using a single
 * shared pool of worker threads.
 *
 * <p>Images are served from a two-level cache: an in-memory {@link
 * BitmapCache} keyed by URL and target size, and an on-disk cache under
 * the app's cache directory keyed by a SHA-1 of the URL. Bitmaps are
 * decoded at the largest power-of-two sample size that still covers the
 * requested view bounds, within a pixel budget.</p>
 *
 * <p>The on-disk cache is capped (roughly 220 MiB) and pruned from the
 * oldest file modified onward. Each {@link ImageView} carries its own
 * {@link StopFlag} under tag key {@code R.id.tag_stop_flag}; the next
 * {@link #loadInto} call cancels the previous flag before issuing a new
 * load, which prevents late decodes from clobbering a newer image in a
 * reused holder. Downloads write to a per-thread {@code .part} file that
 * is renamed on success.</p>
 */
public abstract class ImageLoader {

    /**
     * All loads share these six worker threads; a seventh request waits in the pool's queue.
     */
    public static final ExecutorService executor = Executors.newFixedThreadPool(6);
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    public static BitmapCache memoryCache;
    public static File cacheDir;
    private static final long DISK_CACHE_LIMIT = 220L * 1024 * 1024;
    public static long lastTrimTime = 0;

    public static synchronized void initCache(Context context) {
        // Only the first call builds the caches; later calls return at once and ignore their
        // context.
        if (memoryCache != null) return;

        // Cache up to 1/6th of max available memory in bitmaps (size in KiB)
        int cacheSize = (int) Math.max(16384L, Runtime.getRuntime().maxMemory() / 6L / 1024L);
        // A 256 MiB heap gives 262144 / 6 ≈ 43690 KiB; heaps under 96 MiB fall back to the 16384
        // KiB floor.
        memoryCache = new BitmapCache(cacheSize);

        // On-disk cache
        cacheDir = new File(context.getApplicationContext().getCacheDir(), "artwork");
        if (!cacheDir.exists()) cacheDir.mkdirs();
    }

    public static void loadInto(
            Context context,
            ImageView view,
            String primaryUrl,
            int width,
            int height,
            PanelUpdateTask watchTask,
            String fallbackUrl,
            Drawable placeholder) {
        initCache(context);

        // Cancel any older load still in flight for this image view so a
        // slow decode can't overwrite a newer image when RecyclerView reuses
        // the item holder.
        StopFlag oldFlag = (StopFlag) view.getTag(R.id.tag_stop_flag);
        // Cancelling before the new flag is stored means at most one flag per view is ever live.
        if (oldFlag != null) oldFlag.cancelled = true;
        StopFlag flag = new StopFlag();
        view.setTag(R.id.tag_stop_flag, flag);

        // Only http and https URLs are fetched; anything else falls through to the fallback or the
        // placeholder.
        if (primaryUrl != null && !primaryUrl.isEmpty() && (primaryUrl.startsWith("http://") || primaryUrl.startsWith("https://"))) {
            // The size is part of the key, so "u@300x450" and "u@150x225" are cached as separate
            // bitmaps.
            final String key = primaryUrl + "@" + width + "x" + height;
            view.setTag(key); // Prevent recycled views from receiving old images

            Bitmap bitmap = (Bitmap) memoryCache.get(key);
            if (bitmap != null) {
                view.setImageBitmap(bitmap);
                if (watchTask != null) {
                    // The watch task still runs on a memory hit, but later on the main thread
                    // rather than inside this call.
                    mainHandler.post(new TaskRunnable(flag, watchTask, 15));
                }
                return;
            }

            // The placeholder shows until the worker delivers, so the holder never keeps the
            // previous image.
            view.setImageDrawable(placeholder);
            executor.execute(new ImageLoadTask(flag, primaryUrl, width, height, key, view, watchTask, fallbackUrl, context, placeholder));
            return;
        }

        if (fallbackUrl != null && !fallbackUrl.isEmpty()) {
            // The fallback is passed with a null fallback of its own, so this recursion is at most
            // one level deep.
            loadInto(context, view, fallbackUrl, width, height, watchTask, null, placeholder);
            return;
        }

        // Clearing the key tag keeps any older load for this view from matching it.
        view.setTag(null);
        view.setImageDrawable(placeholder);
    }

    public static Bitmap decodeSampledBitmap(File source, int reqWidth, int reqHeight) {
        BitmapFactory.Options info = new BitmapFactory.Options();
        info.inJustDecodeBounds = true;
        // The bounds-only pass reads the size without allocating pixels.
        BitmapFactory.decodeFile(source.getPath(), info);
        if (info.outWidth <= 0 || info.outHeight <= 0) {
            // Unreadable files are deleted so the next request downloads them again.
            source.delete();
            return null;
        }
        if (info.outWidth <= 0 || info.outHeight <= 0) throw new IllegalArgumentException("Invalid image dimensions");
        int clampedReqWidth = Math.max(1, Math.min(2048, reqWidth));
        int clampedReqHeight = Math.max(1, Math.min(2048, reqHeight));
        // Pixel budget is four times the clamped request area, never above 2048×2048. A 300×450
        // request allows 540000 pixels.
        long maxOutputPixels = Math.min(4L * clampedReqWidth * clampedReqHeight, 4194304L);
        int sample = 1;
        // The bound stops the doubling before the int sample size overflows.
        while (sample < (1 << 30)) {
            long sampledWidth = (info.outWidth + sample - 1L) / sample;
            long sampledHeight = (info.outHeight + sample - 1L) / sample;
            // "fits" means halving once more would drop a side below the request. A 4000×3000
            // source for 300×450 first fits at 4, but 1000×750 exceeds 540000, so the loop settles
            // on 8 (500×375).
            boolean fits = info.outWidth / (sample * 2L) < clampedReqWidth || info.outHeight / (sample * 2L) < clampedReqHeight;
            if (fits && sampledWidth * sampledHeight <= maxOutputPixels) break;
            sample *= 2;
        }

        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = sample;
        // RGB_565 halves memory per pixel. PNGs may carry alpha, so they keep ARGB_8888.
        opts.inPreferredConfig = Bitmap.Config.RGB_565;
        if (info.outMimeType != null && info.outMimeType.contains("png")) {
            opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
        }
        Bitmap bmp = BitmapFactory.decodeFile(source.getPath(), opts);

        if (bmp == null) {
            // A file that will not decode is removed rather than served from disk again.
            source.delete();
        }

        return bmp;
    }

    public static File downloadToCache(String sourceUrl) throws IOException {
        String key;
        try {
            // The same URL always maps to the same file name: 40 hex digits of SHA-1, or the
            // string hash in hex if that fails.
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            byte[] hash = digest.digest(sourceUrl.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : hash) {
                hex.append(String.format("%02x", b));
            }
            key = hex.toString();
        } catch (Exception e) {
            key = Integer.toHexString(sourceUrl.hashCode());
        }
        File finalFile = new File(cacheDir, key);

        // A zero-length file counts as a miss and is fetched again.
        if (finalFile.exists() && finalFile.length() > 0) {
            // LRU mark
            finalFile.setLastModified(System.currentTimeMillis());
            return finalFile;
        }

        URL u = new URL(sourceUrl);
        HttpURLConnection conn = (HttpURLConnection) u.openConnection();
        conn.setConnectTimeout(9000);
        conn.setReadTimeout(15000);
        conn.setInstanceFollowRedirects(true);
        conn.setRequestProperty("User-Agent", "NovaView/1.0");
        // The thread id in the temp name stops two workers fetching the same URL from writing one
        // file.
        File tmp = new File(cacheDir, finalFile.getName() + ".part-" + Thread.currentThread().getId());
        try {
            try (InputStream is = conn.getInputStream(); FileOutputStream fos = new FileOutputStream(tmp)) {
                byte[] buffer = new byte[16384];
                long total = 0;
                int n;
                while ((n = is.read(buffer)) != -1) {
                    total += n;
                    // Bodies over 8,000,000 bytes are refused, and the partial file is deleted
                    // below.
                    if (total > 8_000_000) throw new IOException("Image too large");
                    fos.write(buffer, 0, n);
                }
            } catch (IOException e) {
                tmp.delete();
                throw e;
            }
        } finally {
            conn.disconnect();
        }
        if (!tmp.renameTo(finalFile)) {
            tmp.delete();
            // If rename fails but another thread already produced the final file, that file is
            // returned.
            if (!finalFile.exists()) throw new IOException("Cache write failed");
        }

        // LRU Trim
        long now = System.currentTimeMillis();
        synchronized (ImageLoader.class) {
            // Trimming runs at most once per 60 seconds across all threads.
            if (now - lastTrimTime < 60_000L) return finalFile;
            lastTrimTime = now;
        }

        File[] files = cacheDir.listFiles();
        if (files != null) {
            long totalSize = 0;
            for (File f : files) totalSize += f.length();
            if (totalSize > DISK_CACHE_LIMIT) {
                Arrays.sort(files, Comparator.comparingLong(File::lastModified));
                for (File f : files) {
                    // Oldest-modified files go first, down to 80% of the limit, about 176 MiB.
                    // Hits refresh the timestamp, so reads count as use.
                    if (totalSize <= DISK_CACHE_LIMIT * 0.8) break;
                    totalSize -= f.length();
                    f.delete();
                }
            }
        }

        return finalFile;
    }
}
