/*
 * Restarts the VPN service after a boot or an app update if a saved flag shows the VPN was
 * requested and consent is still in place. The flag is a one-byte file in no-backup storage. A
 * read failure, or any content other than the single byte 1, leaves the VPN off.
 */
package uk.syrizo.tv.vpn;

import app.compat.AndroidCompat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.util.AtomicFile;

import java.io.File;
import java.io.IOException;

public final class VpnBootReceiver extends BroadcastReceiver {

    @Override // android.content.BroadcastReceiver
    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (!Intent.ACTION_BOOT_COMPLETED.equals(action) && !Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) {
            return;
        }
        // The no-backup directory keeps the flag out of Android auto-backup, so a restore onto
        // another device does not carry it over.
        final AtomicFile atomicFile = new AtomicFile(new File(context.getNoBackupFilesDir(), "glass-vpn-requested.bin"));
        final byte[] requestedFlag;
        try {
            requestedFlag = atomicFile.readFully();
        } catch (IOException e) {
            return;
        }
        // Only restart when the user had requested the VPN and permission is still granted.
        if (requestedFlag.length != 1 || requestedFlag[0] != 1) {
            return;
        }
        // prepare returns null only when consent is already granted. Otherwise the user would have
        // to approve in an activity, which a receiver cannot show, so nothing starts.
        Intent consentIntent = VpnService.prepare(context);
        if (consentIntent == null) {
            try {
                // If starting the service throws a RuntimeException, it is ignored and the VPN
                // stays off.
                AndroidCompat.startForegroundService(context, new Intent(context, TestVpnService.class));
            } catch (RuntimeException e2) {
            }
        }
    }
}
