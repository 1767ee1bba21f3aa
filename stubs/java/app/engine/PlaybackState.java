// Stand-in for the media engine's internals: only the members the first commit's engine code uses.
package app.engine;

import app.common.MediaTimeline;
import app.player2.AdPeriodId;

public class PlaybackState {
    public MediaTimeline timeline;
    public AdPeriodId periodId;
    public long startPosition;
    public long position;
}
