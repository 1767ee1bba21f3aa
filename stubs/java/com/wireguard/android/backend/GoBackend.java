// Stand-in for WireGuard's GoBackend (com.wireguard.android.backend), which is not served. It opens no
// tunnel and carries no traffic: setState records the state asked for, takes the VPN service from the
// service future (the app starts it), makes itself the service's backend and calls the tunnel back.
// getStatistics reports from that record: one peer, no bytes, the handshake at the time it came up.
package com.wireguard.android.backend;

import android.content.Context;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import app.compat.TunnelState;
import app.compat.PeerStats;
import app.compat.TunnelStatistics;
import app.compat.TunnelListener;
import app.config.TunnelConfig;
import app.crypto.PeerKey;
import uk.syrizo.tv.vpn.TestVpnService;

public final class GoBackend {
    private static CompletableFuture service = new CompletableFuture();
    private static int nextHandle;

    private final Context context;
    private TunnelListener tunnel;
    private TunnelConfig config;
    private int handle = -1;
    private long upSince;

    public GoBackend(Context context) {
        this.context = context;
    }

    /**
     * The WireGuard library brings an up tunnel down before raising another, acts on DOWN only for
     * the current tunnel and returns that tunnel's resulting state; here UP just replaces the
     * record, any other state turns off whatever is up, and the state asked for is returned.
     */
    public TunnelState setState(TunnelListener tunnel, TunnelState state, TunnelConfig config) throws Exception {
        if (state == TunnelState.UP) {
            TestVpnService vpnService = (TestVpnService) getVpnServiceFuture().get(2, TimeUnit.SECONDS);
            vpnService.backend = this;
            synchronized (this) {
                this.tunnel = tunnel;
                this.config = config;
                this.handle = ++nextHandle;
                this.upSince = System.currentTimeMillis();
            }
        } else {
            synchronized (this) {
                if (handle == -1) return TunnelState.DOWN;
                wgTurnOff(handle);
                this.tunnel = null;
                this.config = null;
                this.handle = -1;
            }
        }
        tunnel.setState(state);
        return state;
    }

    public synchronized TunnelStatistics getStatistics(TunnelListener tunnel) {
        TunnelStatistics statistics = new TunnelStatistics();
        if (handle != -1 && tunnel == this.tunnel) {
            statistics.peerStats.put(new PeerKey(), new PeerStats(0L, 0L, upSince));
        }
        return statistics;
    }

    public static synchronized CompletableFuture getVpnServiceFuture() {
        return service;
    }

    public static synchronized void setVpnServiceFuture(CompletableFuture future) {
        service = future;
    }

    public static TunnelListener getCurrentTunnel(GoBackend backend) {
        return backend.tunnel;
    }

    public static int getCurrentTunnelHandle(GoBackend backend) {
        return backend.handle;
    }

    public static void clearCurrentConfig(GoBackend backend) {
        backend.config = null;
    }

    public static void clearCurrentTunnel(GoBackend backend) {
        backend.tunnel = null;
    }

    public static void clearCurrentTunnelHandle(GoBackend backend) {
        backend.handle = -1;
    }

    // Turns off the tunnel with this handle; the stand-in has none open.
    public static void wgTurnOff(int handle) {
    }
}
