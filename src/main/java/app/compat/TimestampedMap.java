package app.compat;

import android.os.SystemClock;

import java.util.HashMap;

/**
 * Holds a map; reads the elapsed realtime clock when created.
 */
public final class TimestampedMap {
    public final HashMap cache = new HashMap();

    public TimestampedMap() {
        SystemClock.elapsedRealtime();
    }
}
