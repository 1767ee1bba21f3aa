/*
 * Static one-line wrappers around platform calls: reading a color resource, checking and
 * requesting the notification permission, building a notification action, two keystore key specs,
 * a notification service lookup and a media description URI. Each method only forwards its
 * arguments, so no state is shared and the methods can be called in any order.
 */
package app.ui;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.res.Resources;
import android.media.MediaDescription;
import android.net.Uri;
import android.security.keystore.KeyGenParameterSpec;

import uk.syrizo.tv.vpn.TestVpnService;
import uk.syrizo.tv.vpn.VpnActivity;

public abstract class ApiCompat {
    public static int resolveColor(Resources resources) {
        return resources.getColor(2130903045, null);
    }

    public static int checkNotificationPermission(VpnActivity activity) {
        return activity.checkSelfPermission("android.permission.POST_NOTIFICATIONS");
    }

    public static Notification.Action.Builder createDisconnectAction(PendingIntent intent) {
        return new Notification.Action.Builder(null, "Disconnect", intent);
    }

    public static KeyGenParameterSpec.Builder accountKeySpec() {
        // Both key specs pass the same purpose value and differ only in alias, so keys generated
        // from them are kept apart in the keystore.
        return new KeyGenParameterSpec.Builder("euro_glass_accounts_v1", 3);
    }

    public static KeyGenParameterSpec.Builder withLargeKey(KeyGenParameterSpec.Builder builder) {
        return builder.setKeySize(256);
    }

    public static Object getSystemService(TestVpnService vpnService) {
        return vpnService.getSystemService(NotificationManager.class);
    }

    public static void setMediaUri(MediaDescription.Builder builder, Uri uri) {
        builder.setMediaUri(uri);
    }

    public static void requestNotificationPermission(VpnActivity activity, String[] permissions) {
        // The request code 53 is what the activity's permission result callback receives, so it
        // can match the answer to this request.
        activity.requestPermissions(permissions, 53);
    }

    public static KeyGenParameterSpec.Builder vpnProfileKeySpec() {
        return new KeyGenParameterSpec.Builder("euro_glass_vpn_profile_v1", 3);
    }
}
