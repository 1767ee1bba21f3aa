/*
 * Relays binding events for the control service into VpnClient state. A new binding stores the
 * service Messenger and sends code 1, which triggers a status reply. Losing the binding clears the
 * messenger, so later commands are dropped or parked.
 */
package app.vpn;

import android.os.IBinder;

public final class VpnServiceConnection implements android.content.ServiceConnection {
    public final VpnClient owner;

    public VpnServiceConnection(VpnClient client) {
        owner = client;
    }

    @Override
    public final void onBindingDied(android.content.ComponentName name) {
        VpnClient client = owner;
        client.unbind();
        if (client.activity != null) {
            // Rebinds only while a page is attached to the client.
            client.bind();
        }
    }

    @Override
    public final void onNullBinding(android.content.ComponentName name) {
        VpnClient client = owner;
        client.unbind();
        client.busy = false;
        client.status = "VPN service unavailable. Reopen this page.";
        client.updateUi();
    }

    @Override
    public final void onServiceConnected(android.content.ComponentName name, IBinder binder) {
        android.os.Messenger serviceMessenger = new android.os.Messenger(binder);
        VpnClient client = owner;
        client.messenger = serviceMessenger;
        client.sendMessage(1, null);
    }

    @Override
    public final void onServiceDisconnected(android.content.ComponentName name) {
        VpnClient client = owner;
        client.messenger = null;
        // busy stays set until the first status reply after reconnection, so connect and import
        // requests are parked in the meantime.
        client.busy = true;
        client.up = false;
        client.status = "Waiting for VPN service…";
        client.updateUi();
    }
}
