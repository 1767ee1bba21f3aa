// Stand-in for the media engine's internals: only the members the first commit's engine code uses.
package app.player;

import android.media.AudioTrack;

public class BuilderCompat {
    public static AudioTrack.Builder newBuilder() {
        return null;
    }

    public static AudioTrack.Builder configure(AudioTrack.Builder builder) {
        return builder;
    }
}
