// Stand-in for the media engine's internals: only the members the first commit's engine code uses.
package app.engine;

import android.view.Surface;

import java.util.List;

import app.common.ObjectRef;
import app.common.PeriodInfo;
import app.common.VideoSize;
import app.events.Dispatcher;
import app.media.Timeline;
import app.player.EventCollector;

/**
 * setSurface and applyState do nothing; currentTracks returns null; every field starts at its
 * default.
 */
public class ExoPlayer {
    public boolean flag;
    public Dispatcher listeners;
    public VideoSize videoSize;
    public ObjectRef videoFormat;
    public EventCollector collector;
    public int pendingCount;
    public int pendingReason;
    public int pendingChange;
    public int maskIndex;
    public boolean hasPendingReason;
    public long maskPosition;
    public PlaybackState state;
    public List entries;
    public PeriodInfo periodScratch;

    public void setSurface(Surface surface) {
    }

    public Timeline currentTracks() {
        return null;
    }

    public void applyState(PlaybackState state, int timelineReason, int changeReason, boolean discontinuity, int discontinuityReason, long positionUs, int oldIndex, boolean repeat) {
    }
}
