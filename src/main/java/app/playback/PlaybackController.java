package app.playback;

/**
 * Playback helper whose role is chosen by the constructor's first argument.
 */
public final class PlaybackController {
    public final int mode;

    public PlaybackController(int mode, int limit) {
        this.mode = mode;
    }

    public PlaybackController(int mode, byte unused) {
        this.mode = mode;
    }
}
