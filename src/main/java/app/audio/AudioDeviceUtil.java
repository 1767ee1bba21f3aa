/*
 * Forwards an untyped device handle to the sink, casting it to AudioDeviceInfo.
 */
package app.audio;

import android.media.AudioDeviceInfo;

public abstract class AudioDeviceUtil {
    public static void setPreferredDevice(AudioSink sink, Object deviceInfo) {
        // Any other non-null type throws ClassCastException here.
        sink.setPreferredDevice((AudioDeviceInfo) deviceInfo);
    }
}
