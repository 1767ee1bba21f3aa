// Stand-in for the media engine's internals: only the members the first commit's engine code uses.
package app.player;

import java.io.IOException;

import app.playback.Player;
import app.player2.AdPeriodId;
import app.player2.LoadEventInfo;
import app.player2.MediaLoadData;

public class PlayerSession {
    public Player player;
    public TrackSelectionHelper helper;

    public void onLoadError(int windowIndex, AdPeriodId id, LoadEventInfo info, MediaLoadData data, IOException error, boolean canceled) {
    }
}
