/*
 * Asks the platform's yes-or-no offload check and maps it to an OffloadSupport value.
 */
package app.audio;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;

public abstract class LegacyOffloadQuery {
    public static OffloadSupport queryOffloadSupport(AudioFormat format, AudioAttributes attributes, boolean supportsGapless) {
        boolean supported = AudioManager.isOffloadedPlaybackSupported(format, attributes);
        if (!supported) {
            return OffloadSupport.NONE;
        }
        OffloadSupportBuilder builder = new OffloadSupportBuilder();
        // Gapless comes from the caller's flag, since this platform check cannot report it.
        builder.supported = true;
        builder.gapless = supportsGapless;
        return builder.build();
    }
}
