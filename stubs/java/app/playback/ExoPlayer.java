// Stand-in for the media engine's internals: only the members the first commit's engine code uses.
package app.playback;

public class ExoPlayer {
    public boolean isPlaying() {
        return false;
    }

    public void applyVolume(int command, int reason, boolean playing) {
    }
}
