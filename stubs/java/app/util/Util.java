// Stand-in for the media engine's internals: only the members the first commit's engine code uses.
package app.util;

import android.media.AudioFormat;
import android.os.Build;
import android.os.Handler;

public class Util {
    public static final int SDK_INT = Build.VERSION.SDK_INT;

    public static AudioFormat buildAudioFormat(int sampleRate, int channelConfig, int encoding) {
        return null;
    }

    public static long constrainValue(long value, long min, long max) {
        return 0;
    }

    public static long msToUs(long ms) {
        return 0;
    }

    public static Handler createHandler(Handler.Callback callback) {
        return null;
    }
}
