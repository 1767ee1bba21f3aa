/*
 * Bitmap LRU cache whose capacity is in kilobytes: each entry weighs its byte count divided by
 * 1024, minimum 1.
 */
package app.ui;

import android.graphics.Bitmap;
import android.util.LruCache;

public final class BitmapCache extends LruCache {
    @Override
    public final int sizeOf(Object key, Object bitmap) {
        String stringKey = (String) key;
        return Math.max(1, ((Bitmap) bitmap).getByteCount() / 1024);
    }

    public BitmapCache(int maxSize) {
        super(maxSize);
    }
}
