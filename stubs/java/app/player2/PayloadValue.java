// Stand-in for the media engine's internals: only the members the first commit's engine code uses.
package app.player2;

import app.media.MediaItem;
import app.source.AllocationPool;

public interface PayloadValue {
    MediaPeriod createPeriod(AdPeriodId id, AllocationPool pool, long startUs);

    MediaItem getMediaItem();

    void releasePeriod(MediaPeriod period);

    void updateMediaItem(MediaItem item);
}
