package app.audio;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;

import app.util.Util;

public abstract class OffloadQuery {
    public static OffloadSupport queryOffloadSupport(AudioFormat format, AudioAttributes attributes, boolean supportsGapless) {
        int engineSupport = AudioManager.getPlaybackOffloadSupport(format, attributes);
        // A platform result of 0 returns NONE; any other value counts as supported.
        if (engineSupport == 0) {
            return OffloadSupport.NONE;
        }
        OffloadSupportBuilder builder = new OffloadSupportBuilder();
        // Gapless only when SDK is above 32 and the platform returned 2 (gapless supported); a
        // result of 1 is supported but not gapless. Spatialized keeps the builder's default.
        boolean isGapless = Util.SDK_INT > 32 && engineSupport == 2;
        builder.supported = true;
        builder.gapless = isGapless;
        return builder.build();
    }
}
