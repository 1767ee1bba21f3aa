// Stand-in for the media engine's internals: only the members the first commit's engine code uses.
package app.track;

import java.util.List;

import app.chunk.Chunk;
import app.chunk.MediaChunkIterator;
import app.media.ObjectRef;
import app.media.TrackFormat;

public interface TrackSelection {
    int evaluateQueueSize(long playbackPositionUs, List queue);

    int getSelectedIndex();

    TrackFormat getTrackGroup();

    void updateSelection(long playbackPositionUs, long bufferedDurationUs, long availableDurationUs, List queue, MediaChunkIterator[] iterators);

    void onPlaybackActive(boolean active);

    ObjectRef getSelectedFormat();

    boolean isBlacklisted(int index, long timeMs);

    int getSelectionReason();

    int getSelectedIndexInGroup();

    ObjectRef getFormatAt(int index);

    boolean isExcluded(int index, long timeMs);

    int getSelectionFlags();

    void maybeThrowError();

    void enable();

    void disable();

    void setPlaybackSpeed(float speed);

    boolean shouldCancelChunk(long playbackPositionUs, Chunk chunk, List queue);

    int indexOfFormat(int index);

    Object getSelectionData();

    void reset();

    int indexInGroupOf(int index);
}
