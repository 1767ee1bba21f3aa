/*
 * Immutable record pairing playback parameters with a start and an end position, stored as given
 * without any range check.
 */
package app.audio;

import app.common.PlaybackParameters;

public final class PositionSnapshot {
    public final long endPositionUs;
    public final PlaybackParameters source;
    public final long startPositionUs;

    public PositionSnapshot(PlaybackParameters playbackParameters, long startPositionUs, long endPositionUs) {
        this.source = playbackParameters;
        this.startPositionUs = startPositionUs;
        this.endPositionUs = endPositionUs;
    }
}
