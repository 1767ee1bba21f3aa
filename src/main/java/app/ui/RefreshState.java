package app.ui;

import android.os.Handler;
import android.os.Looper;

import app.lifecycle.LifecycleTask;
import androidx.media3.common.Player;

/**
 * Scheduling state for a refresh posted on the main-thread handler.
 */
public final class RefreshState {
    public final Handler handler = new Handler(Looper.getMainLooper());

    public Player player;
    public Runnable onStall;
    public final long interval;
    public final boolean enabled;
    public long startTime;
    /**
     * -1 in lastTime and attempt means no run yet; resetState restores these values.
     */
    public long lastTime = -1;
    public int attempt = -1;
    public long elapsed;
    public final LifecycleTask checkTask = new LifecycleTask(6, this);

    public RefreshState(long interval, boolean enabled) {
        this.interval = interval;
        this.enabled = enabled;
    }

    public void resetState() {
        startTime = 0;
        lastTime = -1;
        elapsed = 0;
        attempt = -1;
    }

    /**
     * The posted checkTask is removed first, so a queued run cannot fire after the player is
     * cleared.
     */
    public void cancel() {
        handler.removeCallbacks(checkTask);
        player = null;
        onStall = null;
        resetState();
    }

    /** Starts the stall timer over, as after a restart. */
    public void start() {
        resetState();
    }

    public void stop() {
        cancel();
    }
}
