/*
 * An event holding an int, which either records a discontinuity reason on a PlaybackStatsTracker
 * (type 0) or reports a playback state to a PlayerListener (type 1).
 */
package app.player;

import androidx.media3.common.Player;
import app.media.PlayerListener;
import app.media.PositionInfo;

import app.util.Event;

public final class IntAction implements Event {
    public final int type;
    public final int value;

    /**
     * For type 0 only the reason is kept; the payload and both positions are not stored.
     */
    public IntAction(PayloadValue payload, int value, PositionInfo op, PositionInfo np) {
        this.type = 0;
        this.value = value;
    }
    public IntAction(int state) {
        this.type = 1;
        this.value = state;
    }

    @Override
    public final void invoke(Object o1) {
        switch (type) {
            case 0: {
                PlaybackStatsTracker listener = (PlaybackStatsTracker) o1;
                // A seek reason also marks a seek. lastReason is overwritten on every call.
                if (value == Player.DISCONTINUITY_REASON_SEEK) {
                    listener.seekOccurred = true;
                }
                listener.lastReason = value;
                return;
            }
            // Every type other than 0 passes value on as the new playback state.
            default:
                ((PlayerListener) o1).onStateChanged(value);
        }
    }
}
