/*
 * Pairs a Media3 track group with the index of one track within it and a label for display.
 */
package app.ui;

import androidx.media3.common.Tracks;

public final class TrackChoice {
    public final Tracks.Group group;
    public final int trackIndex;
    public final String label;

    public TrackChoice(Tracks.Group group, int trackIndex, String label) {
        this.group = group;
        this.trackIndex = trackIndex;
        this.label = label;
    }
}
