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
        // Acts only after a reboot or an app update. All other broadcasts are ignored.
        if (!"android.intent.action.BOOT_COMPLETED".equals(action) && !"android.intent.action.MY_PACKAGE_REPLACED".equals(action)) {
            return;
        }
        new AtomicFile(new File(context.getNoBackupFilesDir(), "glass-vpn-profile.bin"));
        final AtomicFile atomicFile = new AtomicFile(new File(context.getNoBackupFilesDir(), "glass-vpn-requested.bin"));
        final byte[] readFully;
        try {
            // A missing or unreadable request file means no restart.
            readFully = atomicFile.readFully();
        } catch (IOException e) {
            return;
        }
        // Only restart when the user had requested the VPN and permission is still granted.
        if (readFully.length != 1 || readFully[0] != 1) {
            return;
        }
        // Only a null result, meaning consent is already granted, allows a start. A receiver
        // cannot show the consent screen.
        Intent intentPrepare = VpnService.prepare(context);
        if (intentPrepare == null) {
            try {
                // A refused start is dropped and not retried.
                AndroidCompat.startForegroundService(context, new Intent(context, TestVpnService.class));
            } catch (RuntimeException e2) {
            }
        }
    }
}
