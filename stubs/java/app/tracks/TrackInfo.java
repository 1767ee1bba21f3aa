// Stand-in for the media engine's internals: only the members the first commit's engine code uses.
package app.tracks;

import app.media.TrackFormat;

public class TrackInfo {
    public TrackInfo(int height, TrackFormat group, int index, TrackParams params, int support) {
    }
}
