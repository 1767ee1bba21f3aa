/*
 * Static wrappers around Android SDK calls for notifications, audio focus requests, foreground
 * service starts and text autosizing, so callers reach these APIs in one place. Both notification
 * methods use the same channel id string. A builder made by createNotificationBuilder therefore
 * posts to the channel from createNotificationChannel once that channel is registered.
 */
package app.compat;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.util.TypedValue;
import android.widget.TextView;

import uk.syrizo.tv.vpn.TestVpnService;

/**
 * Small Android SDK helper calls.
 */
public abstract class AndroidCompat {
    public static Notification.Builder createNotificationBuilder(TestVpnService service) {
        return new Notification.Builder(service, "euro-glass-vpn");
    }

    /**
     * The channel is created at low importance, and it takes effect only after the caller
     * registers it with NotificationManager.
     */
    public static NotificationChannel createNotificationChannel() {
        return new NotificationChannel("euro-glass-vpn", "Example TV VPN", NotificationManager.IMPORTANCE_LOW);
    }

    public static AudioFocusRequest.Builder createAudioFocusBuilder(int focusGain) {
        return new AudioFocusRequest.Builder(focusGain);
    }

    public static AudioFocusRequest.Builder copyAudioFocusBuilder(AudioFocusRequest request) {
        return new AudioFocusRequest.Builder(request);
    }

    public static void noop() {
    }

    public static void startForegroundService(Context context, Intent intent) {
        context.startForegroundService(intent);
    }

    public static void abandonAudioFocus(AudioManager audioManager, AudioFocusRequest request) {
        audioManager.abandonAudioFocusRequest(request);
    }

    public static void setAutoSizeUniform(TextView textView, int minSize, int maxSize) {
        // A step of 1 lets autosize try every whole size from minSize to maxSize, all read as
        // scaled pixels.
        textView.setAutoSizeTextTypeUniformWithConfiguration(minSize, maxSize, 1, TypedValue.COMPLEX_UNIT_SP);
    }
}
