// Stand-in for the media engine's internals: only the members the first commit's engine code uses.
package app.engine;

import app.tracks.TrackParams;

public interface PlayerHandle {
    TrackParams getTrackParams();

    void setTrackParams(TrackParams params);
}
