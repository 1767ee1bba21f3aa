package app.ui;

import java.util.ArrayList;

/**
 * Applies a picked list entry to the player. Position 0 is the "none" entry, and later positions
 * map one-to-one onto tracks.
 */
public final class SubtitleTrackSelector implements TrackSelectionCallback {
    public final z.w_2 player;
    public final int trackType;
    public final PlaylistStore settings;
    public final ArrayList tracks;

    public SubtitleTrackSelector(z.w_2 player, int trackType, PlaylistStore settings, ArrayList tracks) {
        this.player = player;
        this.trackType = trackType;
        this.settings = settings;
        this.tracks = tracks;
    }

    @Override
    public final void selectTrack(int selectedPosition) {
        M.j_2 builder = new M.j_2(player.F());
        builder.a(trackType);
        if (selectedPosition == 0) {
            // Position 0 is the "none" entry; it disables the track type only for text (type 3)
            builder.f(trackType, trackType == 3);
            // Only text tracks (type 3) persist the "subtitles" preference.
            if (trackType == 3) {
                settings.prefs.edit().putBoolean("subtitles", false).apply();
            }
        } else {
            // The list index is one less than the position because of the "none" entry. A position
            // past the end of tracks throws.
            TrackChoice choice = (TrackChoice) tracks.get(selectedPosition - 1);
            builder.f(trackType, false);
            builder.e(new s.X_2(choice.group.b, D0.G_2.n(choice.channelId)));
            if (trackType == 3) {
                settings.prefs.edit().putBoolean("subtitles", true).apply();
            }
        }
        player.T(new M.k_2(builder));
    }
}
