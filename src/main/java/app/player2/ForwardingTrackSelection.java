/*
 * Wraps a TrackSelection so that calls pass to the delegate, except those that read formats:
 * getTrackGroup returns the group given here, and getSelectedFormat and getFormatAt take the
 * delegate's in-group index and look it up in this group's formats array. Equality and hashing
 * combine both the delegate and the group, so two wrappers match only when both parts are equal.
 */
package app.player2;

import app.chunk.Chunk;
import app.chunk.MediaChunkIterator;
import app.media.ObjectRef;
import app.media.TrackFormat;
import app.track.TrackSelection;

import java.util.List;

// TrackSelection that delegates to another selection but reports its own track group and takes formats from it.
public final class ForwardingTrackSelection implements TrackSelection {

    /**
     * Group whose formats replace the delegate's own; its formats array needs an entry at every
     * in-group index the delegate can report, or the format lookups throw
     * ArrayIndexOutOfBoundsException.
     */
    public final TrackFormat trackGroup;

    /**
     * Delegate that answers every call besides getTrackGroup; its index methods decide which entry
     * of trackGroup.formats is read.
     */
    public final TrackSelection selection;

    public ForwardingTrackSelection(TrackSelection trackSelection, TrackFormat trackFormat) {
        this.selection = trackSelection;
        this.trackGroup = trackFormat;
    }

    @Override // app.track.TrackSelection
    public final int evaluateQueueSize(long playbackPositionUs, List queue) {
        return this.selection.evaluateQueueSize(playbackPositionUs, queue);
    }

    @Override // app.track.TrackSelection
    public final int getSelectedIndex() {
        // This is the index within the selection; the group-relative index used for format lookups
        // comes from getSelectedIndexInGroup.
        return this.selection.getSelectedIndex();
    }

    @Override // app.track.TrackSelection
    public final TrackFormat getTrackGroup() {
        return this.trackGroup;
    }

    @Override // app.track.TrackSelection
    public final void updateSelection(long playbackPositionUs, long bufferedDurationUs, long availableDurationUs, List queue, MediaChunkIterator[] iterators) {
        this.selection.updateSelection(playbackPositionUs, bufferedDurationUs, availableDurationUs, queue, iterators);
    }

    @Override // app.track.TrackSelection
    public final void onPlaybackActive(boolean active) {
        this.selection.onPlaybackActive(active);
    }

    /**
     * Equal only to another ForwardingTrackSelection whose delegate and group are both equal; an
     * object that is not a ForwardingTrackSelection never equals a wrapper, even if it is the same
     * delegate.
     */
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ForwardingTrackSelection)) {
            return false;
        }
        ForwardingTrackSelection forwardingTrackSelection = (ForwardingTrackSelection) obj;
        return this.selection.equals(forwardingTrackSelection.selection) && this.trackGroup.equals(forwardingTrackSelection.trackGroup);
    }

    @Override // app.track.TrackSelection
    public final ObjectRef getSelectedFormat() {
        int selectedIndex = this.selection.getSelectedIndexInGroup();
        // The delegate's selected index within the group is looked up in this group's formats.
        return this.trackGroup.formats[selectedIndex];
    }

    @Override // app.track.TrackSelection
    public final boolean isBlacklisted(int index, long timeMs) {
        return this.selection.isBlacklisted(index, timeMs);
    }

    @Override // app.track.TrackSelection
    public final int getSelectionReason() {
        return this.selection.getSelectionReason();
    }

    /**
     * Folds in the group hash and then the delegate hash with the usual 31 multiplier, starting
     * from 527, to match equals; a group hash of 1 and a delegate hash of 2 give (1 + 527) * 31 +
     * 2 = 16370.
     */
    public final int hashCode() {
        int result = this.trackGroup.hashCode() + 527;
        return this.selection.hashCode() + (result * 31);
    }

    @Override // app.track.TrackSelection
    public final int getSelectedIndexInGroup() {
        return this.selection.getSelectedIndexInGroup();
    }

    @Override // app.track.TrackSelection
    public final ObjectRef getFormatAt(int index) {
        int indexOfFormat = this.selection.indexInGroupOf(index);
        // The selection position is mapped to its position in the group, then looked up in this
        // group's formats.
        return this.trackGroup.formats[indexOfFormat];
    }

    @Override // app.track.TrackSelection
    public final boolean isExcluded(int index, long timeMs) {
        return this.selection.isExcluded(index, timeMs);
    }

    @Override // app.track.TrackSelection
    public final int getSelectionFlags() {
        return this.selection.getSelectionFlags();
    }

    @Override // app.track.TrackSelection
    public final void maybeThrowError() {
        this.selection.maybeThrowError();
    }

    @Override // app.track.TrackSelection
    public final void enable() {
        this.selection.enable();
    }

    @Override // app.track.TrackSelection
    public final void disable() {
        this.selection.disable();
    }

    @Override // app.track.TrackSelection
    public final void setPlaybackSpeed(float f) {
        this.selection.setPlaybackSpeed(f);
    }

    @Override // app.track.TrackSelection
    public final boolean shouldCancelChunk(long playbackPositionUs, Chunk chunk, List queue) {
        return this.selection.shouldCancelChunk(playbackPositionUs, chunk, queue);
    }

    @Override // app.track.TrackSelection
    public final int indexOfFormat(int index) {
        return this.selection.indexOfFormat(index);
    }

    @Override // app.track.TrackSelection
    public final Object getSelectionData() {
        return this.selection.getSelectionData();
    }

    @Override // app.track.TrackSelection
    public final void reset() {
        this.selection.reset();
    }

    @Override // app.track.TrackSelection
    public final int indexInGroupOf(int index) {
        return this.selection.indexInGroupOf(index);
    }
}
