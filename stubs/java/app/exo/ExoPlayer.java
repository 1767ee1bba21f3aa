// Stand-in for the media engine's internals: only the members the first commit's engine code uses.
package app.exo;

import app.media.MediaUtils;
import app.media.Timeline;

public class ExoPlayer {
    public MediaUtils mediaUtils;

    public void setVideoOutput(Object output) {
    }

    public Timeline getTimeline() {
        return null;
    }

    public int getCurrentPeriodIndex() {
        return 0;
    }

    public boolean isPlayingAd() {
        return false;
    }

    public long getContentPositionMs() {
        return 0;
    }

    public int getAdGroupIndex() {
        return 0;
    }

    public int getAdIndex() {
        return 0;
    }
}
