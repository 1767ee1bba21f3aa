package app.ui;

import app.media.TrackGroup;

/**
 * Pairs a track group with one track index and its display label.
 */
public final class TrackChoice {
    public final TrackGroup group;
    public final int trackIndex;
    public final String label;

    public TrackChoice(TrackGroup group, int trackIndex, String label) {
        this.group = group;
        this.trackIndex = trackIndex;
        this.label = label;
    }
}
