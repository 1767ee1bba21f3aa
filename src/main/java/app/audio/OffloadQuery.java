package app.audio;

import android.os.Build;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;

import app.util.Util;

public abstract class OffloadQuery {
    public static OffloadSupport queryOffloadSupport(AudioFormat format, AudioAttributes attributes, boolean supportsGapless) {
        int engineSupport = AudioManager.getPlaybackOffloadSupport(format, attributes);
        // An unsupported platform result returns NONE; any other value counts as supported.
        if (engineSupport == AudioManager.PLAYBACK_OFFLOAD_NOT_SUPPORTED) {
            return OffloadSupport.NONE;
        }
        OffloadSupportBuilder builder = new OffloadSupportBuilder();
        // Gapless only above S_V2 and when the platform reports gapless support; plain support is
        // not gapless. Spatialized keeps the builder's default.
        boolean isGapless = Util.SDK_INT > Build.VERSION_CODES.S_V2 && engineSupport == AudioManager.PLAYBACK_OFFLOAD_GAPLESS_SUPPORTED;
        builder.supported = true;
        builder.gapless = isGapless;
        return builder.build();
    }
}
