/*
 * Turns button taps on the VPN page into actions, chosen by the int passed at construction:
 * closing the page, picking a profile file, pasting a profile, forgetting the saved profile,
 * connecting or disconnecting. Actions that change the tunnel go through the activity's VpnClient,
 * which sends numbered messages to the bound control service. The two import actions only open the
 * document picker or the paste dialog; the result is handled by the activity result or by the
 * dialog's own listener.
 */
package app.vpn;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.Build;
import android.widget.EditText;

public final class VpnClickListener implements android.view.View.OnClickListener {
    public final int action;
    public final uk.syrizo.tv.vpn.VpnActivity activity;

    public VpnClickListener(uk.syrizo.tv.vpn.VpnActivity host, int type) {
        action = type;
        activity = host;
    }

    @Override
    public final void onClick(android.view.View view) {
        // Any action value other than 0 to 4 disconnects. pendingConnect is cleared first so a
        // parked connect is not replayed by the next status reply, and then message 4 asks the
        // service to stop.
        switch (action) {
            default:
                VpnClient client = activity.controller;
                client.pendingConnect = false;
                client.sendMessage(4, null);
                break;
            case 1:
                Intent openIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("*/*");
                openIntent.addCategory(Intent.CATEGORY_OPENABLE);
                // The picked document comes back through the activity result.
                activity.startActivityForResult(openIntent, uk.syrizo.tv.vpn.VpnActivity.REQUEST_IMPORT_PROFILE);
                break;
            case 3:
                VpnClient remover = activity.controller;
                // Forgetting the profile is refused while a request is in flight or the tunnel is
                // up. busy is set before sending, so repeat taps are ignored until the service
                // reports back.
                if (!remover.busy && !remover.up) {
                    remover.busy = true;
                    remover.sendMessage(5, null);
                    remover.updateUi();
                    break;
                }
                break;
            case 4:
                // A non-null intent means the user has not yet granted VPN consent.
                Intent permissionIntent = VpnService.prepare(activity);
                if (permissionIntent != null) {
                    activity.startActivityForResult(permissionIntent, uk.syrizo.tv.vpn.VpnActivity.REQUEST_PREPARE_VPN);
                } else {
                    // Notification permission is only requested, not awaited, so the connect below
                    // goes ahead either way.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && app.ui.ApiCompat.checkNotificationPermission(activity) != PackageManager.PERMISSION_GRANTED) {
                        app.ui.ApiCompat.requestNotificationPermission(activity, new String[]{Manifest.permission.POST_NOTIFICATIONS});
                    }
                    activity.controller.connectIfIdle();
                }
                break;
            case 0:
                activity.finish();
                break;
            case 2:
                EditText pasteField = app.ui.AppUi.createPasteField(activity, "Paste WireGuard configuration", true);
                pasteField.setSingleLine(false);
                pasteField.setMinLines(7);
                pasteField.setSaveEnabled(false);
                app.ui.AppUi.styleDialog(app.ui.AppUi.newDialogBuilder(activity).setTitle("Import private profile").setMessage("The configuration contains a private key. Do not share it.").setView(pasteField).setNegativeButton("Cancel", null).setPositiveButton("Import", new app.ui.DialogClickListener3(activity, pasteField, 2)).create());
        }

    }
}
