// Stand-in for the media engine's internals: only the members the first commit's engine code uses.
package app.tracks;

import app.collect.ChannelEntry;
import app.media.TrackFormat;

public interface TrackInfoFactory {
    ChannelEntry create(int height, TrackFormat tracks, int[] support);
}
