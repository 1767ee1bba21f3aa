package app.audio;

import app.engine.ExoPlayer;
import app.engine.FlagEvent;
import app.engine.PlayerCallbacks;
import app.media.ImageDetails;
import app.util.Platform;

/**
 * Copies the enabled value to the player's flag and notifies listeners.
 */
public final class PlayerFlagUpdater implements Runnable {
    public final boolean enabled;
    public final ImageDetails owner;

    public PlayerFlagUpdater(ImageDetails owner, boolean enabled) {
        this.owner = owner;
        this.enabled = enabled;
    }

    @Override // java.lang.Runnable
    public final void run() {
        ImageDetails dispatcher = this.owner;
        dispatcher.getClass();
        int level = Platform.level;
        ExoPlayer exoPlayer = ((PlayerCallbacks) (NavigationListener) dispatcher.listener).player;
        boolean current = exoPlayer.flag;
        boolean enabled = this.enabled;
        // Event 23 is sent only on an actual change, so repeated values raise no duplicate
        // notifications.
        if (current != enabled) {
            exoPlayer.flag = enabled;
            FlagEvent event = new FlagEvent(1, enabled);
            exoPlayer.listeners.send(23, event);
        }
    }
}
