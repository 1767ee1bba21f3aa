package app.ui;

import android.os.Handler;
import android.os.Looper;

import app.lifecycle.LifecycleTask;
import app.refresh.RefreshRequest;

/**
 * Scheduling state for a refresh posted on the main-thread handler.
 */
public final class RefreshState {
    public final Handler handler = new Handler(Looper.getMainLooper());

    public RefreshRequest request;
    public Runnable pendingTask;
    public final long interval;
    public final boolean enabled;
    public long startTime;
    /**
     * -1 in lastTime and attempt means no run yet; resetState restores these values.
     */
    public long lastTime = -1;
    public int attempt = -1;
    public long elapsed;
    public final LifecycleTask refreshTask = new LifecycleTask(6, this);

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
     * The posted refreshTask is removed first, so a queued run cannot fire after the request is
     * cleared.
     */
    public void cancel() {
        handler.removeCallbacks(refreshTask);
        request = null;
        pendingTask = null;
        resetState();
    }
}
