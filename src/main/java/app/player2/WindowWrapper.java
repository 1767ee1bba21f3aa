package app.player2;

import app.data.DurationSource;
import app.data.ForwardingTimeline;

// Forwards to a wrapped source but reports the duration known to the owning PlayerCore.
public final class WindowWrapper extends ForwardingTimeline {

    public final PlayerCore player;

    public WindowWrapper(PlayerCore playerCore, DurationSource source) {
        super(source);
        this.player = playerCore;
    }

    @Override
    public final long getDurationUs() {
        // Returns the player's current durationUs on every call and ignores the wrapped source's
        // duration.
        return this.player.durationUs;
    }
}
