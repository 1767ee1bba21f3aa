package app.compat;

import android.os.SystemClock;

import java.util.HashMap;

/**
 * A tunnel's statistics: each peer's PeerStats by its key; reads the elapsed realtime clock when
 * created.
 */
public final class TunnelStatistics {
    public final HashMap peerStats = new HashMap();

    public TunnelStatistics() {
        SystemClock.elapsedRealtime();
    }
}
