// Stand-in for the media engine's internals: only the members the first commit's engine code uses.
package app.playback;

public class AudioFocusManager {
    public FocusTarget playerTarget;

    public void setState(int state) {
    }

    public void abandon() {
    }
}
