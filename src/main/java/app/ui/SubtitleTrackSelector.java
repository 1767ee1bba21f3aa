/*
 * Applies a pick from a track list to the player for one track type. Position 0 means no track.
 * Any other position takes the entry one place earlier in tracks and forces it with an override.
 * For the text type the choice is also saved as the "subtitles" preference.
 */
package app.ui;

import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.TrackSelectionParameters;

import java.util.ArrayList;

public final class SubtitleTrackSelector implements TrackSelectionCallback {
    public final Player player;
    public final int trackType;
    public final PlaylistStore settings;
    public final ArrayList tracks;

    public SubtitleTrackSelector(Player player, int trackType, PlaylistStore settings, ArrayList tracks) {
        this.player = player;
        this.trackType = trackType;
        this.settings = settings;
        this.tracks = tracks;
    }

    @Override
    public final void selectTrack(int selectedPosition) {
        TrackSelectionParameters.Builder builder = player.getTrackSelectionParameters().buildUpon();
        // Earlier overrides for this type are dropped, so at most one override applies after the
        // change.
        builder.clearOverridesOfType(trackType);
        if (selectedPosition == 0) {
            // Position 0 is the "none" entry; it disables the track type only for text (type 3)
            builder.setTrackTypeDisabled(trackType, trackType == 3);
            if (trackType == 3) {
                settings.prefs.edit().putBoolean("subtitles", false).apply();
            }
        } else {
            // The list on screen has an extra first row, so position 3 reads tracks index 2; the
            // cast expects TrackChoice entries.
            TrackChoice choice = (TrackChoice) tracks.get(selectedPosition - 1);
            builder.setTrackTypeDisabled(trackType, false);
            builder.addOverride(new TrackSelectionOverride(choice.group.getMediaTrackGroup(), choice.trackIndex));
            if (trackType == 3) {
                settings.prefs.edit().putBoolean("subtitles", true).apply();
            }
        }
        // The player changes nothing until the built parameters are set here.
        player.setTrackSelectionParameters(builder.build());
    }
}
