// Stand-in for the media engine's internals: only the members the first commit's engine code uses.
package app.player;

import java.util.HashMap;

import app.media.PlaybackException;
import app.player2.AdPeriodId;

public class PlaybackStatsTracker {
    public Sessions sessions;
    public HashMap longTotals;
    public HashMap intTotals;
    public PlaybackException playbackError;
    public long bufferCountTotal;
    public long frameCountTotal;
    public int lastDataType;
    public int lastReason;
    public boolean seekOccurred;
    public NavigationListener videoFormatEntry;

    public interface Sessions {
        String sessionKey(Object timeline, AdPeriodId id);
    }
}
