package app.playback;

import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.os.Handler;
import android.os.Looper;

import app.audio.TaskRunnable;
import app.ui.AppUi;

/**
 * Playback helper whose role is chosen by the constructor. (mode, limit) is a screen's retry
 * controller: mode is the wait in seconds before a retry and limit the retries allowed until
 * reset. (2, (byte) 0) makes the accent gradient of the seek, progress and loading views.
 */
public final class PlaybackController {
    public int mode;
    public final int limit;
    public int count;
    public Runnable pendingTask;
    public Handler handler;

    public PlaybackController(int mode, int limit) {
        this.mode = mode;
        this.limit = limit;
        this.handler = new Handler(Looper.getMainLooper());
    }

    public PlaybackController(int mode, byte unused) {
        this.mode = mode;
        this.limit = 0;
    }

    /** Drops a pending retry and gives back the whole budget. */
    public void reset() {
        if (pendingTask != null) handler.removeCallbacks(pendingTask);
        pendingTask = null;
        count = 0;
    }

    /** Posts task after mode seconds; false once limit retries were made since the last reset. */
    public boolean schedule(Runnable task) {
        if (count >= limit) return false;
        count++;
        if (pendingTask != null) handler.removeCallbacks(pendingTask);
        pendingTask = new TaskRunnable(this, task, 18);
        handler.postDelayed(pendingTask, mode * 1000L);
        return true;
    }

    public boolean tryPlay(Runnable task) {
        return schedule(task);
    }

    public String getMessage() {
        return "Retrying\u2026 (" + count + "/" + limit + ")";
    }

    public String getStatus() {
        return getMessage();
    }

    /** Accent gradient from (x0, y0) to (x1, y1). */
    public Shader createShader(float x0, float y0, float x1, float y1) {
        return new LinearGradient(x0, y0, x1, y1, AppUi.focusColor, AppUi.iconColor, Shader.TileMode.CLAMP);
    }
}
