package app.vpn;

import android.content.Intent;
import android.net.VpnService;
import android.os.Build;
import android.widget.EditText;

/**
 * Handles every button on the VPN page; `action` selects which one, and unknown values behave like
 * the disconnect button.
 */
public final class VpnClickListener implements android.view.View.OnClickListener {
    public final int action;
    public final uk.syrizo.tv.vpn.VpnActivity activity;

    public VpnClickListener(uk.syrizo.tv.vpn.VpnActivity host, int type) {
        action = type;
        activity = host;
    }

    @Override
    public final void onClick(android.view.View view) {
        switch (action) {
            // Disconnect. The queued connect is cleared first so a later status reply cannot
            // replay it after the user asked to stop.
            default:
                VpnClient client = activity.controller;
                client.pendingConnect = false;
                client.sendMessage(4, null);
                break;
            case 1:
                int initOpen = uk.syrizo.tv.vpn.VpnActivity.NONE;
                uk.syrizo.tv.vpn.VpnActivity picker = activity;
                Intent openIntent = new Intent("android.intent.action.OPEN_DOCUMENT").setType("*/*");
                openIntent.addCategory("android.intent.category.OPENABLE");
                // The picked document comes back through the activity result with request code 51.
                picker.startActivityForResult(openIntent, 51);
                break;
            case 3:
                VpnClient remover = activity.controller;
                // Removal is offered only while idle and down. `busy` is set before sending so a
                // second click cannot queue another remove.
                if (!remover.busy && !remover.up) {
                    remover.busy = true;
                    remover.sendMessage(5, null);
                    remover.updateUi();
                    break;
                }
                break;
            case 4:
                int initConnect = uk.syrizo.tv.vpn.VpnActivity.NONE;
                uk.syrizo.tv.vpn.VpnActivity connector = activity;
                // A non-null intent means the user has not yet granted VPN consent; the result
                // returns with request code 52.
                Intent permissionIntent = VpnService.prepare(connector);
                if (permissionIntent != null) {
                    connector.startActivityForResult(permissionIntent, 52);
                } else {
                    // On Android 13 and later the notification permission is requested, but the
                    // connect goes ahead whether or not it is granted.
                    if (Build.VERSION.SDK_INT >= 33 && app.ui.ApiCompat.checkNotificationPermission(connector) != 0) {
                        app.ui.ApiCompat.requestNotificationPermission(connector, new String[]{"android.permission.POST_NOTIFICATIONS"});
                    }
                    connector.controller.connectIfIdle();
                }
                break;
            case 0:
                int initClose = uk.syrizo.tv.vpn.VpnActivity.NONE;
                activity.finish();
                break;
            case 2:
                int initImport = uk.syrizo.tv.vpn.VpnActivity.NONE;
                uk.syrizo.tv.vpn.VpnActivity importer = activity;
                EditText pasteField = app.ui.AppUi.createPasteField(importer, "Paste WireGuard configuration", true);
                pasteField.setSingleLine(false);
                pasteField.setMinLines(7);
                // Keeps the pasted private key out of the view's saved instance state.
                pasteField.setSaveEnabled(false);
                app.ui.AppUi.styleDialog(app.ui.AppUi.newDialogBuilder(importer).setTitle("Import private profile").setMessage("The configuration contains a private key. Do not share it.").setView(pasteField).setNegativeButton("Cancel", null).setPositiveButton("Import", new app.ui.DialogClickListener3(importer, pasteField, 2)).create());
        }

    }
}
