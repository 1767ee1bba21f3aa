/*
 * Runs the foreground VPN service that hosts the WireGuard GoBackend tunnel. onCreate posts an
 * ongoing notification with open and disconnect actions, completes the backend's pending service
 * future with this instance, and schedules timeoutTask 30 seconds out. onDestroy cancels that
 * task, tears down any running tunnel, swaps in a fresh future and pushes a "down" status through
 * VpnManager. Each start command completes the future first, then either stops the manager for the
 * disconnect action or asks it to reconnect if wanted.
 */
package uk.syrizo.tv.vpn;

import app.lifecycle.LifecycleTask;

import app.audio.BackendHelper;

import app.compat.AndroidCompat;
import app.compat.TunnelState;
import app.compat.TunnelListener;

import app.ui.ApiCompat;

import app.vpn.VpnManager;
import app.vpn.VpnTask;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.wireguard.android.backend.GoBackend;

public final class TestVpnService extends VpnService {

    /**
     * Bound to the main looper, so timeoutTask runs on the UI thread and the same handler can
     * cancel it in onDestroy.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());

    public final LifecycleTask timeoutTask = new LifecycleTask(7, this);

    /**
     * May be null, in which case stopBackend skips tunnel teardown and only resets the service
     * future.
     */
    public GoBackend backend;

    // Hands this service instance to the backend waiting for it.
    public final void startBackend() {
        // Code waiting on GoBackend.getVpnServiceFuture() gets this service instance. The future
        // is completed before super.onCreate runs.
        BackendHelper.complete(GoBackend.getVpnServiceFuture(), this);
        super.onCreate();
    }

    // Turns off the active tunnel, reports it as down and resets the backend's service future.
    public final void stopBackend() {
        GoBackend goBackend = this.backend;
        if (goBackend != null) {
            TunnelListener tunnelListener = GoBackend.getCurrentTunnel(goBackend);
            if (tunnelListener != null) {
                // A handle of -1 means there is no native tunnel to turn off, but the tunnel,
                // handle and config fields are still cleared.
                if (GoBackend.getCurrentTunnelHandle(this.backend) != -1) {
                    GoBackend.wgTurnOff(GoBackend.getCurrentTunnelHandle(this.backend));
                }
                GoBackend.clearCurrentTunnel(this.backend);
                GoBackend.clearCurrentTunnelHandle(this.backend);
                GoBackend.clearCurrentConfig(this.backend);
                // The listener is told DOWN only after the tunnel, handle and config have been
                // cleared on the backend.
                tunnelListener.setState(TunnelState.DOWN);
            }
        }
        // CompletableFuture.newIncompleteFuture exists only from API 31 (S), so older versions
        // take their empty future from BackendHelper.fallbackFuture. Either way, the next creation
        // or start command completes a fresh, uncompleted future.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            GoBackend.setVpnServiceFuture(GoBackend.getVpnServiceFuture().newIncompleteFuture());
        } else {
            GoBackend.setVpnServiceFuture(BackendHelper.fallbackFuture());
        }
        super.onDestroy();
    }

    public final int backendStartCommand(Intent intent, int flags, int startId) {
        BackendHelper.complete(GoBackend.getVpnServiceFuture(), this);
        // A null intent or one from another package, such as a system restart under Always-on VPN,
        // is only logged; the start proceeds the same way.
        if (intent == null || intent.getComponent() == null || !intent.getComponent().getPackageName().equals(getPackageName())) {
            Log.d("WireGuard/GoBackend", "Service started by Always-on VPN feature");
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override // android.app.Service
    public final void onCreate() {
        ((NotificationManager) ApiCompat.getSystemService(this)).createNotificationChannel(AndroidCompat.createNotificationChannel());
        // Request codes 0 and 1 keep the two PendingIntents distinct. FLAG_IMMUTABLE is required
        // for PendingIntents on Android 12 and newer.
        PendingIntent activity = PendingIntent.getActivity(this, 0, new Intent(this, VpnActivity.class), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // Tapping the disconnect action delivers this action back to onStartCommand, which stops
        // the manager.
        PendingIntent service = PendingIntent.getService(this, 1, new Intent(this, TestVpnService.class).setAction("uk.syrizo.tv.DISCONNECT_VPN"), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // Must run soon after a startForegroundService call, such as the boot receiver's, or the
        // system stops the service. 7413 is the id of the ongoing notification.
        startForeground(7413, AndroidCompat.createNotificationBuilder(this).setSmallIcon(android.R.drawable.ic_lock_lock).setContentTitle("Euro Glass VPN").setContentText("VPN requested \u00b7 open for connection status").setContentIntent(activity).setOngoing(true).addAction(ApiCompat.createDisconnectAction(service).build()).build());
        startBackend();
        // 30000 ms is 30 s. onDestroy cancels the task if it has not yet run.
        this.handler.postDelayed(this.timeoutTask, 30000L);
    }

    @Override // android.app.Service
    public final void onDestroy() {
        // Removed first so the timeout cannot fire during or after teardown.
        this.handler.removeCallbacks(this.timeoutTask);
        stopBackend();
        stopForeground(true);
        VpnManager manager = VpnManager.getInstance(this);
        // The status fields are reset and published before the wanted flag is checked.
        manager.tunnelUp = false;
        manager.lastHandshake = 0L;
        manager.notifyStatus();
        // If the manager still wants the tunnel, a VpnTask is queued on the manager's handler
        // rather than run inside onDestroy.
        if (manager.wanted) {
            manager.handler.post(new VpnTask(manager, 4));
        }
    }

    @Override // android.net.VpnService
    public final void onRevoke() {
        VpnManager manager = VpnManager.getInstance(this);
        manager.stop();
        // Set after stop(), so this message is the text left in place.
        manager.statusText = "VPN permission was revoked or another VPN took over. Reconnect manually when ready.";
        super.onRevoke();
    }

    @Override // android.app.Service
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // Runs for every intent, including the disconnect action, so the backend future is already
        // completed before the service stops.
        backendStartCommand(intent, flags, startId);
        if (intent != null && "uk.syrizo.tv.DISCONNECT_VPN".equals(intent.getAction())) {
            VpnManager.getInstance(this).stop();
            // NOT_STICKY keeps the system from recreating the service after a user disconnect.
            // START_STICKY lets the system restart it with a null intent, which then goes to
            // reconnectIfWanted.
            return Service.START_NOT_STICKY;
        }
        VpnManager.getInstance(this).reconnectIfWanted();
        return Service.START_STICKY;
    }
}
