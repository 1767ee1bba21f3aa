/*
 * Exposes VpnManager's state to a bound client through a Messenger. Incoming messages go to a
 * VpnMessageHandler on the main looper. manager.serviceRef is set to a DelegatingAction for this
 * service on creation and on each bind, and cleared in onDestroy. sendStatus packs the manager's
 * flags and a status text into a Bundle and sends it to clientMessenger as message 1. If delivery
 * fails, the client is dropped.
 */
package uk.syrizo.tv.vpn;

import app.player.DelegatingAction;

import app.vpn.VpnMessageHandler;
import app.vpn.VpnManager;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

public final class VpnControlService extends Service {

    public VpnManager manager;

    /**
     * Null means no client, so sendStatus does nothing. It is cleared on unbind or when a send
     * fails.
     */
    public Messenger clientMessenger;

    public Messenger serviceMessenger;

    @Override
    public final void onCreate() {
        super.onCreate();
        manager = VpnManager.getInstance(this);
        serviceMessenger = new Messenger(new Handler(Looper.getMainLooper(), new VpnMessageHandler(1, this)));
        manager.serviceRef = new DelegatingAction(11, this);
    }

    @Override
    public final void onDestroy() {
        manager.serviceRef = null;
        super.onDestroy();
    }

    @Override
    public final IBinder onBind(Intent intent) {
        // Set again on every bind, so serviceRef points at this service whenever a client is
        // bound.
        manager.serviceRef = new DelegatingAction(11, this);
        return serviceMessenger.getBinder();
    }

    @Override
    public final boolean onUnbind(Intent intent) {
        clientMessenger = null;
        // Returning false means onRebind is not called, so a later bind goes through onBind again.
        return false;
    }

    public final void sendStatus() {
        if (clientMessenger == null) return;

        Message message = Message.obtain(null, 1);

        String text;
        long age;
        // While the tunnel is down, the client gets the manager's statusText without traffic
        // counters.
        if (!manager.tunnelUp) {
            text = manager.statusText;
        } else {
            if (manager.lastHandshake == 0L) {
                text = "Tunnel active; gateway handshake NOT confirmed.";
            } else {
                // The handshake counts as fresh under 180000 ms (3 minutes). For example, 90 s ago
                // is confirmed and 200 s ago is stale. A negative age, from the clock moving back,
                // is also treated as stale.
                age = System.currentTimeMillis() - manager.lastHandshake;
                if (manager.tunnelUp && manager.lastHandshake > 0L && age >= 0L && age < 180_000L) {
                    text = "Gateway handshake confirmed. Euro Glass traffic is tunneled.";
                } else {
                    text = "Tunnel active; handshake is stale. Waiting for the network.";
                }
            }

            long seconds;
            String suffix;
            if (manager.lastHandshake > 0L) {
                // max clamps a negative difference to 0 seconds.
                seconds = Math.max(0L, (System.currentTimeMillis() - manager.lastHandshake) / 1000L);
                suffix = "\nLast handshake: " + seconds + " seconds ago";
            } else {
                suffix = "";
            }

            // While the tunnel is up, byte counters are always appended. The last-handshake line
            // is added only when a handshake time is known.
            text = new StringBuilder().append(text).append("\nReceived: ").append(manager.rxBytes).append(" bytes · Sent: ").append(manager.txBytes).append(" bytes").append(suffix).toString();
        }

        Bundle data = new Bundle();
        data.putBoolean("loaded", manager.hasSavedProfile);
        data.putBoolean("up", manager.tunnelUp);
        data.putBoolean("busy", manager.busy);
        data.putBoolean("wanted", manager.wanted);
        data.putString("status", text);

        message.setData(data);
        try {
            clientMessenger.send(message);
        } catch (RemoteException e) {
            // A RemoteException means the client is unreachable. Clearing it makes later calls
            // return early.
            clientMessenger = null;
        }
    }
}
