/*
 * Runnable that applies one boolean setting to the player reached through an AudioEventDispatcher.
 * Only when the stored flag differs does it send EVENT_SKIP_SILENCE_ENABLED_CHANGED to the
 * player's listeners. The requested value is fixed at construction, so each instance carries
 * exactly one target state.
 */
package app.audio;

import androidx.media3.common.Player;
import app.engine.ExoPlayer;
import app.engine.FlagEvent;
import app.engine.PlayerCallbacks;
import app.media.AudioEventDispatcher;
import app.util.Platform;

public final class PlayerFlagUpdater implements Runnable {
    public final boolean enabled;
    public final AudioEventDispatcher owner;

    public PlayerFlagUpdater(AudioEventDispatcher owner, boolean enabled) {
        this.owner = owner;
        this.enabled = enabled;
    }

    @Override // java.lang.Runnable
    public final void run() {
        AudioEventDispatcher dispatcher = this.owner;
        // The dispatcher's listener is cast through NavigationListener to PlayerCallbacks to reach
        // the player; any other listener type fails with ClassCastException.
        ExoPlayer exoPlayer = ((PlayerCallbacks) (NavigationListener) dispatcher.listener).player;
        boolean current = exoPlayer.flag;
        boolean enabled = this.enabled;
        // The event is sent only on an actual change, so repeated values raise no duplicate
        // notifications.
        if (current != enabled) {
            exoPlayer.flag = enabled;
            FlagEvent event = new FlagEvent(1, enabled);
            exoPlayer.listeners.send(Player.EVENT_SKIP_SILENCE_ENABLED_CHANGED, event);
        }
    }
}
